/*
 * Error handed to callers, holding the parsed JSON response if there is one and the network
 * response of any wrapped Volley error.
 */
package com.telsatia.service;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class NomApiError extends VolleyError {
    final public JSONObject response;
    NomApiError(JSONObject response, VolleyError error) {
        super(((error == null)? null : error.networkResponse));
        this.response = response;
    }
}
