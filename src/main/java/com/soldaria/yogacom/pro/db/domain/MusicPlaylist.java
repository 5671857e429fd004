/*
 * Plain mutable holder of a playlist id and title, filled through setters; unlike the Dictionary
 * types, it has no cursor converter.
 */
package com.soldaria.yogacom.pro.db.domain;

public class MusicPlaylist {
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
