package com.telsatia.rtmp;

import com.telsatia.util.NomLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An RtmpPublisher over a plain socket, after Adobe's RTMP 1.0 and AMF0 specifications: the
 * handshake, connect, createStream and publish as live, then audio and video messages sent in
 * chunks by a sender thread. publishAudioData and publishVideoData each take one FLV tag: its
 * header gives the message type and timestamp, its body is the message payload.
 */
public class RtmpClient implements RtmpPublisher
{
    private static final String TAG = "RtmpClient";
    // Chunk stream 2 is kept for protocol control (spec 5.4); these ids are free to choose.
    private static final int COMMAND_CHUNK_STREAM = 3;
    private static final int AUDIO_CHUNK_STREAM = 4;
    private static final int VIDEO_CHUNK_STREAM = 5;
    // Outgoing messages keep the default chunk size (spec 5.4.1).
    private static final int CHUNK_SIZE = 128;
    private static final int MSG_SET_CHUNK_SIZE = 1;
    private static final int MSG_AUDIO = 8;
    private static final int MSG_DATA = 18;
    private static final int MSG_COMMAND = 20;

    private final EventHandler mEventHandler;
    /**
     * Video tags queued but not yet sent: raised in publishVideoData, lowered by the sender after
     * each write.
     */
    private final AtomicInteger mVideoFrameCacheNumber = new AtomicInteger();
    /**
     * FLV tags for the sender; an empty array ends the stream.
     */
    private final LinkedBlockingQueue<byte[]> mTagQueue = new LinkedBlockingQueue<byte[]>();
    private final Map<Integer, InChunkStream> mInChunkStreams = new HashMap<Integer, InChunkStream>();
    /**
     * Incoming chunks stay at 128 bytes until the server sends Set Chunk Size.
     */
    private int mInChunkSize = 128;
    private Socket mSocket;
    private DataInputStream mIn;
    private DataOutputStream mOut;
    private String mServerIpAddr;
    private int mStreamId;
    private int mWidth;
    private int mHeight;
    /**
     * Read by publishing threads and cleared by closeStream and shutdown; null means no stream is
     * published.
     */
    private volatile Thread mSender;

    /**
     * A message being read from one incoming chunk stream, with the header fields later chunks
     * may leave out.
     */
    private static class InChunkStream
    {
        int length;
        int type;
        boolean extendedTimestamp;
        byte[] data;
        int read;
    }

    public RtmpClient(EventHandler eventHandler)
    {
        mEventHandler = eventHandler;
    }

    @Override
    public EventHandler getEventHandler()
    {
        return mEventHandler;
    }

    @Override
    public String getServerIpAddr()
    {
        return mServerIpAddr;
    }

    // The connect reply names no server id or process id (spec 7.2.1.1), so both report 0.
    @Override
    public int getServerId()
    {
        return 0;
    }

    @Override
    public int getServerPid()
    {
        return 0;
    }

    @Override
    public AtomicInteger getVideoFrameCacheNumber()
    {
        return mVideoFrameCacheNumber;
    }

    /**
     * The url is rtmp://host[:port]/app: the socket goes to host and port (1935 by default), and
     * the connect command names app with the url as tcUrl.
     */
    @Override
    public void connect(String url) throws IOException
    {
        mEventHandler.onRtmpConnecting("Connecting to " + url);
        URI uri = URI.create(url);
        mSocket = new Socket(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort());
        mServerIpAddr = mSocket.getInetAddress().getHostAddress();
        mIn = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
        mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
        // Handshake (spec 5.2): C0 is the version, C1 a zero time, four zero bytes and random
        // bytes; C2 echoes S1, and S2 echoes C1.
        byte[] handshake = new byte[1536];
        new Random().nextBytes(handshake);
        Arrays.fill(handshake, 0, 8, (byte) 0);
        mOut.write(3);
        mOut.write(handshake);
        mOut.flush();
        // S0, the server's version byte, is passed over.
        mIn.readUnsignedByte();
        mIn.readFully(handshake);
        mOut.write(handshake);
        mOut.flush();
        // S2 is read only to keep the stream in step; its contents are not compared.
        mIn.readFully(handshake);
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        // The leading slash is dropped, so path /live gives app live. The url needs a path, or
        // substring throws.
        properties.put("app", uri.getPath().substring(1));
        properties.put("tcUrl", url);
        send(COMMAND_CHUNK_STREAM, MSG_COMMAND, 0, "connect", 1.0, properties);
        // A reply is the command name, transaction id, properties, then the information object.
        List<Object> reply = readCommand("_result");
        mEventHandler.onRtmpConnected("Connected to " + mServerIpAddr + ": " + reply.get(3));
    }

    @Override
    public void publish(String streamName) throws IllegalStateException, IOException
    {
        if (mSocket == null) throw new IllegalStateException("Not connected");
        // Transaction 2 with a null command object; the result's fourth value is the new stream
        // id.
        send(COMMAND_CHUNK_STREAM, MSG_COMMAND, 0, "createStream", 2.0, null);
        mStreamId = ((Number) readCommand("_result").get(3)).intValue();
        send(COMMAND_CHUNK_STREAM, MSG_COMMAND, mStreamId, "publish", 0.0, null, streamName, "live");
        // The status code sits in the information object, the fourth value.
        String code = String.valueOf(((Map<?, ?>) readCommand("onStatus").get(3)).get("code"));
        // A bad name is reported, then still throws below because it is not Start.
        if (code.equals("NetStream.Publish.BadName")) mEventHandler.onRtmpStreamBadName(code);
        if (!code.equals("NetStream.Publish.Start")) throw new IOException(code);
        // Metadata goes out only if setVideoResolution was called before publish.
        if (mWidth > 0)
        {
            Map<String, Object> metaData = new LinkedHashMap<String, Object>();
            metaData.put("width", mWidth);
            metaData.put("height", mHeight);
            send(COMMAND_CHUNK_STREAM, MSG_DATA, mStreamId, "onMetaData", metaData);
        }
        mSender = new Sender();
        mSender.start();
        mEventHandler.onRtmpStreamStart(code);
    }

    @Override
    public void publishAudioData(byte[] data) throws IllegalStateException
    {
        if (mSender == null) throw new IllegalStateException("No stream published");
        // The whole tag is queued; the sender strips its 11-byte header.
        mTagQueue.add(data);
    }

    @Override
    public void publishVideoData(byte[] data) throws IllegalStateException
    {
        if (mSender == null) throw new IllegalStateException("No stream published");
        mVideoFrameCacheNumber.incrementAndGet();
        mTagQueue.add(data);
    }

    @Override
    public void setVideoResolution(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    /**
     * The tags already queued are sent first; the connection stays open for another publish.
     */
    @Override
    public void closeStream() throws IllegalStateException
    {
        Thread sender = mSender;
        if (sender == null) throw new IllegalStateException("No stream published");
        mSender = null;
        // The empty tag stops the sender after the tags ahead of it, and join waits for that, so
        // closeStream follows the last media message.
        mTagQueue.add(new byte[0]);
        try
        {
            sender.join();
            send(COMMAND_CHUNK_STREAM, MSG_COMMAND, mStreamId, "closeStream", 0.0, null);
            mEventHandler.onRtmpStopped("Stream closed");
        }
        catch (InterruptedException | IOException e)
        {
            NomLog.d(TAG, "closeStream: " + e);
        }
    }

    @Override
    public void shutdown()
    {
        Thread sender = mSender;
        mSender = null;
        // Interrupting frees a sender blocked in take; closing the socket ends any write in
        // progress.
        if (sender != null) sender.interrupt();
        if (mSocket != null)
        {
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
                NomLog.d(TAG, "shutdown: " + e);
            }
            mSocket = null;
            mEventHandler.onRtmpDisconnected("Disconnected from " + mServerIpAddr);
        }
    }

    /**
     * Sends the queued FLV tags until the empty tag closeStream queues, and reports the video
     * frame rate about once a second.
     */
    private class Sender extends Thread
    {
        @Override
        public void run()
        {
            boolean audio = false;
            boolean video = false;
            int frames = 0;
            long since = System.currentTimeMillis();
            try
            {
                for (byte[] tag = mTagQueue.take(); tag.length > 0; tag = mTagQueue.take())
                {
                    // FLV tag header: type, 24-bit body size, 24-bit timestamp and its upper byte.
                    int type = tag[0] & 0x1f;
                    // Bytes 4 to 6 are the lower 24 bits and byte 7 the upper 8. For example, 01
                    // 02 03 00 gives 66051 ms.
                    int timestamp = (tag[7] & 0xff) << 24 | (tag[4] & 0xff) << 16 | (tag[5] & 0xff) << 8 | (tag[6] & 0xff);
                    // Every type other than audio goes on the video chunk stream and counts as a
                    // video frame.
                    writeMessage(type == MSG_AUDIO ? AUDIO_CHUNK_STREAM : VIDEO_CHUNK_STREAM, type, timestamp, mStreamId, tag, 11, tag.length - 11);
                    if (type == MSG_AUDIO)
                    {
                        if (!audio) mEventHandler.onRtmpAudioStreaming("Audio streaming");
                        audio = true;
                        continue;
                    }
                    mVideoFrameCacheNumber.decrementAndGet();
                    if (!video) mEventHandler.onRtmpVideoStreaming("Video streaming");
                    video = true;
                    frames++;
                    long now = System.currentTimeMillis();
                    if (now - since >= 1000)
                    {
                        // Example: 45 frames over 1500 ms report 30.0.
                        mEventHandler.onRtmpOutputFps(frames * 1000.0 / (now - since));
                        frames = 0;
                        since = now;
                    }
                }
            }
            catch (InterruptedException e)
            {
                NomLog.d(TAG, "Sender interrupted");
            }
            catch (IOException e)
            {
                mEventHandler.onRtmpDisconnected("Connection lost: " + e);
            }
        }
    }

    private void send(int chunkStreamId, int type, int streamId, Object... values) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Commands and data carry timestamp 0.
        for (Object value : values) writeAmf(out, value);
        writeMessage(chunkStreamId, type, 0, streamId, bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * Spec 5.3.1: a type 0 chunk header opens the message and type 3 headers continue it; past
     * 0xFFFFFF the timestamp moves to the extended field of every chunk.
     */
    private synchronized void writeMessage(int chunkStreamId, int type, int timestamp, int streamId, byte[] data, int offset, int length) throws IOException
    {
        boolean extended = timestamp >= 0xffffff;
        // A one-byte basic header in format 0, so chunk stream ids must stay below 64, as 3, 4 and
        // 5 do.
        mOut.write(chunkStreamId);
        // Timestamp and length, three bytes each, then the type.
        mOut.writeInt((extended ? 0xffffff : timestamp) << 8 | length >> 16);
        // The int holds the three timestamp bytes and the length's top byte, and this short its
        // low 16 bits. Length 300 gives 00, then 01 2C. Lengths must fit in 24 bits.
        mOut.writeShort(length);
        mOut.write(type);
        // The message stream id is the one little-endian field.
        mOut.writeInt(Integer.reverseBytes(streamId));
        int pos = 0;
        // Example: a 300-byte message goes as chunks of 128, 128 and 44, with two continuation
        // headers. An empty message is a lone header.
        while (true)
        {
            if (extended) mOut.writeInt(timestamp);
            int n = Math.min(CHUNK_SIZE, length - pos);
            mOut.write(data, offset + pos, n);
            pos += n;
            if (pos == length) break;
            // A format 3 header on the same chunk stream.
            mOut.write(0xc0 | chunkStreamId);
        }
        mOut.flush();
    }

    /**
     * Reads messages until an AMF0 command of that name comes, and returns its values. An _error
     * reply throws. Set Chunk Size is applied, other messages are passed over.
     */
    private List<Object> readCommand(String name) throws IOException
    {
        while (true)
        {
            int basicHeader = mIn.readUnsignedByte();
            int chunkStreamId = basicHeader & 0x3f;
            // Ids 0 and 1 mark the two- and three-byte basic headers, which count from 64, with
            // the second byte the lower.
            if (chunkStreamId == 0) chunkStreamId = 64 + mIn.readUnsignedByte();
            else if (chunkStreamId == 1) chunkStreamId = 64 + mIn.readUnsignedByte() + 256 * mIn.readUnsignedByte();
            InChunkStream stream = mInChunkStreams.get(chunkStreamId);
            // Each chunk stream remembers the length, type and extended flag that later chunks
            // leave out.
            if (stream == null)
            {
                stream = new InChunkStream();
                mInChunkStreams.put(chunkStreamId, stream);
            }
            // Format 0 carries timestamp, length, type and stream id; 1 drops the stream id; 2
            // keeps only the timestamp; 3 has no message header.
            int format = basicHeader >> 6;
            if (format < 3)
            {
                // Timestamps are read only to find the extended marker.
                stream.extendedTimestamp = (mIn.readUnsignedShort() << 8 | mIn.readUnsignedByte()) == 0xffffff;
                if (format < 2)
                {
                    stream.length = mIn.readUnsignedShort() << 8 | mIn.readUnsignedByte();
                    stream.type = mIn.readUnsignedByte();
                }
                // The message stream id is read and ignored.
                if (format == 0) mIn.readInt();
            }
            if (stream.extendedTimestamp) mIn.readInt();
            if (stream.data == null)
            {
                stream.data = new byte[stream.length];
                stream.read = 0;
            }
            // A chunk carries at most the incoming chunk size of the message's remaining bytes.
            int n = Math.min(mInChunkSize, stream.length - stream.read);
            mIn.readFully(stream.data, stream.read, n);
            stream.read += n;
            if (stream.read < stream.length) continue;
            byte[] message = stream.data;
            stream.data = null;
            // The body is a 4-byte big-endian size, used for every chunk read after this one.
            if (stream.type == MSG_SET_CHUNK_SIZE) mInChunkSize = ByteBuffer.wrap(message).getInt();
            // Other messages that are not commands are passed over.
            if (stream.type != MSG_COMMAND) continue;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            List<Object> values = new ArrayList<Object>();
            while (in.available() > 0) values.add(readAmf(in));
            // A command's first value is its name.
            if (values.get(0).equals("_error")) throw new IOException(String.valueOf(values));
            if (values.get(0).equals(name)) return values;
        }
    }

    // AMF0 (AMF0 spec 2): numbers, strings, objects, null; a Map is written as an object.
    private static void writeAmf(DataOutputStream out, Object value) throws IOException
    {
        // Integers are written as AMF0 numbers, which are doubles.
        if (value instanceof Number)
        {
            out.write(0);
            out.writeDouble(((Number) value).doubleValue());
        }
        else if (value instanceof String)
        {
            out.write(2);
            writeString(out, (String) value);
        }
        else if (value instanceof Map)
        {
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                // Map keys must be strings.
                writeString(out, (String) entry.getKey());
                writeAmf(out, entry.getValue());
            }
            // An object ends with an empty key and the end marker 9.
            writeString(out, "");
            out.write(9);
        }
        else
        {
            // null and any other type go out as the null marker.
            out.write(5);
        }
    }

    private static Object readAmf(DataInputStream in) throws IOException
    {
        int marker = in.readUnsignedByte();
        switch (marker)
        {
            case 0:
                return in.readDouble();
            case 1:
                return in.readBoolean();
            case 2:
                return readString(in);
            // No break: case 8 continues into case 3.
            case 8:
                // An ECMA array is an entry count, then entries as in an object.
                in.readInt();
            case 3:
                Map<String, Object> object = new LinkedHashMap<String, Object>();
                for (String key = readString(in); !key.isEmpty(); key = readString(in)) object.put(key, readAmf(in));
                in.readUnsignedByte();
                return object;
            // Null and undefined both read as null.
            case 5:
            case 6:
                return null;
            // Other markers, such as strict arrays and dates, are not read.
            default:
                throw new IOException("Unsupported AMF0 marker " + marker);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length is a 16-bit count of UTF-8 bytes, not of chars.
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
