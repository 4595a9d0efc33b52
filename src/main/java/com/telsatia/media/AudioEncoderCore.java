/*
 * Records 16-bit stereo PCM from the microphone on a background thread and encodes it to AAC with
 * an asynchronous MediaCodec, writing each encoded buffer to the audio track of the given
 * MediaMuxer. The codec callback puts free input-buffer indices into a shared deque, and the
 * recording thread takes from it, fills each buffer and queues it back. The constructor already
 * starts the thread, but no indices arrive until start() runs, so audio read before that is
 * dropped. stop() ends and joins the thread before stopping the codec, and release() also joins it
 * if stop() was skipped.
 */
package com.telsatia.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.telsatia.util.NomLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class AudioEncoderCore {
	static final String ACODEC = MediaFormat.MIMETYPE_AUDIO_AAC;
	static final int ABITRATE = 32000;
	static final int ASAMPLERATE = 44100;
	static final int ACHANNEL = AudioFormat.CHANNEL_IN_STEREO;
	public static final String TAG = "AudioEncoderCore";
	private MediaCodec mAudioEncoder;
	private MediaMuxer mMediaMuxer;
	private int mAudioTrack;
	private Thread mAudioThread;
	private volatile boolean mAudioRecording;
	private Handler mEncoderHandler;
	/**
	 * Indices of input buffers the codec has offered and nobody has filled yet. The callback
	 * appends and the recording thread takes from the front, both locked on this deque, so buffers
	 * are used in the order offered.
	 */
	private ArrayDeque<Integer> mAvailableAudioBuffers;
	class AudioCodecCallback extends MediaCodec.Callback {
		@Override
		public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int i) {
			synchronized (mAvailableAudioBuffers) {
				mAvailableAudioBuffers.addLast(i);
			}
		}

		@Override
		public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int i, @NonNull MediaCodec.BufferInfo bufferInfo) {
			try {
				ByteBuffer buf = mediaCodec.getOutputBuffer(i);
				try {
					mMediaMuxer.writeSampleData(mAudioTrack, buf, bufferInfo);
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
		public void onError(@NonNull MediaCodec mediaCodec, @NonNull final MediaCodec.CodecException e) {
			NomLog.d(TAG, "AUDIO onError: " + e.toString());
			e.printStackTrace();
		}

		@Override
		public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
			NomLog.d(TAG, "AUDIO onOutputFormatChanged: " + mediaFormat.toString());
		}
	}
	class AudioRecordingThread extends Thread {
		public void run() {
			try {
				int minBuffer = AudioRecord.getMinBufferSize(ASAMPLERATE, ACHANNEL, AudioFormat.ENCODING_PCM_16BIT);
				int bufferSize = 2 * minBuffer;
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, ASAMPLERATE, ACHANNEL, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				audioRecord.startRecording();
				// Each read takes up to 4096 bytes. At 16-bit stereo that is 1024 frames, about 23
				// ms of audio at 44100 Hz.
				byte[] buffer = new byte[4096];
				long pts = 0;
				// The loop ends when stop() or release() clears the volatile flag, when the thread
				// is interrupted, or when a read returns a negative code. The flag is checked
				// again after the blocking read, so a stop during the read queues nothing.
				while(mAudioRecording && !this.isInterrupted()) {
					int bytesRead = audioRecord.read(buffer, 0, buffer.length);
					if (bytesRead < 0 || !mAudioRecording)
						break;

					MediaCodec mediaCodec = mAudioEncoder;
					if (bytesRead > 0 && mediaCodec != null) {
						Integer index;
						synchronized (mAvailableAudioBuffers) {
							index = mAvailableAudioBuffers.pollFirst();
						}
						// With no free input buffer the chunk just read is thrown away, so the
						// read loop does not wait on the encoder.
						if (index != null) {
							long old_pts = pts;
							// Timestamps are wall-clock microseconds forced to rise strictly. If
							// two chunks both give 5000, the second is stamped 5001.
							pts = System.nanoTime() / 1000;
							if (pts <= old_pts) {
								pts = old_pts + 1;
							}
							ByteBuffer buf = mediaCodec.getInputBuffer(index);
							if (buf != null) {
								buf.put(buffer, 0, bytesRead);
								mediaCodec.queueInputBuffer(index, 0, bytesRead, pts, 0);
							} else {
								// Queuing an empty buffer still hands the index back to the codec,
								// so it is not lost.
								mediaCodec.queueInputBuffer(index, 0, 0, pts, 0);
							}
						}
					}
				}
				audioRecord.stop();
				audioRecord.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public AudioEncoderCore(MediaMuxer mediaMuxer, Handler encoderHandler) throws IOException {
		mMediaMuxer = mediaMuxer;
		mEncoderHandler = encoderHandler;
		mAudioEncoder = MediaCodec.createEncoderByType(ACODEC);
		MediaFormat mediaFormat = MediaFormat.createAudioFormat(ACODEC, ASAMPLERATE, 2);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, ABITRATE);
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		MediaCodec.Callback audioCodecCb = new AudioCodecCallback();
		mAvailableAudioBuffers = new ArrayDeque<Integer>(10);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mAudioEncoder.setCallback(audioCodecCb, mEncoderHandler);
		} else {
			mAudioEncoder.setCallback(audioCodecCb);
		}
		mAudioEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mAudioTrack = mMediaMuxer.addAudioTrack(mediaFormat);
		mAudioThread = new AudioRecordingThread();
		mAudioRecording = true;
		// The thread starts before start(). Until the codec runs it finds no input indices.
		mAudioThread.start();
	}
	public MediaFormat getInputFormat() { return mAudioEncoder.getInputFormat(); }
	public MediaFormat getOutputFormat() { return mAudioEncoder.getOutputFormat(); }
	public void start() { mAudioEncoder.start(); }
	/**
	 * The recording thread is joined before the codec stops, so nothing is queued into a stopped
	 * codec. join() waits for any read in progress to return.
	 */
	public void stop() {
		mAudioRecording = false;
		try {
			mAudioThread.interrupt();
			mAudioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mAudioEncoder.stop();
	}
	public void release() {
		// Without a stop first, the thread is joined here too, so it never touches a released
		// codec.
		if (mAudioRecording) {
			mAudioRecording = false;
			mAudioThread.interrupt();
			try {
				mAudioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mAudioEncoder.release();
	}
}
