package com.app.slh.Fragments;

import android.view.Menu;
import android.view.MenuInflater;

/** A screen of MainActivity; it adds its own items to the activity's options menu. */
public interface INavDrawerFragment {
    void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean darkTheme);
}
