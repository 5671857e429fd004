/*
 * Reads one asana level from a cursor row; CONVERTER only supplies the constructor, and
 * Dictionary.Converter reads the _id and title columns.
 */
package com.soldaria.yogacom.pro.db.domain;

public class AsanaLevel extends Dictionary {
    public static final CursorConverter<AsanaLevel> CONVERTER = new Converter<AsanaLevel>() {
        @Override
        AsanaLevel create(int id, String name) {
            return new AsanaLevel(id, name);
        }
    };

    public AsanaLevel(int id, String name) {
        super(id, name);
    }
}
