package com.app.slh.Observers;

import java.util.Observable;

/** Holds the last sync progress message and notifies the observers of each new one. */
public class SyncObserver extends Observable {
    private String mValue = "";

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
        setChanged();
        notifyObservers(value);
    }
}
