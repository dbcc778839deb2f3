/*
 * Fetches the file at an HTTP or HTTPS URL into a directory on a worker thread and reports the
 * outcome through one callback. loadFileAtUrl checks its input, then hands downloadFile to
 * Utils.executeTask. downloadFile streams the body into a side file and swaps it in only once the
 * body is complete. Both outcomes, including rejected input, are posted to the main looper, so the
 * callback runs there and never inside loadFileAtUrl itself.
 */
package com.melvarex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.core.os.HandlerCompat;

import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file off the main thread into a directory, under the name
 * URLUtil.guessFileName(url, null, null) gives, replacing any file of that name. The callback is
 * told on the main thread.
 */
public class FileLoader {

    /**
     * Read on the main thread when a result is delivered, so a callback set after a load starts
     * still receives that load's outcome; while null, results are dropped silently.
     */
    private FileLoaderCallback fileLoaderCallback;
    private final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    public void setFileLoaderCallback(FileLoaderCallback fileLoaderCallback) {
        this.fileLoaderCallback = fileLoaderCallback;
    }

    public void loadFileAtUrl(String url, String destinationDirPath) {
        // Null or empty URLs, non-network schemes such as file: or content:, and a null directory
        // fail without touching the network.
        if (Utils.isEmptyString(url) || !URLUtil.isNetworkUrl(url) || destinationDirPath == null) {
            mainHandler.post(this::notifyFailure);
            return;
        }

        Utils.executeTask(() -> {
            // guessFileName is given no content disposition or MIME type, so the name comes from
            // the URL alone.
            File file = new File(destinationDirPath, URLUtil.guessFileName(url, null, null));
            if (downloadFile(url, file)) {
                mainHandler.post(() -> notifySuccess(file.getPath()));
            } else {
                mainHandler.post(this::notifyFailure);
            }
        });
    }

    private boolean downloadFile(String url, File file) {
        HttpURLConnection connection = null;
        File tempFile = new File(file.getPath() + ".part");
        try {
            File directory = file.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                return false;
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Integer division keeps any 2xx status: 200 or 206 both give 2, while 304 gives 3 and
            // fails before anything is written.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }

            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }

            // Written aside first so a failed download leaves the previous copy readable.
            return (!file.exists() || file.delete()) && tempFile.renameTo(file);
        } catch (IOException e) {
            tempFile.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notifySuccess(String filePath) {
        if (fileLoaderCallback != null) {
            fileLoaderCallback.onFileLoaded(filePath);
        }
    }

    private void notifyFailure() {
        if (fileLoaderCallback != null) {
            fileLoaderCallback.onFileLoadFailed();
        }
    }

    public interface FileLoaderCallback {
        void onFileLoaded(String filePath);

        void onFileLoadFailed();
    }
}
