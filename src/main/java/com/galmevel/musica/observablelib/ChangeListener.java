/*
 * Callback for notifiers: onUpdate for plain refreshes, onLoadingChanged for loading-state
 * changes.
 */
package com.galmevel.musica.observablelib;

public interface ChangeListener {

    void onUpdate();
    void onLoadingChanged(boolean loading);
}
