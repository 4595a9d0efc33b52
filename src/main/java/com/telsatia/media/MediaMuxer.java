/*
 * Takes encoded tracks. Encoders register a video or audio format to get a track index, then write
 * samples tagged with that index.
 */
package com.telsatia.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface MediaMuxer {
    int addVideoTrack(MediaFormat mediaFormat);
    int addAudioTrack(MediaFormat mediaFormat);
    void writeSampleData(int track, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) throws IllegalArgumentException;
    void setVideoResolution(int width, int height);
}
