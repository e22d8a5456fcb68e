/*
 * Holds one frame's buffer with its width and height, as passed to a VideoRenderListener.
 */
package com.jalvatra.media.video.frame;

import java.nio.ByteBuffer;

public class VideoFrame {
	public ByteBuffer buffer = null;
	public int width = 0;
	public int height = 0;
	
	public VideoFrame(ByteBuffer buffer, int width, int height) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
	}
}
