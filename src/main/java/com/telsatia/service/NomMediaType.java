/*
 * Maps media kinds to and from the one-letter codes the service uses.
 */
package com.telsatia.service;

public enum NomMediaType {
  image, video, audio, streaming, archive;

  /**
   * Unknown codes give null, while a null argument throws NullPointerException from the string
   * switch.
   */
  public static NomMediaType fromString(String v) {
    switch (v) {
      case "I": return image;
      case "V": return video;
      case "U": return audio;
      case "S": return streaming;
      case "A": return archive;
      default: return null;
    }
  }

  public String toRawValue() {
    switch (this) {
      case image: return "I";
      case video: return "V";
      case audio: return "U";
      case streaming: return "S";
      case archive: return "A";
    }
    return null;
  }

}
