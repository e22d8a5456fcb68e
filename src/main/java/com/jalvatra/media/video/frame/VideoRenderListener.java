package com.jalvatra.media.video.frame;

/**
 * Receives each decoded remote video frame from the video backend.
 */
public interface VideoRenderListener {
	void drawFrame(VideoFrame frame);
}
