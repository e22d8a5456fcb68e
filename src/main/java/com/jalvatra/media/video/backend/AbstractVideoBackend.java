/*
 * Base for video backends: it keeps the Android context and a render listener, hands the local
 * camera preview surface to the shared CameraPreviewHolder, and wraps raw frame buffers as
 * VideoFrame objects for the listener.
 */
package com.jalvatra.media.video.backend;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.camera.CameraPreviewHolder;
import com.jalvatra.media.video.frame.VideoFrame;
import com.jalvatra.media.video.frame.VideoRenderListener;

import java.nio.ByteBuffer;

public abstract class AbstractVideoBackend implements VideoBackend {
	protected Context mContext = null;
	protected VideoRenderListener mVideoRendererListener = null;

	protected AbstractVideoBackend() {

	}

	public void release() {
		mVideoRendererListener = null;
	}

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void setVideoRenderListener(VideoRenderListener listener) {
		mVideoRendererListener = listener;
	}

	@Override
	public void setCameraPreview(SurfaceView preview) {
		CameraPreviewHolder.getInstance().setPreview(preview);
	}

	/**
	 * The buffer is wrapped as it is, without copying; when no listener is set, including after
	 * release, the frame is dropped.
	 */
	public void renderVideoFrame(ByteBuffer frame, int width, int height) {
		if(null != mVideoRendererListener) {
			mVideoRendererListener.drawFrame(new VideoFrame(frame, width, height));
		}	
	}
}
