/*
 * Movement command passed to PlayerListener.onCommand: stop, up or down.
 */
package com.galmevel.musica.observablelib;

public enum MoveDirection {
    STOP, UP, DOWN
}
