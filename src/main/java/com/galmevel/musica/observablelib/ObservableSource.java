package com.galmevel.musica.observablelib;

public interface ObservableSource {
    public void addObserver(ChangeListener cl);
    /**
     * The implementations shown ignore the argument and remove all observers.
     */
    public void clearObservers(ChangeListener cl);
}
