package com.galmevel.musica.models;

import android.graphics.drawable.Drawable;

/**
 * A row of the navigation drawer: its title and icon.
 */
public class DrawerItem {

    /**
     * Both fields are fixed at construction; there are no setters.
     */
    private String title;
    private Drawable icon;

    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
