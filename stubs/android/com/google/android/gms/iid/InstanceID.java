// Stand-in for Google's instance ID service, which no registry serves: each getToken call
// registers anew and hands out a fresh random token, as after a token refresh.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return scope + ":" + authorizedEntity + ":" + UUID.randomUUID();
    }
}
