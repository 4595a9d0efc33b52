// Stand-in for Fabric and Crashlytics (a crash reporting service, not to be had here).
package io.fabric.sdk.android;

public abstract class Kit {
}
