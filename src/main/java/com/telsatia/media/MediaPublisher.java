package com.telsatia.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.telsatia.rtmp.RtmpClient;
import com.telsatia.rtmp.RtmpPublisher;
import com.telsatia.util.NomLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Publishes the camera and the mic live to an RTMP endpoint, ingest url + "/" + stream key. It
 * owns an H.264 encoder fed from getSurface() and an AAC encoder recording the mic, and as their
 * muxer turns their output into FLV tags for the RtmpPublisher. Connecting, publishing and
 * closing run on the publisher's own thread, which the encoders' callbacks share; the listener
 * hears on the handler given to configure.
 */
public class MediaPublisher implements MediaMuxer, RtmpPublisher.EventHandler {
    private static final String TAG = "MediaPublisher";
    private static final int VIDEO_TRACK = 0;
    private static final int AUDIO_TRACK = 1;
    private static final int FLV_AUDIO = 8;
    private static final int FLV_VIDEO = 9;
    private static final int READY = 0;
    private static final int START = 1;
    private static final int FAILED = 2;
    private static final int STOP = 3;

    private final String mEndpoint;
    private final RtmpPublisher mRtmpPublisher;
    private final HandlerThread mThread;
    private final Handler mHandler;
    private final VideoEncoderCore mVideoEncoder;
    private final AudioEncoderCore mAudioEncoder;
    /**
     * Per-track offset from encoder presentation time to time since start(). It is Long.MIN_VALUE
     * until the track's first non-config sample. It is indexed by the ids addVideoTrack and
     * addAudioTrack return, so those must stay 0 and 1.
     */
    private final long[] mBasePtsUs = {Long.MIN_VALUE, Long.MIN_VALUE};
    private OnPublishListener mListener;
    private Handler mListenerHandler;
    private long mStartUs;
    private boolean mStarted;
    /**
     * Volatile because release() and onRtmpDisconnected need not run on the same thread. It is set
     * before shutdown, so the disconnect that shutdown causes is not reported as a failure.
     */
    private volatile boolean mReleased;

    public interface OnPublishListener {
        void onPublishReady(MediaPublisher publisher);
        void onPublishStart(MediaPublisher publisher);
        void onPublishFailed(MediaPublisher publisher);
        void onPublishStop(MediaPublisher publisher);
    }

    /**
     * Builds both encoders at once, so the mic records from here on (AudioEncoderCore).
     */
    public MediaPublisher(String endpoint, int width, int height) throws IOException {
        mEndpoint = endpoint;
        mRtmpPublisher = new RtmpClient(this);
        mThread = new HandlerThread(TAG);
        // The thread has to run before its looper is taken. The handler must exist before the
        // encoders, which post their callbacks on it.
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mVideoEncoder = new VideoEncoderCore(width, height, this, mHandler);
        mAudioEncoder = new AudioEncoderCore(this, mHandler);
    }

    /**
     * Connects to the endpoint up to its last '/' and publishes the rest as the stream name;
     * onPublishReady follows once the server has started the stream, onPublishFailed otherwise.
     */
    public void configure(OnPublishListener listener, Handler handler) {
        mListener = listener;
        mListenerHandler = handler;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int slash = mEndpoint.lastIndexOf('/');
                try {
                    mRtmpPublisher.connect(mEndpoint.substring(0, slash));
                    mRtmpPublisher.publish(mEndpoint.substring(slash + 1));
                } catch (Exception e) {
                    NomLog.d(TAG, "publish failed: " + e);
                    notifyListener(FAILED);
                }
            }
        });
    }

    /**
     * FLV carries no rotation, and frames reach the encoder as the camera draws them, so the hint
     * is only logged.
     */
    public void setOrientationHint(int degrees) {
        NomLog.d(TAG, "orientation hint " + degrees);
    }

    public Surface getSurface() {
        return mVideoEncoder.getInputSurface();
    }

    public void start() {
        // Microseconds from the monotonic clock; every tag timestamp is measured from here.
        mStartUs = System.nanoTime() / 1000;
        mVideoEncoder.start();
        mAudioEncoder.start();
        mStarted = true;
    }

    /**
     * Stops the encoders if they run and closes the stream after the tags already queued;
     * onPublishStop follows.
     */
    public void stop() {
        // Without a start() only the stream is closed.
        if (mStarted) {
            mStarted = false;
            mVideoEncoder.stop();
            mAudioEncoder.stop();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mRtmpPublisher.closeStream();
                } catch (IllegalStateException e) {
                    NomLog.d(TAG, "stop: " + e.getMessage());
                }
            }
        });
    }

    public void release() {
        // A second call does nothing.
        if (mReleased) return;
        mReleased = true;
        mVideoEncoder.release();
        mAudioEncoder.release();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRtmpPublisher.shutdown();
            }
        });
        // quitSafely still runs the shutdown already posted. Anything posted afterwards, such as a
        // later stop(), never runs.
        mThread.quitSafely();
    }

    /**
     * configure() must have set the listener and its handler before any event is reported.
     */
    private void notifyListener(final int event) {
        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case READY: mListener.onPublishReady(MediaPublisher.this); break;
                    case START: mListener.onPublishStart(MediaPublisher.this); break;
                    case FAILED: mListener.onPublishFailed(MediaPublisher.this); break;
                    case STOP: mListener.onPublishStop(MediaPublisher.this); break;
                }
            }
        });
    }

    @Override
    public int addVideoTrack(MediaFormat mediaFormat) {
        // The format is unused, since SPS, PPS and the AudioSpecificConfig arrive later as
        // codec-config buffers.
        return VIDEO_TRACK;
    }

    @Override
    public int addAudioTrack(MediaFormat mediaFormat) {
        return AUDIO_TRACK;
    }

    @Override
    public void setVideoResolution(int width, int height) {
        mRtmpPublisher.setVideoResolution(width, height);
    }

    /**
     * A codec-config buffer (SPS and PPS, or the AAC AudioSpecificConfig) becomes a sequence
     * header stamped with its arrival time since start(). A track's first sample is stamped the
     * same way and later ones keep the encoder's spacing, so each track's own clock is used.
     */
    @Override
    public void writeSampleData(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) throws IllegalArgumentException {
        // Empty buffers, such as a bare end-of-stream, produce no tag.
        if (bufferInfo.size == 0) return;
        byte[] data = new byte[bufferInfo.size];
        // This moves the codec buffer's position.
        byteBuffer.position(bufferInfo.offset);
        byteBuffer.get(data);
        boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        long sinceStartUs = System.nanoTime() / 1000 - mStartUs;
        // Milliseconds as an int: 1,500,000 us since start gives 1500. It wraps after 2^31 ms,
        // about 24.8 days.
        int timestamp = (int) (sinceStartUs / 1000);
        if (!config) {
            // A first video pts of 5,000,000 us arriving 200,000 us after start gives a base of
            // 4,800,000. A later pts of 5,033,333 is then stamped 233 ms.
            if (mBasePtsUs[track] == Long.MIN_VALUE) mBasePtsUs[track] = bufferInfo.presentationTimeUs - sinceStartUs;
            timestamp = (int) ((bufferInfo.presentationTimeUs - mBasePtsUs[track]) / 1000);
        }
        if (track == VIDEO_TRACK) {
            boolean keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            mRtmpPublisher.publishVideoData(flvTag(FLV_VIDEO, timestamp, avcBody(data, config, keyFrame)));
        } else {
            mRtmpPublisher.publishAudioData(flvTag(FLV_AUDIO, timestamp, aacBody(data, config)));
        }
    }

    /**
     * An FLV tag (FLV spec E.4.1): type, body size, the timestamp's low 24 bits then its upper 8,
     * a zero stream id, then the body.
     */
    static byte[] flvTag(int type, int timestamp, byte[] body) {
        // Timestamp 0x01020304 rotates to 0x02030401, writing 02 03 04 and then the extended byte
        // 01. The size field holds 24 bits, so a body of 16 MiB or more would spill into the type
        // byte.
        return ByteBuffer.allocate(11 + body.length).putInt(type << 24 | body.length)
                .putInt(Integer.rotateLeft(timestamp, 8)).put(new byte[3]).put(body).array();
    }

    /**
     * FLV VIDEODATA for AVC from one Annex-B buffer: frame type (1 key, 2 inter) with codec id 7,
     * the packet type and a zero composition time (no B-frames), then for a codec-config buffer
     * the sequence header, an AVCDecoderConfigurationRecord built from its SPS and PPS, else each
     * NAL unit after its 4-byte length.
     */
    static byte[] avcBody(byte[] annexB, boolean config, boolean keyFrame) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The high nibble is the frame type and the low nibble codec id 7, giving 0x17 for key and
        // 0x27 for inter. A sequence header is always marked key.
        body.write(config || keyFrame ? 0x17 : 0x27);
        // AVC packet type: 0 is a sequence header, 1 is NAL units.
        body.write(config ? 0 : 1);
        body.write(new byte[3], 0, 3);
        byte[] sps = null;
        byte[] pps = null;
        for (byte[] nal : nalUnits(annexB)) {
            // The low five bits of a unit's first byte are its nal_unit_type: 7 is an SPS, 8 a
            // PPS.
            int type = nal[0] & 0x1f;
            // Outside config every unit is written, SPS and PPS included, each after a 4-byte
            // big-endian length.
            if (!config) writeNal(body, nal, 4);
            else if (type == 7) sps = nal;
            else if (type == 8) pps = nal;
        }
        // A config buffer needs both an SPS and a PPS. When either repeats, the last one wins.
        if (config) {
            // Version 1, the SPS's profile, compatibility and level, 4-byte lengths, one SPS.
            body.write(1);
            body.write(sps, 1, 3);
            // Six reserved 1 bits, then lengthSizeMinusOne of 3, matching the 4-byte lengths
            // written above.
            body.write(0xff);
            // Three reserved 1 bits, then an SPS count of 1.
            body.write(0xe1);
            writeNal(body, sps, 2);
            body.write(1);
            writeNal(body, pps, 2);
        }
        return body.toByteArray();
    }

    /**
     * FLV AUDIODATA for AAC: 0xAF (AAC, 44 kHz, 16-bit, stereo), then packet type 0 with the
     * AudioSpecificConfig or 1 with a raw frame.
     */
    static byte[] aacBody(byte[] data, boolean config) {
        byte[] body = new byte[2 + data.length];
        // 0xAF is 1010 11 1 1: format 10, rate 3, 16-bit, stereo. It is the same whatever rate and
        // channels the AudioSpecificConfig gives.
        body[0] = (byte) 0xaf;
        body[1] = (byte) (config ? 0 : 1);
        System.arraycopy(data, 0, body, 2, data.length);
        return body;
    }

    /**
     * Splits at the 3-byte start code; the zero that opens a 4-byte start code is dropped from
     * the unit before it.
     */
    private static List<byte[]> nalUnits(byte[] annexB) {
        List<byte[]> nals = new ArrayList<byte[]>();
        int start = -1;
        // Three bytes must remain to match 00 00 01.
        for (int i = 0; i + 2 < annexB.length; i++) {
            if (annexB[i] != 0 || annexB[i + 1] != 0 || annexB[i + 2] != 1) continue;
            if (start >= 0) {
                int end = i;
                while (end > start && annexB[end - 1] == 0) end--;
                nals.add(Arrays.copyOfRange(annexB, start, end));
            }
            start = i + 3;
            // Skips past the start code so its bytes are not matched again.
            i += 2;
        }
        // Bytes before the first start code are dropped; with no start code the list is empty.
        if (start >= 0) nals.add(Arrays.copyOfRange(annexB, start, annexB.length));
        return nals;
    }

    private static void writeNal(ByteArrayOutputStream out, byte[] nal, int lengthBytes) {
        // Big-endian, and write(int) keeps only the low 8 bits, so length 300 in 2 bytes is
        // written 01 2C.
        for (int shift = 8 * (lengthBytes - 1); shift >= 0; shift -= 8) out.write(nal.length >> shift);
        out.write(nal, 0, nal.length);
    }

    @Override
    public void onRtmpConnecting(String msg) {
        NomLog.d(TAG, msg);
    }

    @Override
    public void onRtmpConnected(String msg) {
        NomLog.d(TAG, msg);
    }

    @Override
    public void onRtmpVideoStreaming(String msg) {
        NomLog.d(TAG, msg);
        // START is reported when video streaming begins; audio streaming is only logged.
        notifyListener(START);
    }

    @Override
    public void onRtmpAudioStreaming(String msg) {
        NomLog.d(TAG, msg);
    }

    @Override
    public void onRtmpStopped(String msg) {
        NomLog.d(TAG, msg);
        notifyListener(STOP);
    }

    /**
     * Reported by release() as well, where it is no failure.
     */
    @Override
    public void onRtmpDisconnected(String msg) {
        NomLog.d(TAG, msg);
        if (!mReleased) notifyListener(FAILED);
    }

    @Override
    public void onRtmpStreamBadName(String msg) {
        NomLog.d(TAG, msg);
    }

    @Override
    public void onRtmpStreamStart(String msg) {
        NomLog.d(TAG, msg);
        // READY means the server has started the stream, so frames can be published.
        notifyListener(READY);
    }

    @Override
    public void onRtmpOutputFps(double fps) {
        NomLog.d(TAG, "output fps " + fps);
    }
}
