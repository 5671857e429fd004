package com.soldaria.yogacom.pro.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.FileDescriptor;

/**
 * Null for data that does not decode. An OutOfMemoryError reaches the caller, which decides.
 */
public class SafeBitmapDecoder {

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options options) {
        return BitmapFactory.decodeFileDescriptor(fd, outPadding, options);
    }
}
