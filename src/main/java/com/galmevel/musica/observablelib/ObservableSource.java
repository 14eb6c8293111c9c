/*
 * Registration contract for ChangeListener callbacks, implemented by DownloadNotifier and
 * StateNotifier.
 */
package com.galmevel.musica.observablelib;

public interface ObservableSource {
    public void addObserver(ChangeListener listener);
    public void clearObservers(ChangeListener listener);
}
