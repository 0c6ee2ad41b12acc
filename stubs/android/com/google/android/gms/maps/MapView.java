// Stand-in for Google Maps (not served with MapView.getMap()): it keeps camera and markers so
// the app's code runs, and renders nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A tap on the map reaches the map's click listener at the camera's target.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.tap();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public GoogleMap getMap() {
        return map;
    }
}
