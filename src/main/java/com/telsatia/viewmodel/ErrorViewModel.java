/*
 * Wraps an API error JSON object, classifies it by an ApiErrorCode fixed at construction, and
 * parses the per-field input errors carried by invalid-input failures.
 */
package com.telsatia.viewmodel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorViewModel extends JSONViewModel {

    /**
     * A non-static inner class, so each field error keeps a reference to its enclosing
     * ErrorViewModel.
     */
    public class InputErrorField {
        public final InputErrorCode errorCode;
        public final String name;
        public final Object value;
        final String debugMessage;

        InputErrorField(InputErrorCode errorCode, String name, Object value, String debugMessage) {
            this.errorCode = errorCode;
            this.name = name;
            this.value = value;
            this.debugMessage = debugMessage;
        }
    }

    private final ApiErrorCode errorCode;

    /**
     * All four keys are required; if any is missing or of the wrong type, the JSONException is
     * swallowed and null is returned so the caller skips that entry.
     */
    InputErrorField parseInputErrorField(JSONObject error_field_obj) {
        InputErrorField error_field = null;
        try {
            InputErrorCode errorCode = InputErrorCode.fromApiInputErrorCode(error_field_obj.getInt("error_code"));
            String name = error_field_obj.getString("name");
            Object value = error_field_obj.get("value");
            String debugMessage = error_field_obj.getString("error");

            error_field = new InputErrorField(errorCode, name, value, debugMessage);

        } catch (JSONException e) { /* ignore */ }

        return error_field;
    }

    public ErrorViewModel() {
        super(new JSONObject(), null);
        this.errorCode = ApiErrorCode.UnknownFailure;
    }

    public ErrorViewModel(ApiErrorCode errorCode) {
        super(new JSONObject(), null);
        this.errorCode = errorCode;
    }

    public ErrorViewModel(JSONObject errorObject) {
        super(errorObject, null);
        // A missing "error_code" reads as 0 through optInt before conversion.
        this.errorCode = ApiErrorCode.fromInt(errorObject.optInt("error_code"));
    }

    public boolean isPermissionError() {
        return errorCode == ApiErrorCode.PermissionError;
    }
    public boolean isUpgradeRequired() {
        return errorCode == ApiErrorCode.UpgradeRequired;
    }
    public UpgradeRequiredApiError getUpgradeRequireApiError() {
        return UpgradeRequiredApiError.parse(this.object);
    }

    public boolean isInputError() {
        return errorCode == ApiErrorCode.InvalidInput;
    }
    /**
     * Builds a new map on each call, keyed by field name, so a later entry with a repeated name
     * replaces the earlier one. A missing "error_fields" array returns an empty map; an element
     * that is not an object ends the loop but keeps the fields already parsed.
     */
    public Map<String, InputErrorField> getInputErrorFields() {
        HashMap<String, InputErrorField> error_fields = new HashMap<String, InputErrorField>();

        try {
            JSONArray error_fields_obj = object.getJSONArray("error_fields");
            int n = error_fields_obj.length();
            for (int ndx = 0; ndx < n; ++ndx) {
                JSONObject error_field_obj = error_fields_obj.getJSONObject(ndx);

                InputErrorField error_field = parseInputErrorField(error_field_obj);
                if (error_field != null) {
                    error_fields.put(error_field.name, error_field);
                }
            }
        } catch (JSONException e) { /* ignore */ }

        return error_fields;
    }
}
