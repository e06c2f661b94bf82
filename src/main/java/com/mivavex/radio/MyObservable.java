/*
 * Gives every screen one shared Observable, created on first use; changeMe calls setChanged first
 * because Observable sends nothing otherwise.
 */
package com.mivavex.radio;

import java.util.Observable;

public class MyObservable extends Observable {
    private static MyObservable myObservable;

    public static MyObservable getInstance() {
        if (myObservable == null) {
            myObservable = new MyObservable();
        }

        return myObservable;
    }

    public void changeMe(String action) {
        setChanged();
        notifyObservers(action);
    }
}
