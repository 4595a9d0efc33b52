package com.telsatia.rtmp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An interface for rtmp publishers.
 */

public interface RtmpPublisher
{

    /**
     * Every callback reports a publisher state change as a message string, except onRtmpOutputFps,
     * which carries the measured output frame rate.
     */
    interface EventHandler
    {
        // Callbacks to notify the client of publisher events.

        void onRtmpConnecting(String msg); 

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming(String msg);

        void onRtmpAudioStreaming(String msg);

        void onRtmpStopped(String msg);

        void onRtmpDisconnected(String msg);

        void onRtmpStreamBadName(String msg);

        void onRtmpStreamStart(String msg);

        void onRtmpOutputFps(double fps);
    }

    EventHandler getEventHandler();

    String getServerIpAddr();   // Get server ip address

    int getServerId();  // Get server id

    int getServerPid(); // Get server pid

    /**
     * Returned as a shared AtomicInteger rather than a snapshot, so callers see and may change the
     * live count of cached video frames across threads.
     */
    AtomicInteger getVideoFrameCacheNumber();

    /**
     * Shutdown and clean up a publisher instance
     */
    
    void shutdown();

    /**
     * Connect to the specified rtmp server
     * @param url (url of remote server to connect to)
     * @throws IOException
     */

    void connect(String url) throws IOException;

    /**
     * Publish specified stream to the server
     * @param streamName (name of stream to publish)
     * @throws IllegalStateException
     * @throws IOException
     */

    void publish(String streamName) throws IllegalStateException, IOException;

    /**
     * Publish audio data to the server
     * @param data (byte array of encoded audio data)
     * @throws IllegalStateException
     */

    void publishAudioData(byte[] data) throws IllegalStateException;

    /**
     * Publish Video data to the server
     * @param data (byte array of encoded video data)
     * @throws IllegalStateException
     */

    void publishVideoData(byte[] data) throws IllegalStateException;

    /**
     * Set the Video resolution of the rtmp stream to the server
     * @param width (horizontal video frame size)
     * @param height (vertical video frame size)
     */

    void setVideoResolution(int width, int height);

    /**
     * Close current stream, but don't close connection to server,
     * thereby allowing publish of new stream.
     * @throws IllegalStateException
     */

    void closeStream() throws IllegalStateException;
}
