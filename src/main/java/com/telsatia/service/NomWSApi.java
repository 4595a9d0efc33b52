/*
 * Picks a transport for API calls: when a NomWebSocket is held, requests go through it, and
 * otherwise through the methods inherited from NomApi. The choice is fixed at construction, since
 * the socket field is final. A Request holder and paired batch callbacks let several calls be
 * issued together, with each reply matched to its request.
 */
package com.telsatia.service;

import org.json.JSONObject;

public class NomWSApi extends NomApi {

    /**
     * Non-static inner class, so each Request needs an enclosing NomWSApi instance, and its
     * constructors are package-private.
     */
    public class Request {
        public final String endpoint;
        public final JSONObject parameters;
        public final Integer method;
        public final Object extra;

        Request(String endpoint, JSONObject parameters, Integer method) {
            this.endpoint = endpoint;
            this.parameters = parameters;
            this.method = method;
            this.extra = null;
        }

        Request(String endpoint, JSONObject parameters, Integer method, Object extra) {
            this.endpoint = endpoint;
            this.parameters = parameters;
            this.method = method;
            this.extra = extra;
        }
    }

    public interface NomMultipleResponse {
        void onResponse(Request request, boolean success, JSONObject response);
    }

    public interface NomMultipleErrorResponse {
        void onErrorResponse(Request request, NomApiError error);
    }

    private final NomWebSocket nomWebSocket;

    NomWSApi() {
        super();
        // If the primary socket is null, fetch, fetchWithRetry and fetchMultiple all fall back to
        // NomApi.
        this.nomWebSocket = NomWebSocket.getPrimaryWebSocket();
    }

    NomWSApi(NomWebSocket nomWebSocket) {
        super();
        this.nomWebSocket = nomWebSocket;
    }

    @Override
    public void fetch(
            String endpoint,
            JSONObject parameters,
            Integer method,
            NomResponse nomResponse,
            NomErrorResponse nomErrorResponse
    ) {
        // Without a websocket, fall back to the plain request path
        if (this.nomWebSocket == null) {
            super.fetch(endpoint, parameters, method, nomResponse, nomErrorResponse);
        } else {
            // The method argument is not passed on; the socket call takes only the endpoint,
            // parameters and callbacks.
            this.nomWebSocket.fetch(endpoint, parameters, nomResponse, nomErrorResponse);
        }
    }

    @Override
    public void fetchWithRetry(
            final int retries,
            final String endpoint,
            final JSONObject parameters,
            final Integer method,
            final NomResponse nomResponse,
            final NomErrorResponse nomErrorResponse
    ) {
        if (this.nomWebSocket == null) {
            super.fetchWithRetry(retries, endpoint, parameters, method, nomResponse, nomErrorResponse);
        } else {
            // Success goes straight to nomResponse; only errors are intercepted to drive the
            // retry.
            this.nomWebSocket.fetch(endpoint, parameters, nomResponse, new NomErrorResponse() {
                @Override
                public void onErrorResponse(NomApiError error) {
                    if (retries > 0) {
                        // Re-enters this override, so the socket is used again; retries 2 allows
                        // up to three attempts, and only the last failure's error reaches the
                        // caller, while a negative count acts like zero.
                        fetchWithRetry(retries - 1, endpoint, parameters, method, nomResponse, nomErrorResponse);
                    } else if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(error);
                    }
                }
            });
        }
    }

    public void fetchMultiple(
            Request[] requests,
            Integer defaultMethod,
            NomMultipleResponse nomResponse,
            NomMultipleErrorResponse nomErrorResponse
    ) {
        if (this.nomWebSocket == null) {
            for (Request request : requests) {
                NomMultipleResponseWrapper wrapper = new NomMultipleResponseWrapper(
                        request,
                        nomResponse,
                        nomErrorResponse
                );
                // Calls NomApi.fetch directly, one request at a time, using each request's own
                // method field; the wrapper gets the request and both batch callbacks and serves
                // as both listeners.
                super.fetch(request.endpoint, request.parameters, request.method, wrapper, wrapper);
            }
        } else {
            // The whole array goes to the socket in a single call.
            this.nomWebSocket.fetchMultiple(requests, nomResponse, nomErrorResponse);
        }
    }
}
