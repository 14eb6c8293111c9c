/*
 * Empty marker interface with no members, so it declares nothing to implement.
 */
package com.galmevel.musica.observablelib;

public interface Marker {
}
