/*
 * Holds an id and title; CONVERTER reads a cursor's current _id and title row into one, leaving
 * the cursor's movement and closing to the caller.
 */
package com.soldaria.yogacom.pro.db.domain;

public class ProgramGoal extends Dictionary {
    public static final CursorConverter<ProgramGoal> CONVERTER = new Converter<ProgramGoal>() {
        @Override
        ProgramGoal create(int id, String name) {
            return new ProgramGoal(id, name);
        }
    };

    public ProgramGoal(int id, String name) {
        super(id, name);
    }
}
