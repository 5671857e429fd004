package com.soldaria.yogacom.pro.db.domain;

import android.database.Cursor;

import com.soldaria.yogacom.pro.db.domain.contact.DictionaryContract;
import com.soldaria.yogacom.pro.utils.CursorUtils;

/**
 * An id and a title: a row of a (_id, title) table, or a list section.
 */
public class Dictionary {
    public int id;
    public String name;

    public Dictionary(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }

    /**
     * Reads _id and title; subclasses only say which type to create.
     */
    abstract static class Converter<T extends Dictionary> implements CursorConverter<T> {
        abstract T create(int id, String name);

        @Override
        public T convert(Cursor c) {
            return create(CursorUtils.getInt(c, DictionaryContract._ID), CursorUtils.getString(c, DictionaryContract.NAME));
        }
    }
}
