/*
 * Gives the app one shared entry point to the asana database: programs with their goal and level,
 * poses and asanas grouped by type, level or first letter, playlists and tracks. Reads other than
 * the playlist ones go through queryList, which runs raw SQL and turns each row into a domain
 * object with a CursorConverter before closing the cursor. Writes update the program or pose table
 * and then notify the matching contract URIs so that observers can reload. The open helper is
 * chosen from a language string resource and replaced on each locale-change broadcast.
 */
package com.soldaria.yogacom.pro.provider;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.soldaria.yogacom.pro.utils.Logger;
import com.soldaria.yogacom.pro.utils.Preconditions;
import com.soldaria.yogacom.pro.db.domain.AsanaLevel;
import com.soldaria.yogacom.pro.db.domain.AsanaType;
import com.soldaria.yogacom.pro.db.domain.CursorConverter;
import com.soldaria.yogacom.pro.db.domain.MusicPlaylist;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.db.domain.ProgramGoal;
import com.soldaria.yogacom.pro.db.domain.Track;
import com.soldaria.yogacom.pro.db.domain.contact.AsanaContract;
import com.soldaria.yogacom.pro.db.domain.contact.PoseContract;
import com.soldaria.yogacom.pro.db.domain.contact.ProgramContract;
import com.yoga.pro.google.paid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DbProviderHelper {

    /**
     * Pads the pose columns with PoseContract.DUMMY_PROJECTION so that Pose.CONVERTER reads these
     * asana rows just as it reads poseQuery rows. Callers append a WHERE and/or an ORDER BY
     * clause.
     */
    private static final String asanaQuery = "SELECT asana._id, " + AsanaContract.PROJECTION + ", " + PoseContract.DUMMY_PROJECTION + " FROM asana";

    /**
     * The inner join leaves out any pose whose asana_identifier has no matching asana row. Callers
     * append further joins or a WHERE clause after this text.
     */
    private static final String poseQuery = "SELECT pose._id, " + AsanaContract.PROJECTION + ", " + PoseContract.PROJECTION + " FROM asana INNER JOIN pose ON (pose.asana_identifier=asana.identifier)";

    /**
     * Set once by getInstance and never cleared here, so the helper and its locale receiver last
     * as long as the class stays loaded.
     */
    private static DbProviderHelper instance = null;

    private final Context appContext;
    /**
     * Replaced by reloadDatabase during construction and on each locale-change broadcast. Every
     * query reads it again through getWritableDatabase.
     */
    private SQLiteOpenHelper dbHelper;

    /**
     * Synchronized so that concurrent first calls create a single instance. The context is used
     * only on the first call, and later calls ignore it.
     */
    public static synchronized DbProviderHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbProviderHelper(context);
        }
        return instance;
    }

    /**
     * Takes the database as a parameter and sends no change notification, unlike setPurchased.
     * With ids {3, 7} the WHERE clause becomes "identifier IN (3,7)". An empty array gives
     * "identifier IN ()".
     */
    public static void updatePurchased(SQLiteDatabase db, boolean isPurchased, int[] programsIds) {
        ContentValues values = new ContentValues();
        values.put(ProgramContract.Columns.IS_PURCHASED, isPurchased ? 1 : 0);
        db.update(ProgramContract.TABLE, values, ProgramContract.Columns.RESOURCE_ID + " IN (" + joinIds(programsIds) + ")", null);
    }

    /**
     * Turns query arguments into the String[] that rawQuery binds. A null element becomes the text
     * "null", not SQL NULL.
     */
    private static String[] toStringArray(Object... objects) {
        String[] result = new String[objects.length];
        for (int idx = 0; idx < objects.length; ++idx) {
            result[idx] = String.valueOf(objects[idx]);
        }
        return result;
    }

    /**
     * A comma goes before every id except the first, since each id appends at least one character.
     * For example, {3, 7, 12} gives "3,7,12", and an empty array gives an empty string.
     */
    private static String joinIds(int[] ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(String.valueOf(id));
        }
        return sb.toString();
    }

    /**
     * Reads every row left in the cursor, then closes it. A null cursor yields an empty list.
     */
    private static <T> List<T> readAll(Cursor c, CursorConverter<T> converter) {
        List<T> list = new ArrayList<T>();
        if (c != null) {
            while (c.moveToNext()) {
                list.add(converter.convert(c));
            }
            c.close();
        }
        return list;
    }

    /**
     * Keeps only the application context, so the singleton holds no activity. The receiver is
     * registered on that context before the first load.
     */
    private DbProviderHelper(Context context) {
        this.appContext = Preconditions.checkNotNull(context).getApplicationContext();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        appContext.registerReceiver(new BroadcastReceiver() {

            public void onReceive(final Context context, final Intent intent) {
                if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                    // Closes the old helper before replacing it, so its open database is released.
                    // The null check covers a broadcast that arrives before the first load.
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                    reloadDatabase(context);
                }
            }
        }, filter);

        reloadDatabase(appContext);
    }

    /*
     * Reloads the underlying helper class to reflect the appropriate asana
     * database.
     */
    private void reloadDatabase(Context ctx) {

        // The language code comes from a string resource, so the resources of the active locale
        // decide which file is used, and a code not listed in AsanaDatabaseHelper throws. A null
        // context leaves dbHelper unchanged. The file is not opened here: SQLiteOpenHelper opens
        // it, running create, upgrade or downgrade, on the first getWritableDatabase call.
        if (ctx != null) {
            String language = ctx.getResources().getString(
                    R.string.asanas_db_lang);

            dbHelper = new AsanaDatabaseHelper(ctx, language);
        }
    }

    /**
     * Runs one query per goal, and the LinkedHashMap keeps goals in the _id order of
     * getProgramGoals. A goal with no programs still gets an entry with an empty list.
     */
    public Map<ProgramGoal, List<Program>> getProgramsByGoal() {
        List<ProgramGoal> goals = getProgramGoals();
        Map<ProgramGoal, List<Program>> result = new LinkedHashMap<ProgramGoal, List<Program>>();
        for (ProgramGoal goal : goals) {
            // The inner joins drop programs that have no target or level link. A program linked to
            // two targets or two levels comes back once per combination, because each JOIN
            // multiplies rows.
            List<Program> programs = queryList(
                    Program.CONVERTER,
                    "SELECT program.*, program_ref_program_target.program_target_id, program_target.title as program_target_title, program_ref_program_level.program_level_id, program_level.title as program_level_title "
                            + "FROM program "
                            + "JOIN program_ref_program_target ON (program_ref_program_target.program_id=program._id) "
                            + "JOIN program_target as program_target ON (program_ref_program_target.program_target_id=program_target._id) "
                            + "JOIN program_ref_program_level ON (program_ref_program_level.program_id=program._id) "
                            + "JOIN program_level as program_level ON (program_ref_program_level.program_level_id=program_level._id) "
                            + "WHERE program_target._id = ? "
                            + "ORDER BY program.name",
                    toStringArray(goal.id)
            );
            result.put(goal, programs);
        }
        return result;
    }

    /**
     * download_processing is compared with 1 or 0. The query has no ORDER BY, so the order is
     * whatever SQLite returns.
     */
    public List<Program> getProgramsByProcessing(boolean isProcessing) {
        return queryList(
                Program.CONVERTER,
                "SELECT program.*, program_ref_program_target.program_target_id, program_target.title as program_target_title, program_ref_program_level.program_level_id, program_level.title as program_level_title "
                        + "FROM program "
                        + "JOIN program_ref_program_target ON (program_ref_program_target.program_id=program._id) "
                        + "JOIN program_target as program_target ON (program_ref_program_target.program_target_id=program_target._id) "
                        + "JOIN program_ref_program_level ON (program_ref_program_level.program_id=program._id) "
                        + "JOIN program_level as program_level ON (program_ref_program_level.program_level_id=program_level._id) "
                        + "WHERE program.download_processing=?",
                toStringArray(isProcessing ? 1 : 0)
        );
    }

    /**
     * level is matched against the program_level_id link column, so it must be a program_level
     * _id, not a position in some list.
     */
    public List<Program> getProgramsByLevel(int level) {
        return queryList(
                Program.CONVERTER,
                "SELECT program.*, program_ref_program_target.program_target_id, program_target.title as program_target_title, program_ref_program_level.program_level_id, program_level.title as program_level_title "
                        + "FROM program "
                        + "JOIN program_ref_program_target ON (program_ref_program_target.program_id=program._id) "
                        + "JOIN program_target as program_target ON (program_ref_program_target.program_target_id=program_target._id) "
                        + "JOIN program_ref_program_level ON (program_ref_program_level.program_id=program._id) "
                        + "JOIN program_level as program_level ON (program_ref_program_level.program_level_id=program_level._id) "
                        + "WHERE program_ref_program_level.program_level_id=? "
                        + "ORDER BY program.name",
                toStringArray(level)
        );
    }

    public List<Program> getFavoritePrograms() {
        return queryList(
                Program.CONVERTER,
                "SELECT program.*, program_ref_program_target.program_target_id, program_target.title as program_target_title, program_ref_program_level.program_level_id, program_level.title as program_level_title "
                        + "FROM program "
                        + "JOIN program_ref_program_target ON (program_ref_program_target.program_id=program._id) "
                        + "JOIN program_target as program_target ON (program_ref_program_target.program_target_id=program_target._id) "
                        + "JOIN program_ref_program_level ON (program_ref_program_level.program_id=program._id) "
                        + "JOIN program_level as program_level ON (program_ref_program_level.program_level_id=program_level._id) "
                        + "WHERE program.favourite=1 "
                        + "ORDER BY program.name"
        );
    }

    /**
     * Unlike the other program lists, this one is sorted by duration instead of by name.
     */
    public List<Program> getAllPrograms() {
        return queryList(
                Program.CONVERTER,
                "SELECT program.*, program_ref_program_target.program_target_id, program_target.title as program_target_title, program_ref_program_level.program_level_id, program_level.title as program_level_title "
                        + "FROM program "
                        + "JOIN program_ref_program_target ON (program_ref_program_target.program_id=program._id) "
                        + "JOIN program_target as program_target ON (program_ref_program_target.program_target_id=program_target._id) "
                        + "JOIN program_ref_program_level ON (program_ref_program_level.program_id=program._id) "
                        + "JOIN program_level as program_level ON (program_ref_program_level.program_level_id=program_level._id) "
                        + "ORDER BY program.duration"
        );
    }

    /**
     * Throws IllegalArgumentException through checkProgramExists when no row matches. If the joins
     * produce several rows for the program, the first one is returned.
     */
    public Program getProgram(int id) {
        List<Program> programs = queryList(
                Program.CONVERTER,
                "SELECT program.*, program_ref_program_target.program_target_id, program_target.title as program_target_title, program_ref_program_level.program_level_id, program_level.title as program_level_title "
                        + "FROM program "
                        + "JOIN program_ref_program_target ON (program_ref_program_target.program_id=program._id) "
                        + "JOIN program_target as program_target ON (program_ref_program_target.program_target_id=program_target._id) "
                        + "JOIN program_ref_program_level ON (program_ref_program_level.program_id=program._id) "
                        + "JOIN program_level as program_level ON (program_ref_program_level.program_level_id=program_level._id) "
                        + "WHERE program._id=?",
                toStringArray(id)
        );
        checkProgramExists(id, programs);
        return programs.get(0);
    }

    /**
     * Rows are matched by the identifier column, not _id. Observers are notified even when no row
     * changed.
     */
    public void setPurchased(boolean isPurchased, int[] programsIds) {
        updatePurchased(dbHelper.getWritableDatabase(), isPurchased, programsIds);

        // Now, notify each observer that the data is changed.
        notifyChange(ProgramContract.CONTENT_URI);
    }

    /**
     * The null WHERE clause makes this update touch every program row.
     */
    public void setAllPurchased(boolean isPurchased) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ProgramContract.Columns.IS_PURCHASED, isPurchased ? 1 : 0);
        db.update(ProgramContract.TABLE, values, null, null);

        // Now, notify each observer that the data is changed.
        notifyChange(ProgramContract.CONTENT_URI);
    }

    /**
     * The values come from newItem.toContentValues(oldItem), and the row is matched by newItem.id.
     * When the values are empty, neither the write nor the notification happens.
     */
    public void updateProgram(Program oldItem, Program newItem) {
        Logger.debug("DbProviderHelper", newItem.toString());
        ContentValues values = newItem.toContentValues(oldItem);
        if (values.size() > 0) {
            Logger.debug("DbProviderHelper", values.toString());

            int n = dbHelper.getWritableDatabase().update(
                    ProgramContract.TABLE,
                    values,
                    ProgramContract.Columns._ID + "=?",
                    new String[]{String.valueOf(newItem.id)}
            );

            // Now, notify each observer that the data is
            // changed.
            if (n > 0) {
                // Notifying only when a row changed spares observers a reload after an update that
                // matched no id.
                notifyChange(ProgramContract.CONTENT_URI);
            }
        }
    }

    public void updatePose(Pose oldItem, Pose newItem) {
        // Shorthand that notifies observers.
        updatePose(oldItem, newItem, true);
    }

    /**
     * On a change, both the pose and program URIs are notified, so observers of either one hear of
     * it. Passing false suppresses both notifications.
     */
    public void updatePose(Pose oldItem, Pose newItem, boolean notifyObservers) {
        ContentValues values = newItem.toContentValues(oldItem);
        if (values.size() > 0) {
            int n = dbHelper.getWritableDatabase().update(
                    "pose",
                    values,
                    "_id=?",
                    new String[]{String.valueOf(newItem.id)}
            );

            // Now, notify each observer that the data is
            // changed.
            if (notifyObservers && n > 0) {
                notifyChange(PoseContract.CONTENT_URI);
                notifyChange(ProgramContract.CONTENT_URI);
            }
        }
    }

    public List<ProgramGoal> getProgramGoals() {
        return queryList(ProgramGoal.CONVERTER, "SELECT * FROM program_target ORDER BY program_target._id");
    }

    public List<Pose> getPosesByProgram(int programId) {
        // The extra join keeps only poses linked to the program, ordered by pose._id.
        String sql = poseQuery + " INNER JOIN pose_ref_program ON (pose._id = pose_ref_program.pose_id) WHERE pose_ref_program.program_id = ? ORDER BY pose._id";
        return queryList(Pose.CONVERTER, sql, toStringArray(programId));
    }

    public List<Pose> getPosesByAsana(String asanaId) {
        // asanaId is compared with the text column pose.asana_identifier, not with asana._id.
        return queryList(Pose.CONVERTER, poseQuery + " WHERE pose.asana_identifier = ?", toStringArray(asanaId));
    }

    public Pose getPose(int poseId) {
        List<Pose> poses = queryList(Pose.CONVERTER, poseQuery + " WHERE pose._id = ?", toStringArray(poseId));
        // Returns null when no pose matches, unlike getProgram, which throws.
        return poses.isEmpty() ? null : poses.get(0);
    }

    /**
     * Collects resource ids into a HashSet, so poses that share a resource id count once and the
     * pose order is lost.
     */
    public Set<String> getPoseResourceIds(int programId) {
        Set<String> result = new HashSet<String>();
        List<Pose> poses = getPosesByProgram(programId);
        for (Pose pose : poses) {
            result.add(pose.resourceId);
        }
        return result;
    }

    /**
     * Takes the types sorted by title and runs one asana query per type, then drops types whose
     * poses were all filtered out. If two types are equal under AsanaType.equals, their poses
     * merge into one list, and contains stops a pose equal under Pose.equals from being added
     * twice.
     */
    public Map<AsanaType, List<Pose>> groupPosesByType(String filter) {
        Map<AsanaType, List<Pose>> poseGroups = new LinkedHashMap<AsanaType, List<Pose>>();

        List<AsanaType> types = getAsanaTypes();

        Logger.debug("DbProviderHelper", Arrays.toString(types.toArray(new AsanaType[types.size()])));

        for (AsanaType type : types) {
            List<Pose> poses = getPosesByType(type.id);
            filterPoses(poses, filter);
            if (!poses.isEmpty()) {
                if (!poseGroups.containsKey(type)) {
                    poseGroups.put(type, new ArrayList<Pose>());
                }
                List<Pose> poseGroup = poseGroups.get(type);
                for (Pose pose : poses) {
                    if (!poseGroup.contains(pose)) {
                        poseGroup.add(pose);
                    }
                }
            }
        }

        return poseGroups;
    }

    /**
     * Works like groupPosesByType but over asana levels in table order, since getAsanaLevels has
     * no ORDER BY.
     */
    public Map<AsanaLevel, List<Pose>> groupPosesByLevel(String filter) {
        Map<AsanaLevel, List<Pose>> poseGroups = new LinkedHashMap<AsanaLevel, List<Pose>>();

        List<AsanaLevel> levels = getAsanaLevels();
        for (AsanaLevel level : levels) {
            List<Pose> poses = getPosesByLevel(level.id);
            filterPoses(poses, filter);
            if (!poses.isEmpty()) {
                if (!poseGroups.containsKey(level)) {
                    poseGroups.put(level, new ArrayList<Pose>());
                }
                List<Pose> poseGroup = poseGroups.get(level);
                for (Pose pose : poses) {
                    if (!poseGroup.contains(pose)) {
                        poseGroup.add(pose);
                    }
                }
            }
        }

        return poseGroups;
    }

    /**
     * Groups all asanas by the upper-cased first letter of the Sanskrit name, so "adho" and
     * "Ardha" both land under 'A'. Keys are added in the order that their letters first appear in
     * the sanskrit_name sort. Poses with a null or empty Sanskrit name are skipped.
     */
    public Map<Character, List<Pose>> groupPosesByLetter(String filter) {
        Map<Character, List<Pose>> poseGroups = new LinkedHashMap<Character, List<Pose>>();

        List<Pose> allPoses = getAllPoses();
        filterPoses(allPoses, filter);
        if (!allPoses.isEmpty()) {
            for (Pose pose : allPoses) {
                if (TextUtils.isEmpty(pose.sanskritName)) {
                    continue;
                }
                char letter = Character.toUpperCase(pose.sanskritName.charAt(0));
                if (!poseGroups.containsKey(letter)) {
                    poseGroups.put(letter, new ArrayList<Pose>());
                }
                poseGroups.get(letter).add(pose);
            }
        }

        return poseGroups;
    }

    public List<AsanaType> getAsanaTypes() {
        return queryList(AsanaType.CONVERTER, "SELECT * FROM asana_position_type ORDER BY title");
    }

    public List<AsanaLevel> getAsanaLevels() {
        return queryList(AsanaLevel.CONVERTER, "SELECT * FROM asana_level");
    }

    /**
     * Columns are read by position, with 0 as _id and 1 as title as in the SELECT list, so
     * reordering the SELECT means changing these getters too. A null database gives an empty list.
     */
    public List<MusicPlaylist> getPlaylists() {
        List<MusicPlaylist> playlists = new ArrayList<MusicPlaylist>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT playlist._id, playlist.title FROM playlist", null);
            while (cursor.moveToNext()) {
                MusicPlaylist playlist = new MusicPlaylist();
                playlist.setId(cursor.getInt(0));
                playlist.setTitle(cursor.getString(1));
                playlists.add(playlist);
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * Returns the first matching track in whatever order SQLite gives, since there is no ORDER BY.
     * Returns null when the playlist has no track.
     */
    public Track getPlaylistTrack(int playlistId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Track track = null;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT playlist_track.filename FROM playlist_track WHERE playlist_track.playlist_id=?", new String[]{String.valueOf(playlistId)});
            if (cursor.moveToNext()) {
                track = new Track();
                track.setFileName(cursor.getString(0));
            }
            cursor.close();
        }
        return track;
    }

    /**
     * Removes non-matching poses through the iterator, so the caller's own list shrinks. A pose
     * matches when either its Sanskrit or its ordinary name contains the filter
     * case-insensitively, both sides lowered with the device locale; for example, "dog" keeps
     * "Downward Dog". A null or empty filter keeps every pose.
     */
    private void filterPoses(Iterable<Pose> poses, String filter) {
        if (!TextUtils.isEmpty(filter)) {
            filter = filter.toLowerCase(Locale.getDefault());
            for (Iterator<Pose> iter = poses.iterator(); iter.hasNext(); ) {
                Pose pose = iter.next();
                if (!pose.sanskritName.toLowerCase(Locale.getDefault()).contains(filter) &&
                        !pose.name.toLowerCase(Locale.getDefault()).contains(filter)) {
                    iter.remove();
                }
            }
        }
    }

    private List<Pose> getPosesByType(int typeId) {
        // Selects asanas, not poses, whose _id is linked to the type. Each row becomes a Pose
        // through asanaQuery's padded columns, sorted by Sanskrit name.
        String sql = asanaQuery + " WHERE asana._id IN "
                + "(SELECT DISTINCT asana_id FROM asana_ref_asana_position_type WHERE asana_position_type_id = ?) ORDER BY asana.sanskrit_name";
        return queryList(Pose.CONVERTER, sql, toStringArray(typeId));
    }

    private List<Pose> getPosesByLevel(int levelId) {

        String sql = asanaQuery + " WHERE asana._id IN "
                + "(SELECT DISTINCT asana_id from asana_ref_asana_level WHERE asana_level_id = ?) ORDER BY asana.sanskrit_name";
        return queryList(Pose.CONVERTER, sql, toStringArray(levelId));
    }

    private List<Pose> getAllPoses() {
        return queryList(Pose.CONVERTER, asanaQuery + " ORDER BY asana.sanskrit_name");
    }

    public Pose getPoseByIdentifier(String identifier) {
        // Matches asana.identifier and returns null when nothing matches.
        List<Pose> poses = queryList(Pose.CONVERTER, asanaQuery + " WHERE asana.identifier = ?", toStringArray(identifier));
        return poses.isEmpty() ? null : poses.get(0);
    }

    private void checkProgramExists(int programId, List<Program> programs) {
        if (programs.isEmpty()) {
            throw new IllegalArgumentException("There is no program in database with id " + programId);
        }
    }

    /**
     * Uses the writable database even for reads, so the first query may open the file and run a
     * schema migration. A null database throws IllegalStateException carrying the SQL and its
     * arguments.
     */
    private Cursor runQuery(String sql, String... args) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            String message = String.format("Error executing sql '%s' with args '%s': database is null!", sql, Arrays.toString(args));
            throw new IllegalStateException(message);
        }
        return db.rawQuery(sql, args);
    }

    private <T> List<T> queryList(CursorConverter<T> converter, String sql, String... args) {
        return readAll(runQuery(sql, args), converter);
    }

    private void notifyChange(Uri uri) {
        // A null observer means no observer is skipped when the change is delivered.
        appContext.getContentResolver().notifyChange(uri, null);
    }

}
