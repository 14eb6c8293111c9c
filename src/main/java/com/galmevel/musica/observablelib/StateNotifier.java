/*
 * Holds up to three change listeners and a one-shot loading flag. setLoading stores the flag and
 * notifies at once. notifyAllObservers hands the flag to each DashboardFragment listener through
 * onLoadingChanged, resetting it to false after each such call, and sends onUpdate to every other
 * listener.
 */
package com.galmevel.musica.observablelib;

import com.galmevel.musica.fragments2.DashboardFragment;

import java.util.ArrayList;
import java.util.List;

public class StateNotifier implements ObservableSource {

    private boolean loading = false;
    private List<ChangeListener> observers = new ArrayList<ChangeListener>();

    /*
     * Keeps at most three observers, replacing the third one when full
     */
    @Override
    public void addObserver(ChangeListener listener) {


        try{

            // Once three observers are held, the newest one at index 2 is replaced, so the first
            // two stay until cleared; for example, adding D to [A, B, C] gives [A, B, D].
            if(observers.size() == 3) {
                observers.remove(2);
                observers.add(listener);
            }else{
                observers.add(listener);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void clearObservers(ChangeListener listener) {

        observers.clear();
    }


    /**
     * Notify all the observers of state changes
     */
    public void notifyAllObservers() {

        for (ChangeListener cl : observers) {

            if(cl.getClass() == DashboardFragment.class){
                cl.onLoadingChanged(this.loading);
                // The flag is reset after delivery, so a second dashboard listener in the same
                // pass, or the next notify, sees false.
                this.loading = false;
            }else{
                cl.onUpdate();
            }
        }
    }

    public void notifyObservers() {

        notifyAllObservers();

    }

    public void setLoading(boolean loading) {

        this.loading = loading;
        notifyAllObservers();

    }

}
