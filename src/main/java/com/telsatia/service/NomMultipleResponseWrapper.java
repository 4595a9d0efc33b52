package com.telsatia.service;

import org.json.JSONObject;

/**
 * Adapts single-request callbacks so multi-request listeners also learn which Request a reply
 * belongs to.
 */
class NomMultipleResponseWrapper implements NomApi.NomResponse, NomApi.NomErrorResponse {
  private final NomWSApi.Request request;
  private final NomWSApi.NomMultipleResponse response;
  private final NomWSApi.NomMultipleErrorResponse error;

  NomMultipleResponseWrapper(NomWSApi.Request request, NomWSApi.NomMultipleResponse response, NomWSApi.NomMultipleErrorResponse error) {
    this.request = request;
    this.response = response;
    this.error = error;
  }

  @Override
  public void onResponse(boolean success, JSONObject json) {
    // Either listener may be null, in which case that outcome is dropped silently.
    if (response != null) response.onResponse(request, success, json);
  }

  @Override
  public void onErrorResponse(NomApiError error) {
    if (this.error != null) this.error.onErrorResponse(request, error);
  }

}
