/*
 * Callbacks for setting the state, check mark and clickability of alarm switches.
 */
package com.obnonex.ttclive.Interface;

public interface AlarmInterface {
    void switchAll(boolean state);

    void makeSwitchChecked(boolean state);

    void makeSwitchClickable(boolean state);
}
