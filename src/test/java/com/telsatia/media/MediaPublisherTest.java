/*
 * Drives a MediaPublisher end to end against the Ingest server. It waits for the ready callback,
 * starts publishing, and feeds encoded video and audio samples straight into writeSampleData, as
 * an encoder would. It then stops and releases the publisher. Listener callbacks are posted to the
 * main looper, which awaitEvent idles by hand. Afterwards the test parses the FLV recording the
 * server kept under the stream key, and checks the sequence headers and frame tags that came
 * through.
 */
package com.telsatia.media;

import static com.telsatia.media.FlvTagTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Ingest;

/**
 * Publishes to the ingest stand-in (nginx, stubs/nginx), with encoded samples
 * handed to the publisher's muxer side, and reads back what nginx recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPublisherTest {

    private static final String KEY = "secret-key";

    @Test
    public void publishesAudioAndVideoToNginx() throws Exception {
        final List<String> events = new ArrayList<String>();
        // No mic under the host: the recording thread ends at its first read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR;
            }
        });
        // The stream key is the last path segment of the publish URL, and the same key later finds
        // the recording.
        MediaPublisher publisher = new MediaPublisher(Ingest.url() + "/" + KEY, 320, 240);
        publisher.configure(new MediaPublisher.OnPublishListener() {
            @Override
            public void onPublishReady(MediaPublisher p) { events.add("ready"); }
            @Override
            public void onPublishStart(MediaPublisher p) { events.add("start"); }
            @Override
            public void onPublishFailed(MediaPublisher p) { events.add("failed"); }
            @Override
            public void onPublishStop(MediaPublisher p) { events.add("stop"); }
        }, new Handler(Looper.getMainLooper()));
        // start is called only once ready has been reported, so the publisher is configured before
        // samples arrive.
        awaitEvent(events, "ready");
        publisher.start();
        // A 320x240 Baseline SPS and a PPS, then 10 frames and 10 AAC frames over 400 ms.
        write(publisher, 0, "00000001 6742c01eda0507e4 00000001 68ce3c80", 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        write(publisher, 1, "1210", 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        for (int i = 0; i < 10; i++) {
            // Video timestamps step by 40 ms, 25 frames a second, starting at 5 s. Only the first
            // frame carries the key-frame flag.
            write(publisher, 0, i == 0 ? "00000001 65888400" : "00000001 419a0c00", 5_000_000 + i * 40_000,
                    i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            write(publisher, 1, "21100450", 7_000_000 + i * 23_220, 0);
        }
        awaitEvent(events, "start");
        publisher.stop();
        awaitEvent(events, "stop");
        publisher.release();
        // The repeated release must not throw, and the event check that follows shows it adds no
        // callback.
        publisher.release();
        // The three events must come exactly in this order, so a failed callback or a duplicate
        // event fails the test.
        assertEquals(Arrays.asList("ready", "start", "stop"), events);

        // The recording: FLV header, then tags, each followed by its 4-byte previous tag size.
        ByteBuffer flv = ByteBuffer.wrap(Files.readAllBytes(Ingest.recording(KEY).toPath()));
        // Bytes 5 to 8 of the FLV header hold the header's length; skipping that length plus the
        // first 4-byte previous tag size lands on the first tag.
        flv.position(flv.getInt(5) + 4);
        List<String> audio = new ArrayList<String>();
        List<String> video = new ArrayList<String>();
        while (flv.remaining() >= 11) {
            // The low five bits of a tag's first byte give its type: 8 is audio and 9 is video.
            int type = flv.get() & 0x1f;
            // This int packs the 24-bit body size followed by the timestamp's first byte, and the
            // unsigned shift by 8 keeps only the size.
            byte[] body = new byte[flv.getInt() >>> 8];
            // Skips the rest of the tag header: two timestamp bytes, the extended timestamp byte
            // and the 3-byte stream id.
            flv.position(flv.position() + 6);
            flv.get(body);
            flv.getInt();
            // The first two body bytes give the codec byte and the packet type, the same pairs
            // that FlvTagTest builds, such as af00 and af01.
            String head = String.format("%02x%02x", body[0], body[1]);
            if (type == 8) audio.add(head);
            if (type == 9) video.add(head);
        }
        // Sequence headers first (nginx may repeat the AAC one), then every frame sent.
        assertEquals("af00", audio.get(0));
        assertEquals(10, Collections.frequency(audio, "af01"));
        assertEquals(Arrays.asList("1700", "1701"), video.subList(0, 2));
        // Nine inter frames come through, because the first of the ten video frames was a key
        // frame and is tagged 1701.
        assertEquals(9, Collections.frequency(video, "2701"));
    }

    private static void write(MediaPublisher publisher, int track, String data, long ptsUs, int flags) {
        byte[] bytes = hex(data);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, bytes.length, ptsUs, flags);
        publisher.writeSampleData(track, ByteBuffer.wrap(bytes), info);
    }

    private static void awaitEvent(List<String> events, String event) throws InterruptedException {
        // Polls up to 200 times, sleeping 25 ms each time, about five seconds in all, and idles
        // the main looper each round so that posted callbacks run.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The message lists the events seen, so a timeout shows what arrived instead, such as
        // failed.
        assertTrue(event + " in " + events, events.contains(event));
    }
}
