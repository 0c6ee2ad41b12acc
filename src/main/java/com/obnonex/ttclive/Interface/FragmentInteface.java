package com.obnonex.ttclive.Interface;

/*
* An Interface Class that used for saved some methods, when fragments go to be clossed;
* */
public interface FragmentInteface {
    boolean changePassword();

    void doWork();
}
