// Stand-in for Google Play Services Places (not to be had here).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
