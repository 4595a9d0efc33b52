/*
 * Maps each reference kind to the one-letter code the server uses, and back; fromString and
 * toRawValue are inverses for all eight constants.
 */
package com.telsatia.service;

public enum NomReferenceType {
    channel,
    show,
    schedule,
    story,
    user,
    activity,
    notification,
    comment;

    /**
     * An unknown code returns null, and a null rawValue throws NullPointerException from the
     * string switch, so callers must guard against both.
     */
    public static NomReferenceType fromString(String rawValue) {
        switch(rawValue) {
            case "C": return NomReferenceType.channel;
            case "S": return NomReferenceType.show;
            case "H": return NomReferenceType.schedule;
            case "Y": return NomReferenceType.story;
            case "U": return NomReferenceType.user;
            case "A": return NomReferenceType.activity;
            case "N": return NomReferenceType.notification;
            case "O": return NomReferenceType.comment;
        }
        return null;
    }

    public String toRawValue() {
        switch(this) {
            case channel: return "C";
            case show: return "S";
            case schedule: return "H";
            case story: return "Y";
            case user: return "U";
            case activity: return "A";
            case notification: return "N";
            case comment: return "O";
        }
        // Unreachable for any constant, since each has a case; the line satisfies the compiler's
        // demand for a return.
        return null;
    }
}
