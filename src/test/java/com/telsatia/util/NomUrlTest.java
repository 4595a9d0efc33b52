/*
 * Checks how NomUrl.parse sorts links: post links give their type and post id, other web links
 * give Other, and text that is not a web link, or null, gives null.
 */
package com.telsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NomUrlTest {

    @Test
    public void parsesPostLinks() {
        NomUrl post = NomUrl.parse("https://api.example/post/1234");
        assertEquals(NomUrl.Type.PostByID, post.type);
        assertEquals("1234", post.postId);

        // The reply link still reports the post id, 1234, not the reply target 77.
        NomUrl reply = NomUrl.parse("https://api.example/post/1234/reply_to/77");
        assertEquals(NomUrl.Type.PostByIDReplyTo, reply.type);
        assertEquals("1234", reply.postId);
    }

    @Test
    public void otherLinksAndNonLinks() {
        assertEquals(NomUrl.Type.Other, NomUrl.parse("https://api.example/nom-channel").type);
        assertEquals(NomUrl.Type.Other, NomUrl.parse("https://api.example/post").type);
        assertNull(NomUrl.parse("not a link"));
        assertNull(NomUrl.parse("mailto:someone@example.com"));
        assertNull(NomUrl.parse(null));
    }
}
