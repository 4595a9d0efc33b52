/*
 * Wraps the notification endpoints: each method sends a per-notification path with no request body
 * through the inherited fetch. It then forwards the first element of the response's
 * "notifications" array to the caller's listener. A failed response reaches the listener with
 * success false and null data. A successful response without a non-empty array reaches the error
 * listener as a NomApiError wrapping the json. Null listeners are skipped.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NomNotificationApi extends NomWSApi {
  private static final String ActionBase = "/notification/";
  private static final String ActionInfo = "/info";
  private static final String ActionViewed = "/viewed";
  private static final String ActionActioned = "/actioned";

  /**
   * For example, notificationEndpoint(7, "/viewed") gives "/notification/7/viewed".
   */
  private static String notificationEndpoint(int notificationId, String action) {
    return ActionBase + notificationId + action;
  }

  public interface NotificationResponse {
    void onResponse(boolean success, JSONObject notificationData, JSONObject responseData);
  }

  /**
   * Fetches one notification by id with GET; only the first array element is reported.
   */
  public void notification(int notificationId, final NotificationResponse notificationResponse, final NomApi.NomErrorResponse errorResponse) {
    fetch(notificationEndpoint(notificationId, ActionInfo), null, Method.GET, new NomApi.NomResponse() {
      @Override
      public void onResponse(boolean success, JSONObject json) {
        try {
          if (success) {
            JSONObject notificationObject = json.getJSONArray("notifications").getJSONObject(0);
            if (notificationResponse != null) notificationResponse.onResponse(true, notificationObject, json);
          } else {
            if (notificationResponse != null) notificationResponse.onResponse(false, null, json);
          }
        } catch (JSONException jsone) {
          if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
        }
      }
    }, errorResponse);
  }

  /**
   * Marks a notification viewed with a bodyless POST. The reply is parsed exactly as in
   * notification, so unless it carries the record in a "notifications" array the call ends in
   * errorResponse.
   */
  public void markViewed(int notificationId, final NotificationResponse notificationResponse, final NomApi.NomErrorResponse errorResponse) {
    fetch(notificationEndpoint(notificationId, ActionViewed), null, Method.POST, new NomApi.NomResponse() {
      @Override
      public void onResponse(boolean success, JSONObject json) {
        try {
          if (success) {
            JSONObject notificationObject = json.getJSONArray("notifications").getJSONObject(0);
            if (notificationResponse != null) notificationResponse.onResponse(true, notificationObject, json);
          } else {
            if (notificationResponse != null) notificationResponse.onResponse(false, null, json);
          }
        } catch (JSONException jsone) {
          if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
        }
      }
    }, errorResponse);
  }

  /**
   * Same flow as markViewed; only the action suffix differs.
   */
  public void markActioned(int notificationId, final NotificationResponse notificationResponse, final NomApi.NomErrorResponse errorResponse) {
    fetch(notificationEndpoint(notificationId, ActionActioned), null, Method.POST, new NomApi.NomResponse() {
      @Override
      public void onResponse(boolean success, JSONObject json) {
        try {
          if (success) {
            JSONObject notificationObject = json.getJSONArray("notifications").getJSONObject(0);
            if (notificationResponse != null) notificationResponse.onResponse(true, notificationObject, json);
          } else {
            if (notificationResponse != null) notificationResponse.onResponse(false, null, json);
          }
        } catch (JSONException jsone) {
          if (errorResponse != null) errorResponse.onErrorResponse(new NomApiError(json, null));
        }
      }
    }, errorResponse);
  }

}
