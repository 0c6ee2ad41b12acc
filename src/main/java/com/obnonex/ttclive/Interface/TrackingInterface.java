/*
 * A single callback that an implementer uses to begin tracking when asked.
 */
package com.obnonex.ttclive.Interface;

public interface TrackingInterface {
    void startTracking();
}
