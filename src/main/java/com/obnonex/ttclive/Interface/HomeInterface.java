package com.obnonex.ttclive.Interface;

import com.obnonex.ttclive.Adapters.AssetAdapter;

/**
 * interface used to organize some shared methods of fragments;
 */
public interface HomeInterface {
    AssetAdapter getAdapter();

    void refreshList();

}
