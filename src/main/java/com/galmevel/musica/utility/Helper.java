/*
 * Static report hook that takes a method name and a value; its body is empty.
 */
package com.galmevel.musica.utility;

public class Helper {

    public static void report(String method, String value)
    {
    }
}
