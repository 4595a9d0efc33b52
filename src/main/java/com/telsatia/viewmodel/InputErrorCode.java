/*
 * Converts a string name or a numeric API code into an input error value, falling back to
 * UnknownError when the input cannot be matched.
 */
package com.telsatia.viewmodel;

public enum InputErrorCode {
  None,
  UnknownError,
  MissingRequired,
  InvalidFormat,
  ValidationError,
  TooShort,
  Unavailable,
  Mismatch,
  Wrong,
  ;

  static InputErrorCode fromString(String code) {
    // use builtin operator to parse a string
    InputErrorCode inputErrorCode;
    try {
      // valueOf is case sensitive and throws on a null or unmatched name, so such input becomes
      // UnknownError.
      inputErrorCode = InputErrorCode.valueOf(code);
    } catch (Exception e) {
      inputErrorCode = InputErrorCode.UnknownError;
    }
    return inputErrorCode;
  }

  static InputErrorCode fromApiInputErrorCode(int errCode) {
    // map numeric API error codes to enum values
    InputErrorCode inputErrorCode;
    // Only codes 1 to 3 map to specific values; 0, negatives and anything above 3 give
    // UnknownError.
    switch (errCode) {
      case 0:
        inputErrorCode = InputErrorCode.UnknownError;
        break;
      case 1:
        inputErrorCode = InputErrorCode.MissingRequired;
        break;
      case 2:
        inputErrorCode = InputErrorCode.InvalidFormat;
        break;
      case 3:
        inputErrorCode = InputErrorCode.ValidationError;
        break;
      default:
        inputErrorCode = InputErrorCode.UnknownError;
        break;
    }
    return inputErrorCode;
  }

}
