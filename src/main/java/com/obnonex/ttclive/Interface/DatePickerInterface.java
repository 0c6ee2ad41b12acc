/*
 * Supplies the begin and end date strings, in the form the implementer chooses.
 */
package com.obnonex.ttclive.Interface;

public interface DatePickerInterface {
    String getBeginDate();

    String getEndDate();
}
