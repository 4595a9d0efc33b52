package com.telsatia.media;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FlvTagTest {

    /**
     * Spaces only group bytes and are dropped; each remaining pair of hex digits is one byte, so
     * "ff" becomes -1 as a signed byte.
     */
    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Start codes become 4-byte big-endian lengths, 0008 before the 8-byte SPS and 00000002 before
     * the 2-byte "0605"; a codec config gets header 17 00 whatever the key-frame flag.
     */
    @Test
    public void avcSequenceHeaderAndLengthPrefixedNalUnits() {
        // SPS after a 3-byte start code, PPS after a 4-byte one, as an encoder's config buffer.
        assertArrayEquals(hex("17 00 000000 01 42c01e ff e1 0008 6742c01eda0507e4 01 0004 68ce3c80"),
                MediaPublisher.avcBody(hex("000001 6742c01eda0507e4 00000001 68ce3c80"), true, false));
        // An SEI and an IDR slice in one key frame; then an inter frame.
        assertArrayEquals(hex("17 01 000000 00000002 0605 00000003 658884"),
                MediaPublisher.avcBody(hex("00000001 0605 00000001 658884"), false, true));
        // Without the key-frame flag the header starts 27 rather than 17; the rest of the framing
        // is the same.
        assertArrayEquals(hex("27 01 000000 00000002 419a"),
                MediaPublisher.avcBody(hex("00000001 419a"), false, false));
    }

    @Test
    public void aacFramingAndTagHeader() {
        // AudioSpecificConfig of AAC-LC, 44100 Hz, stereo; then a raw frame.
        assertArrayEquals(hex("af 00 1210"), MediaPublisher.aacBody(hex("1210"), true));
        // Only the packet-type byte tells a raw frame (01) from the config (00).
        assertArrayEquals(hex("af 01 2110"), MediaPublisher.aacBody(hex("2110"), false));
        // Type, body size, timestamp's low 24 bits then its upper byte, stream id 0, body.
        assertArrayEquals(hex("08 000002 345678 12 000000 af01"),
                MediaPublisher.flvTag(8, 0x12345678, hex("af01")));
    }
}
