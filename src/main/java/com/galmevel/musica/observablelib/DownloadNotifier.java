/*
 * Keeps at most one listener per concrete class and routes update calls by class. Player changes
 * go only to a LikeSongsFragment listener, and download changes only to an AllSongsFragment
 * listener. Adding a listener builds a fresh copy-on-write list and swaps it in, so a loop already
 * running over the old list is not disturbed.
 */
package com.galmevel.musica.observablelib;

import com.galmevel.musica.fragments.AllSongsFragment;
import com.galmevel.musica.fragments.LikeSongsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadNotifier implements ObservableSource {

    private List<ChangeListener> observers = new ArrayList<ChangeListener>();

    /*
     * Replaces any observer of the same class with the given one
     */
    @Override
    public void addObserver(ChangeListener listener) {


        try{

            List<ChangeListener> updated = new CopyOnWriteArrayList<ChangeListener>();
            updated.addAll(this.observers);

                // Removing from a CopyOnWriteArrayList while iterating it is allowed, because the
                // loop keeps walking its own snapshot.
                for (ChangeListener existing : updated) {

                    if(existing.getClass() == listener.getClass()){
                        updated.remove(existing);
                    }

                }

            updated.add(listener);
            observers = updated;

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void clearObservers(ChangeListener listener) {

        // Drops every observer, whichever listener is passed.
        observers.clear();
    }

    /*
     *
     * notify the player notifier
     */
    public void notifyPlayerObservers(){

        for (ChangeListener cl : observers) {

            if(cl.getClass() == LikeSongsFragment.class)
                cl.onUpdate();
        }
    }


    /*
     *
     * notify the download notifier
     */
    public void notifyDownloadChanged(){

        for (ChangeListener cl : observers) {

            if(cl.getClass() == AllSongsFragment.class)
                cl.onUpdate();
        }
    }


}
