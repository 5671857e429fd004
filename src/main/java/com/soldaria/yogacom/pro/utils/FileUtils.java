/*
 * File-system helpers over paths and File objects: creating directories, checking existence,
 * deleting, clearing a target before it is written, and decoding a bitmap from a file through
 * SafeBitmapDecoder. Failures are reported by return values, ignored, or printed as stack traces
 * rather than thrown to the caller.
 */
package com.soldaria.yogacom.pro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.soldaria.yogacom.pro.app.SafeBitmapDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtils {

    public static void createDirectory(String path) {
        new File(path).mkdirs();
    }

    public static boolean fileExists(String path) {
        // A null or empty path counts as missing without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Makes a path ready for a fresh write by ensuring the parent directory exists and then
     * removing any old file. It returns false if the parent cannot be made or the old file cannot
     * be deleted. When mkdirs reports false but the directory exists anyway, it returns true
     * without the delete step.
     */
    public static boolean prepareFile(File f) {
        File parentDir = f.getParentFile();
        if (!parentDir.exists()) {
            boolean createdParent = parentDir.mkdirs();
            if (!createdParent) {
                return parentDir.exists();
            }
        }
        return !f.exists() || f.delete();
    }

    /**
     * Stops at the first missing, null or empty path; an empty iterable yields true.
     */
    public static boolean allExist(Iterable<String> files) {
        boolean exist = true;
        for (String file : files) {
            if (!fileExists(file)) {
                exist = false;
                break;
            }
        }
        return exist;
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /**
     * Decodes through a file descriptor and returns null when the file cannot be opened or read;
     * the stream is closed on every path.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        FileInputStream fs = null;
        Bitmap bm = null;
        
        try {

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inDither = false;                     //Disable Dithering mode
            bmOptions.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            bmOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            // Gives the decoder a 32 KB scratch buffer to work in.
            bmOptions.inTempStorage = new byte[32 * 1024];

            fs = new FileInputStream(path);
            // The descriptor is valid only while fs is open, so decoding has to finish before the
            // finally block closes the stream.
            bm = SafeBitmapDecoder.decodeFileDescriptor(fs.getFD(), null, bmOptions);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }
}
