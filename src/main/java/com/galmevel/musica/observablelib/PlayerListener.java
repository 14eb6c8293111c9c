/*
 * Player callbacks: onStop, onProgress with an int and two flags, and onCommand taking a
 * MoveDirection.
 */
package com.galmevel.musica.observablelib;

public interface PlayerListener {

    void onStop();
    void onProgress(int pos, boolean buf, boolean play);
    void onCommand(MoveDirection cmd);
}
