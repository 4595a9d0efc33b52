/*
 * Wraps the media web-service endpoints: each public method builds a path and, for writes, a JSON
 * body holding only the fields the caller supplied, then passes both to the inherited fetch with
 * an anonymous callback. That callback takes the first entry of the response's "media" array, plus
 * "signature" or "streaming_video" where the endpoint returns them, and forwards it to the
 * caller's typed listener. Three outcomes are kept apart. A server-side failure reaches the typed
 * listener with success false and the raw json. A malformed successful response reaches the error
 * listener as a NomApiError wrapping the json, and a body that cannot be built reaches the error
 * listener with null. Either listener may be null, in which case that outcome is dropped.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for media endpoints; every call reports through fetch, with GET for reads and POST for
 * writes.
 */
public class NomMediaApi extends NomWSApi {
  private static final String ActionBase = "/media/";
  private static final String ActionInfo = "/info";
  /**
   * Creation endpoints are full paths rather than suffixes because no media id exists yet; they go
   * straight to fetch, not through mediaEndpoint.
   */
  private static final String ActionAddImage = "/media/addimage";
  private static final String ActionAddVideo = "/media/addvideo";
  private static final String ActionAddStreamingVideo = "/media/addstreamingvideo";
  private static final String ActionUploaded = "/uploaded";
  private static final String ActionAddThumbnail = "/addthumbnail";
  private static final String ActionAttachThumbnail = "/attachthumbnail";
  private static final String ActionEdit = "/edit";
  private static final String ActionDelete = "/delete";

  /**
   * Builds a per-item path by putting the id between the base and the action suffix:
   * mediaEndpoint(42, "/info") gives "/media/42/info". The base ends with a slash and each suffix
   * starts with one, so the three parts join without extra separators.
   */
  static String mediaEndpoint(int mediaId, String action) {
    return ActionBase + mediaId + action;
  }

  /**
   * Receives the parsed media record on success; on a failed response mediaData is null and
   * responseData still carries the server's json.
   */
  public interface MediaResponse {
    void onResponse(boolean success, JSONObject mediaData, JSONObject responseData);
  }

  /**
   * Reads one media item with a bodyless GET; only the first element of the "media" array is
   * reported, even if the server returns more.
   */
  public void media(int mediaId, final MediaResponse mediaResponse, final NomApi.NomErrorResponse errorResponse) {
    fetch(mediaEndpoint(mediaId, ActionInfo), null, Method.GET, new NomApi.NomResponse() {
      @Override
      public void onResponse(boolean success, JSONObject json) {
        try {
          if (success) {
            JSONObject mediaObject = json.getJSONArray("media").getJSONObject(0);
            if (mediaResponse != null) mediaResponse.onResponse(true, mediaObject, json);
          } else {
            if (mediaResponse != null) mediaResponse.onResponse(false, null, json);
          }
        } catch (JSONException jsone) {
          if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
        }
      }
    }, errorResponse);
  }

  /**
   * On failure mediaId is 0 and signature and mediaData are null, so callers should check success
   * before using the id.
   */
  public interface AddMediaResponse {
    void onResponse(boolean success, int mediaId, String signature, JSONObject mediaData, JSONObject responseData);
  }

  /**
   * Registers a new image; the signature is read from the top level of the response and the id
   * from the first media entry.
   */
  public void addImage(String mimeType, String title, int width, int height, long size, final AddMediaResponse addMediaResponse, final NomApi.NomErrorResponse errorResponse) {
    try {
      JSONObject addData = new JSONObject();
      // mime_type is always put here, unlike in uploaded and addThumbnail, where it is skipped
      // when null.
      addData.put("mime_type", mimeType);
      // Empty titles and non-positive dimensions or sizes are left out of the body rather than
      // sent as zero, so passing 0 means "not given".
      if (title != null && !title.isEmpty()) addData.put("title", title);
      if (width > 0) addData.put("width", width);
      if (height > 0) addData.put("height", height);
      if (size > 0) addData.put("size", size);

      fetch(ActionAddImage, addData, Method.POST, new NomApi.NomResponse() {
        @Override
        public void onResponse(boolean success, JSONObject json) {
          try {
            if (success) {
              JSONObject mediaObject = json.getJSONArray("media").getJSONObject(0);
              String signature = json.getString("signature");
              int mediaId = mediaObject.getInt("id");
              if (addMediaResponse != null) addMediaResponse.onResponse(true, mediaId, signature, mediaObject, json);
            } else {
              if (addMediaResponse != null) addMediaResponse.onResponse(false, 0, null, null, json);
            }
          } catch (JSONException jsone) {
            if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
          }
        }
      }, errorResponse);
    } catch (JSONException jsone) {
      if (errorResponse != null) errorResponse.onErrorResponse(null);
    }
  }

  /**
   * Same flow as addImage with an extra duration_msec field, sent only when positive.
   */
  public void addVideo(String mimeType, String title, int width, int height, long size, int durationMsec, final AddMediaResponse addMediaResponse, final NomApi.NomErrorResponse errorResponse) {
    try {
      JSONObject addData = new JSONObject();
      addData.put("mime_type", mimeType);
      if (title != null && !title.isEmpty()) addData.put("title", title);
      if (width > 0) addData.put("width", width);
      if (height > 0) addData.put("height", height);
      if (size > 0) addData.put("size", size);
      if (durationMsec > 0) addData.put("duration_msec", durationMsec);

      fetch(ActionAddVideo, addData, Method.POST, new NomApi.NomResponse() {
        @Override
        public void onResponse(boolean success, JSONObject json) {
          try {
            if (success) {
              JSONObject mediaObject = json.getJSONArray("media").getJSONObject(0);
              String signature = json.getString("signature");
              int mediaId = mediaObject.getInt("id");
              if (addMediaResponse != null) addMediaResponse.onResponse(true, mediaId, signature, mediaObject, json);
            } else {
              if (addMediaResponse != null) addMediaResponse.onResponse(false, 0, null, null, json);
            }
          } catch (JSONException jsone) {
            if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
          }
        }
      }, errorResponse);
    } catch (JSONException jsone) {
      if (errorResponse != null) errorResponse.onErrorResponse(null);
    }
  }

  /**
   * Adds the "streaming_video" object from the response alongside the media record; both are null
   * when success is false.
   */
  public interface AddStreamingResponse {
    void onResponse(boolean success, int mediaId, JSONObject mediaData, JSONObject streamingData, JSONObject responseData);
  }

  /**
   * Only dimensions are sent; with both at 0 or below, the body is an empty JSON object, not null.
   */
  public void addStreamingVideo(int width, int height, final AddStreamingResponse addStreamingResponse, final NomApi.NomErrorResponse errorResponse) {
    try {
      JSONObject addData = new JSONObject();
      if (width > 0) addData.put("width", width);
      if (height > 0) addData.put("height", height);

      fetch(ActionAddStreamingVideo, addData, Method.POST, new NomApi.NomResponse() {
        @Override
        public void onResponse(boolean success, JSONObject json) {
          try {
            if (success) {
              JSONObject mediaObject = json.getJSONArray("media").getJSONObject(0);
              // A missing "streaming_video" object throws here, and the whole response goes to
              // errorResponse even though a media entry was found.
              JSONObject streamingObject = json.getJSONObject("streaming_video");
              int mediaId = mediaObject.getInt("id");
              if (addStreamingResponse != null) addStreamingResponse.onResponse(true, mediaId, mediaObject, streamingObject, json);
            } else {
              if (addStreamingResponse != null) addStreamingResponse.onResponse(false, 0, null, null, json);
            }
          } catch (JSONException jsone) {
            if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
          }
        }
      }, errorResponse);
    } catch (JSONException jsone) {
      if (errorResponse != null) errorResponse.onErrorResponse(null);
    }
  }

  /**
   * Posts metadata for an existing media id; every field is optional and is included only when
   * non-null, non-empty or positive.
   */
  public void uploaded(int mediaId, String mimeType, String title, int width, int height, long size, int durationMsec, final MediaResponse mediaResponse, final NomApi.NomErrorResponse errorResponse) {
    try {
      JSONObject addData = new JSONObject();
      if (mimeType != null) addData.put("mime_type", mimeType);
      if (title != null && !title.isEmpty()) addData.put("title", title);
      if (width > 0) addData.put("width", width);
      if (height > 0) addData.put("height", height);
      if (size > 0) addData.put("size", size);
      if (durationMsec > 0) addData.put("duration_msec", durationMsec);

      fetch(mediaEndpoint(mediaId, ActionUploaded), addData, Method.POST, new NomApi.NomResponse() {
        @Override
        public void onResponse(boolean success, JSONObject json) {
          try {
            if (success) {
              JSONObject mediaObject = json.getJSONArray("media").getJSONObject(0);
              if (mediaResponse != null) mediaResponse.onResponse(true, mediaObject, json);
            } else {
              if (mediaResponse != null) mediaResponse.onResponse(false, null, json);
            }
          } catch (JSONException jsone) {
            if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
          }
        }
      }, errorResponse);
    } catch (JSONException jsone) {
      if (errorResponse != null) errorResponse.onErrorResponse(null);
    }
  }

  /**
   * Creates a thumbnail record under an existing media id and reports it through the same listener
   * shape as addImage.
   */
  public void addThumbnail(int mediaId, String mimeType, String title, int width, int height, long size, final AddMediaResponse addMediaResponse, final NomApi.NomErrorResponse errorResponse) {
    try {
      JSONObject addData = new JSONObject();
      if (mimeType != null) addData.put("mime_type", mimeType);
      if (title != null && !title.isEmpty()) addData.put("title", title);
      if (width > 0) addData.put("width", width);
      if (height > 0) addData.put("height", height);
      if (size > 0) addData.put("size", size);

      fetch(mediaEndpoint(mediaId, ActionAddThumbnail), addData, Method.POST, new NomApi.NomResponse() {
        @Override
        public void onResponse(boolean success, JSONObject json) {
          try {
            if (success) {
              JSONObject mediaObject = json.getJSONArray("media").getJSONObject(0);
              String signature = json.getString("signature");
              // This local mediaId shadows the method parameter, so the listener gets the id of
              // the returned media record, not the id the request was made for.
              int mediaId = mediaObject.getInt("id");
              if (addMediaResponse != null) addMediaResponse.onResponse(true, mediaId, signature, mediaObject, json);
            } else {
              if (addMediaResponse != null) addMediaResponse.onResponse(false, 0, null, null, json);
            }
          } catch (JSONException jsone) {
            if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
          }
        }
      }, errorResponse);
    } catch (JSONException jsone) {
      if (errorResponse != null) errorResponse.onErrorResponse(null);
    }
  }

  /**
   * Sends only the "default" flag, which is always present because a primitive boolean cannot be
   * absent.
   */
  public void attachThumbnail(int mediaId, boolean defaultFlag, final MediaResponse mediaResponse, final NomApi.NomErrorResponse errorResponse) {
    try {
      JSONObject addData = new JSONObject();
      addData.put("default", defaultFlag);

      fetch(mediaEndpoint(mediaId, ActionAttachThumbnail), addData, Method.POST, new NomApi.NomResponse() {
        @Override
        public void onResponse(boolean success, JSONObject json) {
          try {
            if (success) {
              JSONObject mediaObject = json.getJSONArray("media").getJSONObject(0);
              if (mediaResponse != null) mediaResponse.onResponse(true, mediaObject, json);
            } else {
              if (mediaResponse != null) mediaResponse.onResponse(false, null, json);
            }
          } catch (JSONException jsone) {
            if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
          }
        }
      }, errorResponse);
    } catch (JSONException jsone) {
      if (errorResponse != null) errorResponse.onErrorResponse(null);
    }
  }

}
