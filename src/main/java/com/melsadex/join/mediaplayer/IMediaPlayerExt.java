/*
 * Declares extra player operations: feeding already-encoded video frames with their timing and
 * geometry, flushing them, and changing playback speed.
 */
package com.melsadex.join.mediaplayer;

public interface IMediaPlayerExt {
	int pushEncodedVideoFrame(byte[] data, int offsetInBytes, int frameSizeInBytes, long presentationTimeUs, int message, int width, int height, int rotationDegrees, float pixelWidthHeightRatio, int subLayerNum, long id, int flag);

	void flushEncodedVideoFrame();

	int setSpeed(float speed);
}
