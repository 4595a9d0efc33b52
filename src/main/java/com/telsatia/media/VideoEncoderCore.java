/*
 * Encodes frames drawn onto an input Surface to H.264 with an asynchronous MediaCodec, and writes
 * each output buffer to the video track of the given MediaMuxer. The constructor configures the
 * codec, registers the track and resolution with the muxer and creates the surface, so
 * getInputSurface() can be used before start(). Input arrives through the surface, so the
 * input-buffer callback only logs. stop() signals end of input before stopping the codec, and
 * release() frees the codec and then the surface.
 */
package com.telsatia.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.telsatia.util.NomLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoderCore {
	private static final String TAG = "VideoEncoderCore";
	static final String VCODEC = MediaFormat.MIMETYPE_VIDEO_AVC;
	static final int VCOLORFORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
	static final int VFPS = 24;
	static final int VBITRATE = 1000000;
	static final int VGOP = VFPS * 2;
	private int mWidth;
	private int mHeight;
	private MediaCodec mVideoEncoder;
	private MediaMuxer mMediaMuxer;
	private int mVideoTrack;
	private Surface mInputSurface;
	private Handler mEncoderHandler;

	class VideoCodecCallback extends MediaCodec.Callback {
		/**
		 * Input comes from the surface rather than from buffers, so this only logs the index.
		 */
		@Override
		public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int i) {
			NomLog.d(TAG, "VIDEO onInputBufferAvailable: " + Integer.toString(i));
		}
		@Override
		public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int i, @NonNull MediaCodec.BufferInfo bufferInfo) {
			try {
				ByteBuffer buf = mediaCodec.getOutputBuffer(i);
				try {
					mMediaMuxer.writeSampleData(mVideoTrack, buf, bufferInfo);
				} finally {
					// The buffer goes back to the codec even when the muxer throws.
					buf.clear();
					mediaCodec.releaseOutputBuffer(i, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
			NomLog.d(TAG, "VIDEO onError: " + e.toString());
			e.printStackTrace();
		}
		@Override
		public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
			NomLog.d(TAG, "VIDEO onOutputFormatChanged: " + mediaFormat.toString());
		}
	}
	public VideoEncoderCore(int width, int height, MediaMuxer mediaMuxer, Handler encoderHandler) throws IOException {
		// initialise
		mWidth = width;
		mHeight = height;
		mMediaMuxer = mediaMuxer;
		mEncoderHandler = encoderHandler;
		mVideoEncoder = MediaCodec.createEncoderByType(VCODEC);
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(VCODEC, mWidth, mHeight);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, VCOLORFORMAT);
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, VBITRATE);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, VFPS);
		// The key-frame interval is in seconds: 2 s at 24 fps is a key frame about every 48
		// frames.
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
		MediaCodec.Callback videoCodecCb = new VideoCodecCallback();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mVideoEncoder.setCallback(videoCodecCb, mEncoderHandler);
		} else {
			mVideoEncoder.setCallback(videoCodecCb);
		}
		mVideoEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		mVideoTrack = mMediaMuxer.addVideoTrack(mediaFormat);
		mMediaMuxer.setVideoResolution(mWidth, mHeight);
		// The input surface is created after configure() and before start(), the only window in
		// which MediaCodec allows it.
		mInputSurface = mVideoEncoder.createInputSurface();
	}
	public Surface getInputSurface() { return mInputSurface; }
	public MediaFormat getInputFormat() { return mVideoEncoder.getInputFormat(); }
	public MediaFormat getOutputFormat() { return mVideoEncoder.getOutputFormat(); }
	public void start() { mVideoEncoder.start(); }
	public void stop() {
		// End of input is signalled through the codec, because surface input has no buffer that
		// could carry the end-of-stream flag.
		mVideoEncoder.signalEndOfInputStream();
		mVideoEncoder.stop();
	}
	public void release() {
		mVideoEncoder.release();
		if (mInputSurface != null) {
			mInputSurface.release();
		}
	}
}
