/*
 * Holds one program row with its goal and level titles, and moves it between a cursor, a Parcel,
 * an update diff and value-based equality, as Pose does. CONVERTER reads the current row. The
 * Parcel constructor and writeToParcel share one field order. Builder makes copies with changed
 * favorite or download flags, and toContentValues diffs such a copy against the original to
 * produce only the changed flag columns.
 */
package com.soldaria.yogacom.pro.db.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soldaria.yogacom.pro.db.domain.contact.ProgramContract.Columns;

import java.util.Arrays;

import static com.soldaria.yogacom.pro.utils.CursorUtils.getBoolean;
import static com.soldaria.yogacom.pro.utils.CursorUtils.getInt;
import static com.soldaria.yogacom.pro.utils.CursorUtils.getString;

/**
 * A program row with its goal (target) and level titles.
 */
public class Program implements Parcelable {
    public int id;
    public int resourceId;
    /** Seconds. */
    public int duration;
    public String name;
    public String description;
    public String targetName;
    public String levelName;
    public boolean favorite;
    public boolean purchased;
    public boolean pending;
    public boolean downloading;
    public boolean downloaded;
    public boolean scanReady;

    /**
     * All values, including TARGET_NAME and LEVEL_NAME, come from ProgramContract.Columns, so the
     * cursor must come from a query that supplies the goal and level titles next to the program
     * columns.
     */
    public static final CursorConverter<Program> CONVERTER = new CursorConverter<Program>() {
        @Override
        public Program convert(Cursor c) {
            Program p = new Program();
            p.id = getInt(c, Columns._ID);
            p.resourceId = getInt(c, Columns.RESOURCE_ID);
            p.duration = getInt(c, Columns.DURATION);
            p.name = getString(c, Columns.NAME);
            p.description = getString(c, Columns.DESCRIPTION);
            p.targetName = getString(c, Columns.TARGET_NAME);
            p.levelName = getString(c, Columns.LEVEL_NAME);
            p.favorite = getBoolean(c, Columns.IS_FAVORITE);
            p.purchased = getBoolean(c, Columns.IS_PURCHASED);
            p.pending = getBoolean(c, Columns.DOWNLOAD_PENDING);
            p.downloading = getBoolean(c, Columns.DOWNLOAD_PROCESSING);
            p.downloaded = getBoolean(c, Columns.DOWNLOAD_READY);
            p.scanReady = getBoolean(c, Columns.SCAN_READY);
            return p;
        }
    };

    private Program() {
    }

    /**
     * Shallow field-by-field copy; all fields are primitives or Strings, so Builder changes never
     * reach the source.
     */
    private Program(Program o) {
        id = o.id;
        resourceId = o.resourceId;
        duration = o.duration;
        name = o.name;
        description = o.description;
        targetName = o.targetName;
        levelName = o.levelName;
        favorite = o.favorite;
        purchased = o.purchased;
        pending = o.pending;
        downloading = o.downloading;
        downloaded = o.downloaded;
        scanReady = o.scanReady;
    }

    /**
     * Must read in the same order writeToParcel writes; booleans travel as ints, and only 1 reads
     * back as true.
     */
    private Program(Parcel in) {
        id = in.readInt();
        resourceId = in.readInt();
        duration = in.readInt();
        name = in.readString();
        description = in.readString();
        targetName = in.readString();
        levelName = in.readString();
        favorite = in.readInt() == 1;
        purchased = in.readInt() == 1;
        pending = in.readInt() == 1;
        downloading = in.readInt() == 1;
        downloaded = in.readInt() == 1;
        scanReady = in.readInt() == 1;
    }

    /**
     * Three ints, four strings, then six flags; any change to this order has to be made in the
     * Parcel constructor too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(resourceId);
        dest.writeInt(duration);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(targetName);
        dest.writeString(levelName);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(purchased ? 1 : 0);
        dest.writeInt(pending ? 1 : 0);
        dest.writeInt(downloading ? 1 : 0);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(scanReady ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
        public Program createFromParcel(Parcel in) {
            return new Program(in);
        }

        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    /**
     * Integer division truncates: 1500 gives 25, 90 gives 1, and 59 gives 0.
     */
    public int getDurationInMinutes() {
        return duration / 60;
    }

    /**
     * resourceId is an int here, so id 2 gives "program_thumb_2".
     */
    public String getThumbnailName() {
        return "program_thumb_" + resourceId;
    }

    /**
     * The program columns whose values differ from old, booleans as 0/1. Columns kept by the
     * download triggers are written only when this copy changed them.
     */
    public ContentValues toContentValues(Program old) {
        // Only the six boolean flags are compared; name, duration, texts and titles are never
        // written. Example: flipping favorite to true gives {IS_FAVORITE=1}, and no change gives
        // an empty ContentValues. old must be non-null.
        ContentValues values = new ContentValues();
        if (favorite != old.favorite) {
            values.put(Columns.IS_FAVORITE, favorite ? 1 : 0);
        }
        if (purchased != old.purchased) {
            values.put(Columns.IS_PURCHASED, purchased ? 1 : 0);
        }
        if (pending != old.pending) {
            values.put(Columns.DOWNLOAD_PENDING, pending ? 1 : 0);
        }
        if (downloading != old.downloading) {
            values.put(Columns.DOWNLOAD_PROCESSING, downloading ? 1 : 0);
        }
        if (downloaded != old.downloaded) {
            values.put(Columns.DOWNLOAD_READY, downloaded ? 1 : 0);
        }
        if (scanReady != old.scanReady) {
            values.put(Columns.SCAN_READY, scanReady ? 1 : 0);
        }
        return values;
    }

    /**
     * Boxes all 13 fields for equals, hashCode and toString; a field left out here is ignored by
     * all three.
     */
    private Object[] values() {
        return new Object[]{id, resourceId, duration, name, description, targetName, levelName, favorite, purchased,
                pending, downloading, downloaded, scanReady};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Program && Arrays.equals(values(), ((Program) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        // Prints the values() array, for example "[1, 1, 600, Morning Stretch, ...]".
        return Arrays.toString(values());
    }

    /**
     * Copies the source when created and again in build, so neither the source nor an already
     * built Program changes when setters are called later.
     */
    public static class Builder {
        private final Program program;

        public Builder(Program source) {
            program = new Program(source);
        }

        public Builder setFavorite(boolean favorite) {
            program.favorite = favorite;
            return this;
        }

        public Builder setDownloading(boolean downloading) {
            program.downloading = downloading;
            return this;
        }

        public Builder setPending(boolean pending) {
            program.pending = pending;
            return this;
        }

        public Program build() {
            return new Program(program);
        }
    }
}
