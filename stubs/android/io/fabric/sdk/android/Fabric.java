// Stand-in for the Fabric SDK, which no registry serves: it starts nothing and records nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static class Kit {
    }

    public static void with(Context context, Kit... kits) {
    }
}
