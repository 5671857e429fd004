package com.soldaria.yogacom.pro.db.domain;

import android.content.Context;

import com.soldaria.yogacom.pro.utils.PoseResources;

/**
 * A music file, e.g. "Calm_Sea.mp3". Local and remote paths share one relative path, like the pose
 * files in PoseResources.
 */
public class Track {
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalTrackPath(Context context) {
        return PoseResources.getBaseDir(context) + getPath();
    }

    public String getServerTrackPath() {
        return "http://content.example/yoga" + getPath();
    }

    private String getPath() {
        return "/content_common/music/" + fileName;
    }
}
