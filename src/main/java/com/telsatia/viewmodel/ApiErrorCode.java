/*
 * Names the error categories an API response can report and converts their numeric codes to these
 * values.
 */
package com.telsatia.viewmodel;

public enum ApiErrorCode {
    ConnectError,
    UnknownFailure,
    InvalidInput,
    PermissionError,
    InternalError,
    UpgradeRequired;

    /**
     * Placing default in the middle does not change matching, so -1 and 1 to 4 map to their own
     * values, while, for example, 0 or 7 gives UnknownFailure.
     */
    static ApiErrorCode fromInt(int code) {
        ApiErrorCode errorCode;
        switch (code) {
            case -1:
                errorCode = ConnectError;
                break;
            default:
                errorCode = UnknownFailure;
                break;
            case 1:
                errorCode = InvalidInput;
                break;
            case 2:
                errorCode = PermissionError;
                break;
            case 3:
                errorCode = InternalError;
                break;
            case 4:
                errorCode = UpgradeRequired;
                break;

        }
        return errorCode;
    }
}
