/*
 * Holds one asana, optionally joined with its program-step columns, and moves it between a cursor,
 * a Parcel, an update diff and value-based equality. CONVERTER builds a Pose from the current row,
 * and the Parcel constructor and writeToParcel use one fixed field order. Builder makes changed
 * copies. toContentValues compares such a copy with the original and keeps only the changed
 * download columns and resource-file JSON. The list of resource files is kept as a JSON string and
 * is parsed with Gson only when getResourceFiles asks for it.
 */
package com.soldaria.yogacom.pro.db.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.soldaria.yogacom.pro.db.domain.contact.AsanaContract;
import com.soldaria.yogacom.pro.db.domain.contact.PoseContract;
import com.soldaria.yogacom.pro.download.DownloadEntry;

import java.io.File;
import java.util.Arrays;

import static com.soldaria.yogacom.pro.utils.CursorUtils.getBoolean;
import static com.soldaria.yogacom.pro.utils.CursorUtils.getInt;
import static com.soldaria.yogacom.pro.utils.CursorUtils.getString;

/**
 * An asana, alone (id is asana._id) or as a program step (id is pose._id, with its duration,
 * voice and download state).
 */
public class Pose implements Parcelable {
    public int id;
    public String resourceId;
    public String name;
    public String description;
    public String sanskritName;
    public boolean isBreathing;
    public String breathingVideo;
    /** Seconds. */
    public int duration;
    public String programPoseVoice;
    public boolean downloadPending;
    public boolean downloadProcessing;
    public boolean downloaded;
    public boolean scanReady;
    /** Gson JSON of PoseResourceFile[], or empty. */
    public String resourceFiles;

    /**
     * Asana columns come through AsanaContract and step columns through PoseContract, so the
     * cursor must carry both sets of names, as a joined query does.
     */
    public static final CursorConverter<Pose> CONVERTER = new CursorConverter<Pose>() {
        @Override
        public Pose convert(Cursor c) {
            Pose p = new Pose();
            p.id = getInt(c, AsanaContract.Columns._ID);
            p.resourceId = getString(c, AsanaContract.Names.RESOURCE_ID);
            p.name = getString(c, AsanaContract.Names.NAME);
            p.description = getString(c, AsanaContract.Names.DESCRIPTION);
            p.sanskritName = getString(c, AsanaContract.Names.SANSKRIT_NAME);
            p.isBreathing = getBoolean(c, AsanaContract.Names.IS_BREATHING);
            p.breathingVideo = getString(c, AsanaContract.Names.BREATHING_VIDEO);
            p.duration = getInt(c, PoseContract.Names.DURATION);
            p.programPoseVoice = getString(c, PoseContract.Names.VOICE);
            p.downloadPending = getBoolean(c, PoseContract.Names.DOWNLOAD_PENDING);
            p.downloadProcessing = getBoolean(c, PoseContract.Names.DOWNLOAD_PROCESSING);
            p.downloaded = getBoolean(c, PoseContract.Names.DOWNLOAD_READY);
            p.scanReady = getBoolean(c, PoseContract.Names.SCAN_READY);
            p.resourceFiles = getString(c, PoseContract.Names.RESOURCE_FILES);
            return p;
        }
    };

    /**
     * Instances come only from CONVERTER, the Parcel constructor or the copy constructor.
     */
    private Pose() {
    }

    /**
     * Copies field by field; every field is a primitive or an immutable String, so the copy shares
     * no mutable state with o.
     */
    private Pose(Pose o) {
        id = o.id;
        resourceId = o.resourceId;
        name = o.name;
        description = o.description;
        sanskritName = o.sanskritName;
        isBreathing = o.isBreathing;
        breathingVideo = o.breathingVideo;
        duration = o.duration;
        programPoseVoice = o.programPoseVoice;
        downloadPending = o.downloadPending;
        downloadProcessing = o.downloadProcessing;
        downloaded = o.downloaded;
        scanReady = o.scanReady;
        resourceFiles = o.resourceFiles;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans stored as ints
     * where 1 means true; a new field must be added at the same position in both methods.
     */
    private Pose(Parcel in) {
        id = in.readInt();
        resourceId = in.readString();
        name = in.readString();
        description = in.readString();
        sanskritName = in.readString();
        isBreathing = in.readInt() == 1;
        breathingVideo = in.readString();
        duration = in.readInt();
        programPoseVoice = in.readString();
        downloadPending = in.readInt() == 1;
        downloadProcessing = in.readInt() == 1;
        downloaded = in.readInt() == 1;
        scanReady = in.readInt() == 1;
        resourceFiles = in.readString();
    }

    /**
     * Field order here must match the Parcel constructor, or every field after the mismatch is
     * read into the wrong member.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(resourceId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(sanskritName);
        dest.writeInt(isBreathing ? 1 : 0);
        dest.writeString(breathingVideo);
        dest.writeInt(duration);
        dest.writeString(programPoseVoice);
        dest.writeInt(downloadPending ? 1 : 0);
        dest.writeInt(downloadProcessing ? 1 : 0);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(scanReady ? 1 : 0);
        dest.writeString(resourceFiles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Pose> CREATOR = new Parcelable.Creator<Pose>() {
        public Pose createFromParcel(Parcel in) {
            return new Pose(in);
        }

        public Pose[] newArray(int size) {
            return new Pose[size];
        }
    };

    /**
     * A breathing pose has a video only when it names one; every other pose has one.
     */
    public boolean isHasVideo() {
        // For example, a non-breathing pose gives true, a breathing pose with "301.mp4" gives
        // true, and a breathing pose with a null or empty video gives false.
        return !isBreathing || !TextUtils.isEmpty(breathingVideo);
    }

    /**
     * For example "photo_thumb_111.1"; ViewUtils.getDrawableId turns '.' into '_'.
     */
    public String getThumbnailName() {
        return "photo_thumb_" + resourceId;
    }

    /**
     * TextUtils.isEmpty covers both null and "". In either case the method returns a zero-length
     * array without calling Gson, so callers can always iterate the result.
     */
    public PoseResourceFile[] getResourceFiles(Gson gson) {
        return TextUtils.isEmpty(resourceFiles) ? new PoseResourceFile[0] : gson.fromJson(resourceFiles, PoseResourceFile[].class);
    }

    /**
     * The pose columns whose values differ from old, booleans as 0/1.
     */
    public ContentValues toContentValues(Pose old) {
        // Only the four download flags and resource_files are compared; id, names, texts and
        // duration are never written. Example: if only downloaded changed from false to true, the
        // result holds DOWNLOAD_READY=1 alone; identical poses give an empty ContentValues. old
        // must be non-null.
        ContentValues values = new ContentValues();
        if (downloadPending != old.downloadPending) {
            values.put(PoseContract.Columns.DOWNLOAD_PENDING, downloadPending ? 1 : 0);
        }
        if (downloadProcessing != old.downloadProcessing) {
            values.put(PoseContract.Columns.DOWNLOAD_PROCESSING, downloadProcessing ? 1 : 0);
        }
        if (downloaded != old.downloaded) {
            values.put(PoseContract.Columns.DOWNLOAD_READY, downloaded ? 1 : 0);
        }
        if (scanReady != old.scanReady) {
            values.put(PoseContract.Columns.SCAN_READY, scanReady ? 1 : 0);
        }
        // TextUtils.equals treats two nulls as equal, but null and "" as different, so that change
        // is written.
        if (!TextUtils.equals(resourceFiles, old.resourceFiles)) {
            values.put(PoseContract.Columns.RESOURCE_FILES, resourceFiles);
        }
        return values;
    }

    /**
     * Boxes all 14 fields in a fixed order so that equals and hashCode agree; a new field must be
     * added here too, or it is ignored by both.
     */
    private Object[] values() {
        return new Object[]{id, resourceId, name, description, sanskritName, isBreathing, breathingVideo, duration,
                programPoseVoice, downloadPending, downloadProcessing, downloaded, scanReady, resourceFiles};
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares element by element with equals and accepts nulls, so two Poses
        // with the same values are equal even if they came from different sources.
        return o instanceof Pose && Arrays.equals(values(), ((Pose) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * Works on its own copy of the source, so the original Pose is never changed by the setters.
     */
    public static class Builder {
        private final Pose pose;

        public Builder(Pose source) {
            pose = new Pose(source);
        }

        public Builder setResourceFiles(String json) {
            pose.resourceFiles = json;
            return this;
        }

        public Builder setDownloaded(boolean downloaded) {
            pose.downloaded = downloaded;
            return this;
        }

        /**
         * Returns a fresh copy each time, so later setter calls on this Builder do not change
         * Poses already built.
         */
        public Pose build() {
            return new Pose(pose);
        }
    }

    /**
     * One file of a pose, stored with Gson in pose.resource_files. url is the download URI.
     */
    public static class PoseResourceFile {
        /**
         * kind and path have no accessors in the shown code; like the other fields, they travel
         * through the Gson JSON in resourceFiles.
         */
        private final String kind;
        private final String path;
        public String url;
        public final String localPath;
        public float progress;
        public boolean downloaded;

        public PoseResourceFile(String kind, String path, String url, String localPath, float progress, boolean downloaded) {
            this.kind = kind;
            this.path = path;
            this.url = url;
            this.localPath = localPath;
            this.progress = progress;
            this.downloaded = downloaded;
        }

        /**
         * Moves the finished temp file to localPath, as Downloader does; a temp file of the wrong
         * size is deleted. A total size of -1 (unknown) accepts any length.
         */
        public boolean toTargetFile(Pose pose, DownloadEntry entry) {
            // Reads the downloaded bytes from entry.localFilename, not from toTempFile, and
            // renames that file onto localPath.
            File tempFile = new File(entry.localFilename);
            // Example: totalSize 2048 with a 1000-byte file deletes it and returns false. A
            // missing file has length 0, so it also fails unless the size is unknown. If renameTo
            // fails, false is returned and the temp file stays.
            if (entry.totalSize != -1 && entry.totalSize != tempFile.length()) {
                tempFile.delete();
                return false;
            }
            return tempFile.renameTo(new File(localPath));
        }

        /**
         * Appends ".tmp" to the full local path, so "a.mp4" becomes "a.mp4.tmp" in the same
         * directory.
         */
        public File toTempFile(Pose pose) {
            return new File(localPath + ".tmp");
        }
    }
}
