/*
 * WebRTC-backed video backend kept as one process-wide instance: each VideoBackend setting method
 * forwards to a static native method, while the static allocateByteBuffer and
 * renderVideoFrameCallback entry points supply direct buffers and route finished frames through
 * the singleton's renderVideoFrame to the render listener.
 */
package com.jalvatra.media.video.backend.webrtc;

import com.jalvatra.media.video.backend.AbstractVideoBackend;

import java.nio.ByteBuffer;

public class VideoEngineWebRTC extends AbstractVideoBackend {
	private static VideoEngineWebRTC sInstance = null;

	VideoEngineWebRTC() {

	}

	/**
	 * Creation runs under the class lock, so concurrent first calls still share one instance;
	 * later calls just return it.
	 */
	public static VideoEngineWebRTC getInstance() {
		synchronized (VideoEngineWebRTC.class) {
			if(null == sInstance) {
				sInstance = new VideoEngineWebRTC();
			}
		}
		return sInstance;
	}

	/**
	 * These statics are implemented in native code; the instance methods below only forward to
	 * them.
	 */
	public native static void setVideoEngineSettings(int width, int height, int fps, int bitrate);
	public native static void setDefaultCameraNative(boolean frontCamera);
	public native static void setDefaultDeviceOrientationNative(boolean portrait);
	public native static void setInternetConnectionTypeNative(boolean wiFi);
	public native static void switchCameraNative();
	public native static boolean isCameraSwitchAvailableNative();

	/**
	 * 
	 * @param size
	 * @return - allocated direct ByteBuffer
	 */
	public static Object allocateByteBuffer(int size) {
		// A direct buffer lives outside the Java heap, so native code can address its memory
		// without a copy.
		return ByteBuffer.allocateDirect(size);
	}

	/**
	 * The frame arrives typed as Object and is cast here; anything other than a ByteBuffer throws
	 * ClassCastException.
	 */
	public static void renderVideoFrameCallback(Object frame, int width, int height) {
		VideoEngineWebRTC.getInstance().renderVideoFrame((ByteBuffer)frame, width, height);
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.backend.VideoBackend#switchCamera()
	 */
	@Override
	public void switchCamera() {
		switchCameraNative();
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.backend.VideoBackend#isCameraSwitchAvailable()
	 */
	@Override
	public boolean isCameraSwitchAvailable() {
		return isCameraSwitchAvailableNative();
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.backend.VideoBackend#setDefaultCamera(boolean)
	 */
	@Override
	public void setDefaultCamera(boolean useFrontCamera) {
		setDefaultCameraNative(useFrontCamera);
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.backend.VideoBackend#setDefaultDeviceOrientation(boolean)
	 */
	@Override
	public void setDefaultDeviceOrientation(boolean isPortrait) {
		setDefaultDeviceOrientationNative(isPortrait);
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.backend.VideoBackend#setInternetConnectionType(boolean)
	 */
	@Override
	public void setInternetConnectionType(boolean isWifi) {
		setInternetConnectionTypeNative(isWifi);
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.media.video.backend.VideoBackend#setVideoSettings(int, int, int, int)
	 */
	@Override
	public void setVideoSettings(int width, int height, int fps, int bitrate) {
		setVideoEngineSettings(width, height, fps, bitrate);
	}
}
