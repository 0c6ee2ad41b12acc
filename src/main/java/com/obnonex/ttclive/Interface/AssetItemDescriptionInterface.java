/*
 * A single no-argument doWork callback that implementers run on request.
 */
package com.obnonex.ttclive.Interface;

public interface AssetItemDescriptionInterface {
    void doWork();
}
