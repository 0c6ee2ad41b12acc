// Stand-in for Google Maps (not served with MapView.getMap()): it keeps camera and markers so
// the app's code runs, and renders nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
