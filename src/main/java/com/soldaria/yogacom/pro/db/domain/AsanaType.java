/*
 * Reads one asana type from a cursor row; CONVERTER hands id and title from Dictionary.Converter
 * to this constructor.
 */
package com.soldaria.yogacom.pro.db.domain;

public class AsanaType extends Dictionary {
    public static final CursorConverter<AsanaType> CONVERTER = new Converter<AsanaType>() {
        @Override
        AsanaType create(int id, String name) {
            return new AsanaType(id, name);
        }
    };

    public AsanaType(int id, String name) {
        super(id, name);
    }
}
