// Stand-in for the Crashlytics crash reporter, which no registry serves: it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
