/*
 * Creates the fourteen tables of the first schema version. It then seeds seven of them from CSV
 * files in the app assets: pose, playlist_track and the five link tables. Every CREATE runs before
 * any import, because each INSERT needs its table to exist. The other seven tables, asana and
 * program among them, are created empty here. Downgrade drops the same fourteen tables one by one.
 */
package com.soldaria.yogacom.pro.provider;

import com.soldaria.yogacom.pro.provider.migration.Migration;

public class CreateTablesMigration extends Migration {

    @Override
    public void upgrade() {
        // Create tables
        execSql("CREATE TABLE asana(_id INTEGER PRIMARY KEY, " +
                        "breath_count INTEGER," +
                        "duration INTEGER, " +
                        "is_breathing INTEGER, " +
                        "is_own INTEGER, " +
                        "breathing_video TEXT," +
                        "full_screen_photo TEXT, " +
                        "identifier TEXT, " +
                        "information TEXT, " +
                        "name TEXT, " +
                        "photo TEXT," +
                        "sanskrit_name TEXT, " +
                        "thumb TEXT, " +
                        "video TEXT, " +
                        "voice TEXT)"
        );
        execSql("CREATE TABLE asana_level(_id INTEGER PRIMARY KEY, title TEXT)");
        execSql("CREATE TABLE asana_position_type(_id INTEGER PRIMARY KEY, title TEXT)");
        // Link tables carry no _id; the composite primary key lets each asana and level pair
        // appear only once, and the other *_ref_* tables below follow the same rule.
        execSql("CREATE TABLE asana_ref_asana_level(asana_id INTEGER, asana_level_id INTEGER, PRIMARY KEY (asana_id, asana_level_id))");
        execSql("CREATE TABLE asana_ref_asana_position_type(asana_id INTEGER, asana_position_type_id INTEGER, PRIMARY KEY (asana_id, asana_position_type_id))");

        execSql("CREATE TABLE program(_id INTEGER PRIMARY KEY, duration INTEGER, identifier INTEGER, image TEXT, name TEXT, information TEXT, favourite INTEGER)");
        execSql("CREATE TABLE program_level(_id INTEGER PRIMARY KEY, title TEXT)");
        execSql("CREATE TABLE program_target(_id INTEGER PRIMARY KEY, title TEXT)");

        // asana_identifier is TEXT, the same type as asana.identifier.
        execSql("CREATE TABLE pose(_id INTEGER PRIMARY KEY, breath_count INTEGER, duration INTEGER, voice TEXT, asana_identifier TEXT)");

        execSql("CREATE TABLE playlist(_id INTEGER PRIMARY KEY, title TEXT)");
        execSql("CREATE TABLE playlist_track(_id INTEGER PRIMARY KEY, playlist_id INTEGER, filename TEXT)");

        execSql("CREATE TABLE pose_ref_program(pose_id INTEGER, program_id INTEGER, PRIMARY KEY (pose_id, program_id))");
        execSql("CREATE TABLE program_ref_program_level(program_id INTEGER, program_level_id INTEGER, PRIMARY KEY (program_id, program_level_id))");
        execSql("CREATE TABLE program_ref_program_target(program_id INTEGER, program_target_id INTEGER, PRIMARY KEY (program_id, program_target_id))");

        // Read data

        executeCsvAsset("db/asana_ref_asana_level.csv", "INSERT INTO asana_ref_asana_level VALUES(%s,%s);");
        executeCsvAsset("db/asana_ref_asana_position_type.csv", "INSERT INTO asana_ref_asana_position_type VALUES(%s,%s);");
        // Every placeholder is quoted, so each CSV field arrives as a string literal, and SQLite's
        // column affinity stores numeric text as integers in the INTEGER columns. A row with fewer
        // than five fields fails inside String.format and ends this file's import.
        executeCsvAsset("db/pose.csv", "INSERT INTO pose VALUES('%s','%s','%s','%s','%s');");
        // Only the first placeholder, the _id, is unquoted, so that field must be a bare number in
        // the CSV; playlist_id and filename are quoted.
        executeCsvAsset("db/playlist_track.csv", "INSERT INTO playlist_track VALUES(%s,'%s','%s');");
        executeCsvAsset("db/pose_ref_program.csv", "INSERT INTO pose_ref_program VALUES(%s,%s);");
        executeCsvAsset("db/program_ref_program_level.csv", "INSERT INTO program_ref_program_level VALUES(%s,%s);");
        executeCsvAsset("db/program_ref_program_target.csv", "INSERT INTO program_ref_program_target VALUES(%s,%s);");
    }

    @Override
    public void downgrade() {
        // No DROP uses IF EXISTS, so if a table is missing, execSQL throws and the drops after it
        // do not run.
        execSql("DROP TABLE asana;");
        execSql("DROP TABLE asana_level;");
        execSql("DROP TABLE asana_position_type;");
        execSql("DROP TABLE asana_ref_asana_level;");
        execSql("DROP TABLE asana_ref_asana_position_type;");
        execSql("DROP TABLE program;");
        execSql("DROP TABLE program_level;");
        execSql("DROP TABLE program_target;");
        execSql("DROP TABLE pose;");
        execSql("DROP TABLE playlist;");
        execSql("DROP TABLE playlist_track;");
        execSql("DROP TABLE pose_ref_program;");
        execSql("DROP TABLE program_ref_program_level;");
        execSql("DROP TABLE program_ref_program_target;");
    }
}
