package com.jalvatra.media;

import com.jalvatra.media.audio.backend.AudioBackend;
import com.jalvatra.media.video.backend.VideoBackend;

/**
 * The audio (network settings) and video parts of the media engine.
 */
public interface MediaBackend {
	public AudioBackend getNetwork();

	public VideoBackend getVideo();
}
