/*
 * Turns a java.net.HttpCookie into a single Base64 string and back by writing its fields into an
 * Android Parcel and marshalling the bytes. decodeCookie reads the fields in exactly the order and
 * types that encodeCookie writes them, since the Parcel stores no field names; a field added to
 * one method must be added at the same position in the other.
 */
package com.telsatia.service;

import android.os.Parcel;
import android.util.Base64;

import java.net.HttpCookie;

/**
 * Flattens a cookie through a Parcel into a Base64 string for the saved cookie store, and back.
 */
public class HttpCookieParcelable {

    public static String encodeCookie(HttpCookie cookie) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeString(cookie.getName());
            parcel.writeString(cookie.getValue());
            parcel.writeString(cookie.getComment());
            parcel.writeString(cookie.getCommentURL());
            parcel.writeString(cookie.getDomain());
            // Max-age is written as a long, and decodeCookie reads it back with readLong.
            parcel.writeLong(cookie.getMaxAge());
            parcel.writeString(cookie.getPath());
            parcel.writeString(cookie.getPortlist());
            // Each flag is stored as an int, 1 for true and 0 for false; decoding treats only 1 as
            // true.
            parcel.writeInt(cookie.getSecure() ? 1 : 0);
            parcel.writeInt(cookie.isHttpOnly() ? 1 : 0);
            parcel.writeInt(cookie.getDiscard() ? 1 : 0);
            parcel.writeInt(cookie.getVersion());
            // NO_WRAP keeps the string on one line, and decodeCookie decodes with the same flag.
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Throws when the string holds no cookie.
     */
    public static HttpCookie decodeCookie(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // reading.
            parcel.setDataPosition(0);
            // The name is read first, then the value. The constructor rejects an invalid name,
            // which is one way decoding throws.
            HttpCookie cookie = new HttpCookie(parcel.readString(), parcel.readString());
            cookie.setComment(parcel.readString());
            cookie.setCommentURL(parcel.readString());
            cookie.setDomain(parcel.readString());
            cookie.setMaxAge(parcel.readLong());
            cookie.setPath(parcel.readString());
            cookie.setPortlist(parcel.readString());
            cookie.setSecure(parcel.readInt() == 1);
            cookie.setHttpOnly(parcel.readInt() == 1);
            cookie.setDiscard(parcel.readInt() == 1);
            cookie.setVersion(parcel.readInt());
            return cookie;
        } finally {
            parcel.recycle();
        }
    }
}
