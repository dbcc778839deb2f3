package com.melvarex.viewer.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvarex.utils.GenericFileUtils;

import java.io.File;

public final class ReaderUtils {

    private ReaderUtils() {
    }

    /**
     * Plain text of a file of the issue folder: decrypted when stored in GenericFileUtils' encrypted
     * form, otherwise the file as it was unpacked. Never null: a missing file gives "".
     */
    public static String readClearDataFromLocalFile(String folderPath, String fileName) {
        String data = GenericFileUtils.readEncryptedFileFromExternalStorage(folderPath, fileName);
        return isEmptyString(data) ? GenericFileUtils.readFileFromExternalStorage(folderPath + File.separator + fileName) : data;
    }

    public static boolean isEmptyString(String string) {
        return string == null || string.isEmpty();
    }

    public static void openWebPageInBrowser(Context context, String url) {
        if (isEmptyString(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
