package com.telsatia.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A link into the app: https://host/post/<id> opens a postcard, and
 * https://host/post/<id>/reply_to/<comment id> opens it to reply. Other links are Other.
 */
public class NomUrl {

    public enum Type {
        PostByID,
        PostByIDReplyTo,
        Other
    }

    public final Type type;
    public final String postId;

    private NomUrl(Type type, String postId) {
        this.type = type;
        this.postId = postId;
    }

    /**
     * Null when the string is no http or https link.
     */
    public static NomUrl parse(String url) {
        if (url == null) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
        String scheme = uri.getScheme();
        // A URI with no host, such as a relative path or mailto:, gives null, not Other.
        if (uri.getHost() == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return null;
        }

        String path = uri.getPath() == null ? "" : uri.getPath();
        // Slashes at both ends are trimmed and runs of slashes are split as one, so "//post//42/"
        // gives post and 42. An empty path gives one empty segment, which is Other.
        String[] segments = path.replaceAll("^/+|/+$", "").split("/+");
        if (segments.length >= 2 && segments[0].equals("post")) {
            if (segments.length == 2) {
                return new NomUrl(Type.PostByID, segments[1]);
            }
            if (segments.length == 4 && segments[2].equals("reply_to")) {
                // Only the post id is kept. The comment id in segments[3] is not stored.
                return new NomUrl(Type.PostByIDReplyTo, segments[1]);
            }
        }
        return new NomUrl(Type.Other, null);
    }
}
