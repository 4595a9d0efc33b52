// Stand-in for Fabric and Crashlytics (a crash reporting service, not to be had here).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
