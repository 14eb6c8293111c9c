/*
 * Receives the decoded reply text, or an empty string on failure.
 */
package com.galmevel.musica.manager;

public interface ResponseCallback {
    void onResult(String result);
}
