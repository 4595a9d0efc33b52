/*
 * Adapts one request's single-response callbacks to the shared multiple-request listeners. It tags
 * every result or error with the request it belongs to, so one handler can serve many requests.
 */
package com.telsatia.service;

import org.json.JSONObject;

class NomMultipleResponseWrapper implements NomApi.NomResponse, NomApi.NomErrorResponse {
  private final NomWSApi.Request request;
  private final NomWSApi.NomMultipleResponse nomResponse;
  private final NomWSApi.NomMultipleErrorResponse nomErrorResponse;

  NomMultipleResponseWrapper(NomWSApi.Request request, NomWSApi.NomMultipleResponse nomResponse, NomWSApi.NomMultipleErrorResponse nomErrorResponse) {
    this.request = request;
    this.nomResponse = nomResponse;
    this.nomErrorResponse = nomErrorResponse;
  }

  @Override
  public void onResponse(boolean success, JSONObject json) {
    // A null listener silently drops the result; the same holds for errors below.
    if (nomResponse != null) nomResponse.onResponse(request, success, json);
  }

  @Override
  public void onErrorResponse(NomApiError error) {
    if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(request, error);
  }

}
