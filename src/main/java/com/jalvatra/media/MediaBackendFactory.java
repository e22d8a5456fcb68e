/*
 * Both engines are fetched through getInstance and wrapped in a new anonymous MediaBackend on each
 * call.
 */
package com.jalvatra.media;

import android.content.Context;

import com.jalvatra.media.audio.backend.AudioBackend;
import com.jalvatra.media.audio.backend.webrtc.AudioEngineWebRTC;
import com.jalvatra.media.video.backend.VideoBackend;
import com.jalvatra.media.video.backend.webrtc.VideoEngineWebRTC;

/**
 * Builds the MediaBackend over the WebRTC audio and video engines, handing both the context.
 */
public class MediaBackendFactory {
	public static MediaBackend create(Context context) {
		final AudioEngineWebRTC audio = AudioEngineWebRTC.getInstance();
		final VideoEngineWebRTC video = VideoEngineWebRTC.getInstance();
		// The context is set on both engines before the wrapper is returned, so neither getter
		// hands out an engine without one.
		audio.setContext(context);
		video.setContext(context);
		return new MediaBackend() {
			@Override
			public AudioBackend getNetwork() {
				return audio;
			}

			@Override
			public VideoBackend getVideo() {
				return video;
			}
		};
	}
}
