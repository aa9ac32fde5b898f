/*
 * Loads an image through the shared ImageLoader, shrinks it to at most 1000 pixels wide, and
 * writes it to one fixed temp file in the app folder, returning a File for it. The EXIF
 * orientation is read first and passed along with the bitmap to the save step. rotateBitmap is
 * separate: it applies an orientation code to a bitmap through a Matrix.
 */
package com.brisatix.utilities.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    public static File getScaledImageFile(Context context, Uri imagePath) {
        // Stays null if the path cannot be resolved or opened, and then the orientation stays 0.
        ExifInterface oldExif = null;
        int exifOrientation = 0;
        try {
            oldExif = new ExifInterface(Utilities.getPath(context, imagePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldExif != null) {
            exifOrientation = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        }
        File result = null;
        // Emptying both caches makes the load below decode the image from its source rather than
        // reuse a cached bitmap.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(imagePath.toString());
        if (bmp == null) {
            // When decoding fails, a File named by the Uri's text is returned instead of a temp
            // copy.
            result = new File(imagePath.toString());
        } else if (bmp.getWidth() < 1000){
            saveBmpToTempFile(bmp, exifOrientation);
            // Every call writes the same temp path, so a File returned by an earlier call now
            // holds the newer image.
            result = new File(getTempImageFilepath());
        } else {
            int desiredWidth = 1000;
            // Keeps the aspect ratio, e.g. 3000x2000 gives 1000*2000/3000 = 666.67, rounded up to
            // 667; rounding up also keeps very flat images at least 1 pixel high.
            int desiredHeight = (int) Math.ceil((float) desiredWidth * bmp.getHeight() / bmp.getWidth());
            bmp = Bitmap.createScaledBitmap(bmp, desiredWidth, desiredHeight, true);
            saveBmpToTempFile(bmp, exifOrientation);
            result = new File(getTempImageFilepath());
        }
        return result;
    }

    public static String getTempImageFilepath() {
        return FileDownloaderHelper.getInstance().getMainBrisatixFolderPath() + "/temp.png";
    }

    // The orientation is currently not applied to the saved bitmap.
    private static void saveBmpToTempFile(Bitmap bmp, int oldOrientation) {
        saveBmpToTempFile(bmp);
    }

    public static void saveBmpToTempFile(Bitmap bmp) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getTempImageFilepath());
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success the source is recycled and must not be used again; codes outside 2 to 8 return
     * the source itself, and running out of memory returns null with the source left intact.
     */
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();
        switch(orientation) {
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setRotate(180);
                // postScale runs after the rotation, so the mirror is applied to the already
                // rotated image.
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            default:
                return source;
        }
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
