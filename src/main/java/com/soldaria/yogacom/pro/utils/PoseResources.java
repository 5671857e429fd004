/*
 * Maps a Pose to the media files it needs: photo, voice clips, muscle image, video and program
 * voice. Each is built as a relative path from a pattern in ResourceKind, then prefixed either
 * with the content server base URL for the download or with the app's storage directory for the
 * local copy. getResourceFiles packages these pairs as Pose.PoseResourceFile objects through
 * PoseResourceBuilder. getResourceMap returns plain remote-to-local string pairs and also adds a
 * playlist track when it is not yet on disk. FileType classifies a file by its extension to give a
 * maximum size and a display name.
 */
package com.soldaria.yogacom.pro.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Track;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.yoga.pro.google.paid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Deprecated
public class PoseResources {

    /**
     * Each kind supplies a format pattern and says whether it takes a language folder. Patterns
     * with two %s take the language and then the file name; patterns with one %s take only the
     * file name.
     */
    public enum ResourceKind {
        IMAGE() {
            @Override
            public String getPattern() {
                return "/content_v2/wp8/photo/photo_%s.jpg";
            }

            @Override
            public boolean hasLanguage() {
                return false;
            }
        },
        LARGE_IMAGE() {
            @Override
            public String getPattern() {
                return "/content_v2/win8/photo/photo_%s.jpg";
            }

            @Override
            public boolean hasLanguage() {
                return false;
            }
        },

        MUSCLE_IMAGE() {
            @Override
            public String getPattern() {
                return "/content_common/muscles/muscle_%s.jpg";
            }

            @Override
            public boolean hasLanguage() {
                return false;
            }
        },

        VIDEO() {
            @Override
            public String getPattern() {
                return "/content_v2/win8/video/%s.mp4";
            }

            @Override
            public boolean hasLanguage() {
                return false;
            }
        },
        BREATHING_VIDEO() {
            @Override
            public String getPattern() {
                // Unlike VIDEO, no extension is appended, so the stored file name is used exactly
                // as given.
                return "/content_v2/win8/video/%s";
            }

            @Override
            public boolean hasLanguage() {
                return false;
            }
        },

        NAME_VOICE() {
            @Override
            public String getPattern() {
                return "/content_common/voice/%s/asana_english_%s.mp3";
            }

            @Override
            public boolean hasLanguage() {
                return true;
            }
        },

        SANSKRIT_NAME_VOICE() {
            @Override
            public String getPattern() {
                return "/content_common/voice/%s/asana_sanskrit_%s.mp3";
            }

            @Override
            public boolean hasLanguage() {
                return true;
            }
        },

        TEACHER_VOICE() {
            @Override
            public String getPattern() {
                return "/content_common/voice/%s/asana_voice_%s.mp3";
            }

            @Override
            public boolean hasLanguage() {
                return true;
            }
        },

        PROGRAM_TEACHER_VOICE() {
            @Override
            public String getPattern() {
                // Both the language folder and the whole file name come from the caller; no prefix
                // or extension is added.
                return "/content_common/voice/%s/%s";
            }

            @Override
            public boolean hasLanguage() {
                return true;
            }
        };

        public abstract String getPattern();

        public abstract boolean hasLanguage();

        /**
         * The two special-case branches give the same result as the hasLanguage split, because
         * PROGRAM_TEACHER_VOICE has a language and BREATHING_VIDEO does not. For example,
         * NAME_VOICE with lang "en" and file name "12" gives
         * /content_common/voice/en/asana_english_12.mp3.
         */
        public String getPath(String lang, String fileName) {
            return this == PROGRAM_TEACHER_VOICE ? String.format(getPattern(), lang, fileName) :
                    this == BREATHING_VIDEO ? String.format(getPattern(), fileName) :
                            hasLanguage() ? String.format(getPattern(), lang, fileName) : String.format(getPattern(), fileName);
        }
    }

    /**
     * Returns the maxSize of the file's type taken from its extension (204800 for JPG, 307200 for
     * MP3, 10485760 for MP4, 0 otherwise); the file's real length is never read.
     */
    public static int getFileSize(File f) {
        return FileType.fromFile(f).maxSize;
    }

    public static String getFileTypeName(Context context, File f) {
        FileType fileType = FileType.fromFile(f);

        // UNDEFINED carries resource id 0, so it maps to an empty name instead of being passed to
        // getString.
        return fileType == FileType.UNDEFINED ? "" : context.getString(fileType.nameResId);
    }

    private static enum FileType {
        JPG(204800, R.string.file_type_image),
        MP3(307200, R.string.file_type_sound),
        MP4(10485760, R.string.file_type_video),
        UNDEFINED(0, 0);

        private final int maxSize;
        private final int nameResId;

        FileType(int maxSize, int nameResId) {
            this.maxSize = maxSize;
            this.nameResId = nameResId;
        }

        /**
         * Takes the text after the last dot, upper-cases it, and matches it against the constant
         * names. For example, "clip.Mp4" gives MP4, while "clip" and "clip.mp4.tmp" give
         * UNDEFINED.
         */
        public static FileType fromFile(File f) {
            final String filename = f.getName();
            String ext = "";

            int point = filename.lastIndexOf('.');
            if (point != -1) {
                ext = filename.substring(point + 1).toUpperCase(Locale.getDefault());
            }

            FileType result = FileType.UNDEFINED;
            for (FileType fType : FileType.values()) {
                if (fType.name().equals(ext)) {
                    result = fType;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Files are listed in this order: image, English-name voice, Sanskrit-name voice, teacher
     * voice, then the muscle image for non-breathing poses, the video if the pose has one, and the
     * program voice if it is set.
     */
    public static Pose.PoseResourceFile[] getResourceFiles(final Context context, Pose pose) {
        final String lang = context.getString(R.string.asanas_db_lang);
        final String localPath = getBaseDir(context);

        List<Pose.PoseResourceFile> resources = new ArrayList<Pose.PoseResourceFile>();

        // Large and xlarge screens get the win8 photo set and other screens the wp8 set;
        // getImagePath makes the same choice, so the local image path used elsewhere points to
        // this file.
        if (ViewUtils.isLargeScreen(context)) {
            resources.add(new PoseResourceBuilder(ResourceKind.LARGE_IMAGE, lang, pose.resourceId).withRemoteBase("http://content.example/yoga")
                    .withLocalBase(localPath).build());
        } else {
            resources.add(new PoseResourceBuilder(ResourceKind.IMAGE, lang, pose.resourceId).withRemoteBase("http://content.example/yoga")
                    .withLocalBase(localPath).build());
        }

        resources.add(new PoseResourceBuilder(ResourceKind.NAME_VOICE, lang, pose.resourceId).withRemoteBase("http://content.example/yoga")
                .withLocalBase(localPath).build());

        resources.add(new PoseResourceBuilder(ResourceKind.SANSKRIT_NAME_VOICE, lang, pose.resourceId).withRemoteBase("http://content.example/yoga")
                .withLocalBase(localPath).build());

        resources.add(new PoseResourceBuilder(ResourceKind.TEACHER_VOICE, lang, pose.resourceId).withRemoteBase("http://content.example/yoga")
                .withLocalBase(localPath).build());


        if (!pose.isBreathing) {
            resources.add(new PoseResourceBuilder(ResourceKind.MUSCLE_IMAGE, lang, pose.resourceId).withRemoteBase("http://content.example/yoga")
                    .withLocalBase(localPath).build());
        }

        if (pose.isHasVideo()) {
            // Breathing poses take their video name from breathingVideo as given; other poses use
            // resourceId, to which the VIDEO pattern adds .mp4.
            if (pose.isBreathing) {
                resources.add(new PoseResourceBuilder(ResourceKind.BREATHING_VIDEO, lang, pose.breathingVideo)
                        .withRemoteBase("http://content.example/yoga").withLocalBase(localPath).build());
            } else {
                resources.add(new PoseResourceBuilder(ResourceKind.VIDEO, lang, pose.resourceId).withRemoteBase("http://content.example/yoga")
                        .withLocalBase(localPath).build());
            }
        }

        if (!TextUtils.isEmpty(pose.programPoseVoice)) {
            resources.add(new PoseResourceBuilder(ResourceKind.PROGRAM_TEACHER_VOICE, lang, pose.programPoseVoice).withRemoteBase("http://content.example/yoga")
                    .withLocalBase(localPath).build());
        }

        return resources.toArray(new Pose.PoseResourceFile[resources.size()]);
    }

    /**
     * Keys are download URLs and values are local paths. LinkedHashMap keeps insertion order, and
     * a repeated URL would replace the earlier entry. The pose's files are listed whether or not
     * they are already cached.
     */
    public static Map<String, String> getResourceMap(final Context context, Pose pose) {
        Map<String, String> resources = new LinkedHashMap<String, String>();
        resources.put(getRemoteImagePath(context, pose), getLocalImagePath(context, pose));
        resources.put(getRemotePath(context, pose, ResourceKind.NAME_VOICE), getLocalPath(context, pose, ResourceKind.NAME_VOICE));
        resources.put(getRemotePath(context, pose, ResourceKind.SANSKRIT_NAME_VOICE), getLocalPath(context, pose, ResourceKind.SANSKRIT_NAME_VOICE));
        resources.put(getRemotePath(context, pose, ResourceKind.TEACHER_VOICE), getLocalPath(context, pose, ResourceKind.TEACHER_VOICE));

        if (!pose.isBreathing) {
            resources.put(getRemotePath(context, pose, ResourceKind.MUSCLE_IMAGE), getLocalPath(context, pose, ResourceKind.MUSCLE_IMAGE));
        }
        if (pose.isHasVideo()) {
            resources.put(getRemoteVideoPath(context, pose), getLocalVideoPath(context, pose));
        }

        if (!TextUtils.isEmpty(pose.programPoseVoice)) {
            resources.put(getRemotePath(context, pose, ResourceKind.PROGRAM_TEACHER_VOICE), getLocalPath(context, pose, ResourceKind.PROGRAM_TEACHER_VOICE));
        }

        // Unlike the pose files, this playlist track is added only when its local file is absent.
        Track track = DbProviderHelper.getInstance(context).getPlaylistTrack(8);
        String trackPath = track.getLocalTrackPath(context);
        if (!FileUtils.fileExists(trackPath))
            resources.put(track.getServerTrackPath(), trackPath);

        return resources;

    }

    public static String getLocalPath(final Context context, Pose pose, ResourceKind kind) {
        return getBaseDir(context) + getResourcePath(context, pose, kind);
    }

    public static String getLocalImagePath(final Context context, Pose pose) {
        return getBaseDir(context) + getImagePath(context, pose);
    }

    public static String getLocalVideoPath(final Context context, Pose pose) {
        return getBaseDir(context) + getVideoPath(context, pose);
    }

    /**
     * A resource counts as cached as soon as its file exists; its size or completeness is not
     * checked.
     */
    public static boolean isResourceCached(final Context context, Pose pose, ResourceKind kind) {
        return FileUtils.fileExists(getLocalPath(context, pose, kind));
    }

    public static String getRemotePath(final Context context, Pose pose, ResourceKind kind) {
        return "http://content.example/yoga" + getResourcePath(context, pose, kind);
    }

    public static String getRemoteImagePath(final Context context, Pose pose) {
        return "http://content.example/yoga" + getImagePath(context, pose);
    }

    public static String getRemoteVideoPath(final Context context, Pose pose) {
        return "http://content.example/yoga" + getVideoPath(context, pose);
    }

    /**
     * When external storage is mounted, this uses the parent of the app's external files
     * directory, and otherwise the internal cache directory. The root can therefore change between
     * calls if storage is mounted or removed.
     */
    public static String getBaseDir(final Context context) {
        File cacheDir;
        boolean isExternalStorageMounted = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        File externalFilesDir = context.getExternalFilesDir(null);
        // getExternalFilesDir can return null even when storage reports mounted, hence the second
        // check.
        if (isExternalStorageMounted && externalFilesDir != null) {
            cacheDir = externalFilesDir.getParentFile();
        } else {
            cacheDir = context.getCacheDir();
        }

        return cacheDir.getAbsolutePath();
    }


    private static String getImagePath(final Context context, Pose pose) {
        return ViewUtils.isLargeScreen(context) ? getResourcePath(context, pose, ResourceKind.LARGE_IMAGE)
                : getResourcePath(context, pose, ResourceKind.IMAGE);
    }

    private static String getVideoPath(final Context context, Pose pose) {
        return pose.isBreathing ? getResourcePath(context, pose, ResourceKind.BREATHING_VIDEO) :
                getResourcePath(context, pose, ResourceKind.VIDEO);
    }

    /**
     * Follows ResourceKind.getPath, but picks the file name from the pose field that matches the
     * kind: programPoseVoice, breathingVideo or resourceId.
     */
    private static String getResourcePath(final Context context, Pose pose, ResourceKind kind) {
        if (kind == ResourceKind.PROGRAM_TEACHER_VOICE) {
            final String lang = context.getString(R.string.asanas_db_lang);
            return String.format(kind.getPattern(), lang, pose.programPoseVoice);
        }
        if (kind == ResourceKind.BREATHING_VIDEO) {
            return String.format(kind.getPattern(), pose.breathingVideo);
        }
        if (kind.hasLanguage()) {
            return String.format(kind.getPattern(), context.getString(R.string.asanas_db_lang), pose.resourceId);
        }

        return String.format(kind.getPattern(), pose.resourceId);
    }

    /**
     * Builds a PoseResourceFile from a kind's relative path. withRemoteBase and withLocalBase must
     * be called before build, or that path stays null. build passes 0 and false for the last two
     * fields.
     */
    public static class PoseResourceBuilder {
        private String kind;
        private String path;
        private String remotePath;
        private String localPath;

        public PoseResourceBuilder(ResourceKind kind, String lang, String fileName) {
            // Stores the enum name, so the kind is carried as a plain string.
            this.kind = kind.name();
            this.path = kind.getPath(lang, fileName);
        }

        // Prefixes the relative resource path with the server base URL.
        public PoseResourceBuilder withRemoteBase(String base) {
            remotePath = base + path;
            return this;
        }

        // Prefixes the relative resource path with the local base directory.
        public PoseResourceBuilder withLocalBase(String baseDirName) {
            localPath = baseDirName + path;
            return this;
        }

        public Pose.PoseResourceFile build() {
            return new Pose.PoseResourceFile(kind, path, remotePath, localPath, 0, false);
        }
    }
}
