package com.melvarex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Downloads an image once and keeps it compressed in AppParameters.IMG_FILES_PATH, named after the
 * URL and its timestamp so a newer image replaces the file name.
 */
public class ImageFetcher {

    private final Context context;
    private final String url;
    private final Bitmap.CompressFormat compressFormat;
    private final File imageFile;

    public ImageFetcher(Activity activity, String url, long imageTimestamp, Bitmap.CompressFormat compressFormat) {
        this.context = activity.getApplicationContext();
        this.url = url;
        this.compressFormat = compressFormat;
        String extension = compressFormat == Bitmap.CompressFormat.PNG ? "png" : "jpg";
        String fileName = String.format(Locale.US, "%s_%d.%s", Utils.md5(url), imageTimestamp, extension);
        this.imageFile = new File(AppParameters.IMG_FILES_PATH, fileName);
    }

    public boolean isImageDownloaded() {
        return imageFile.isFile() && imageFile.length() > 0;
    }

    public String getImageFilePath() {
        return imageFile.getPath();
    }

    public void loadImage() {
        if (Utils.isEmptyString(url)) {
            return;
        }
        Utils.executeTask(() -> {
            File tmpFile = new File(imageFile.getPath() + "_tmp");
            try {
                Bitmap bitmap = Glide.with(context).asBitmap().load(url).submit().get();
                File parent = imageFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                try (FileOutputStream outputStream = new FileOutputStream(tmpFile)) {
                    bitmap.compress(compressFormat, 90, outputStream);
                }
                //noinspection ResultOfMethodCallIgnored
                tmpFile.renameTo(imageFile);
            } catch (IOException | RuntimeException | java.util.concurrent.ExecutionException e) {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }
}
