package com.obnonex.ttclive.Interface;

/*
* This interface used to organized PlayBack activity methods;
*
* */
public interface PlayBackInterface {
    void getHistoryGPSInfo(String begin, String end);
}
