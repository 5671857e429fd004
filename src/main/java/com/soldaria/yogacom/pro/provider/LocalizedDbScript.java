package com.soldaria.yogacom.pro.provider;

import android.content.ContentValues;

/**
 * Version 1 of a language's database: the schema and CSV links of CreateTablesMigration, then the
 * rows with texts. Subclasses give only the texts; ids, identifiers and durations are shared here,
 * and the CSV assets link them by id.
 */
abstract class LocalizedDbScript extends CreateTablesMigration {
    /** asana._id 1..6: identifier, Sanskrit name, breathing video (null: not a breathing asana). */
    private static final String[][] ASANAS = {
            {"1", "Tadasana", null},
            {"3", "Vrikshasana", null},
            {"4", "Utkatasana", null},
            {"8", "Paschimottanasana", null},
            {"111.1", "Baddha Konasana", null},
            {"301", "Nadi Shodhana", "301.mp4"}};
    /** program._id and identifier 1..3: duration in seconds. */
    private static final int[] PROGRAM_DURATIONS = {600, 1500, 2400};

    private final String[] positionTypes;
    private final String[] asanaLevels;
    private final String[] programLevels;
    private final String[] programTargets;
    private final String[] asanas;
    private final String[] programs;

    /**
     * Titles are in id order from 1. asanas and programs hold name, information pairs in the order
     * of ASANAS and PROGRAM_DURATIONS.
     */
    LocalizedDbScript(String[] positionTypes, String[] asanaLevels, String[] programLevels,
                      String[] programTargets, String[] asanas, String[] programs) {
        this.positionTypes = positionTypes;
        this.asanaLevels = asanaLevels;
        this.programLevels = programLevels;
        this.programTargets = programTargets;
        this.asanas = asanas;
        this.programs = programs;
    }

    @Override
    public void upgrade() {
        super.upgrade();
        insertTitles("asana_position_type", positionTypes);
        insertTitles("asana_level", asanaLevels);
        insertTitles("program_level", programLevels);
        insertTitles("program_target", programTargets);
        for (int i = 0; i < ASANAS.length; i++) {
            insert("asana", "_id", String.valueOf(i + 1), "identifier", ASANAS[i][0], "sanskrit_name", ASANAS[i][1],
                    "is_breathing", ASANAS[i][2] == null ? "0" : "1", "breathing_video", ASANAS[i][2],
                    "name", asanas[2 * i], "information", asanas[2 * i + 1]);
        }
        for (int i = 0; i < PROGRAM_DURATIONS.length; i++) {
            insert("program", "_id", String.valueOf(i + 1), "identifier", String.valueOf(i + 1),
                    "duration", String.valueOf(PROGRAM_DURATIONS[i]), "favourite", "0",
                    "name", programs[2 * i], "information", programs[2 * i + 1]);
        }
        // Playlist titles are track names, the file names in playlist_track.csv with '_' as ' '
        // and no ".mp3", so they are the same in every language.
        insert("playlist", "_id", "1", "title", "Forest Rain");
        insert("playlist", "_id", "8", "title", "Calm Sea");
    }

    private void insertTitles(String table, String[] titles) {
        for (int i = 0; i < titles.length; i++) {
            insert(table, "_id", String.valueOf(i + 1), "title", titles[i]);
        }
    }

    /**
     * Column, value pairs. Text in INTEGER columns is stored as integer by SQLite's affinity.
     */
    private void insert(String table, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        database.insertOrThrow(table, null, values);
    }
}
