/*
 * Gives the tests what a device would provide. prepare() sets a fixed ANDROID_ID and hands each
 * service the app binds the binder of a real instance created by Robolectric. readAudioFiles()
 * lets the shadow media player report durations read from WAV headers, and runFor() alternates
 * main looper idling with real sleeps so background threads can progress. describeScreen() and
 * screenshot() read the screen out as text lines or as a PNG. The tests call prepare() before
 * building MainActivity, so the bindings exist when the activity binds.
 */
package com.tordarex.grimper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.concurrent.TimeUnit;

/**
 * What a device gives the app under Robolectric: an ANDROID_ID and the real binders of the services
 * that the app binds; and the means to let the app run, read its screen and take a screenshot.
 */
public final class TestDevice {
    private TestDevice() {
    }

    public static void prepare() {
        // Uses the current Robolectric application; the overload with an argument lets an
        // application prepare itself while it is still being created.
        prepare(RuntimeEnvironment.getApplication());
    }

    static void prepare(Application application) {
        // A fixed value, so every run sees the same device identifier.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4a60");
        bindRealService(application, OnClearFromRecentService.class);
        bindRealService(application, DownloadService.class);
        bindRealService(application, PodcastPlayerService.class);
        bindRealService(application, SessionLifecycleService.class);
    }

    private static void bindRealService(Application application, Class<? extends Service> serviceClass) {
        // setupService creates a real instance and runs its onCreate; its onBind result is what a
        // bind with this intent gets back.
        Service service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(application, serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, serviceClass), service.onBind(intent));
    }

    /**
     * What a device's media player reads from an audio file: its duration (from the WAV header), for
     * the files the server serves under /files/ and those the app writes in its cache.
     */
    public static void readAudioFiles(localserver.PublisherServer server) {
        // Called for each data source the shadow player is given; returning null gives no media
        // info for it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // The cache directory is listed on each call, so files the app writes after this setup
            // are found too.
            List<File> files = new ArrayList<>(Arrays.asList(RuntimeEnvironment.getApplication().getCacheDir().listFiles()));
            // Walks the whole served tree for .wav files; an error while walking gives no media
            // info.
            try (Stream<Path> served = Files.walk(server.dataDir())) {
                served.filter(path -> path.toString().endsWith(".wav")).forEach(path -> files.add(path.toFile()));
            } catch (IOException e) {
                return null;
            }
            for (File file : files) {
                // A file matches either by its absolute path or by the URL the server gives it:
                // the base URL, then /files/, then its path under the data directory.
                String served = server.baseUrl() + "/files/" + server.dataDir().relativize(file.toPath().toAbsolutePath());
                if (dataSource.equals(DataSource.toDataSource(file.getAbsolutePath())) || dataSource.equals(DataSource.toDataSource(served))) {
                    try {
                        // Reads only the first 44 bytes, the canonical WAV header; a shorter file
                        // throws, and that is caught below and gives null.
                        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
                        // In that header the int at offset 28 is the byte rate and the one at 40
                        // is the data size, so size × 1000 / rate is the duration in ms: 264600
                        // bytes at 88200 bytes/s give 3000 ms, shown as 00:03. The long product
                        // avoids int overflow, and 200 is the preparation delay in ms.
                        return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 200);
                    } catch (IOException | RuntimeException e) {
                        return null;
                    }
                }
            }
            return null;
        });
    }

    /** Runs the main looper while the app's background work (network, files) goes on. */
    public static void runFor(long millis) {
        // A wall-clock deadline, because the work being waited for runs on other threads in real
        // time.
        long end = System.currentTimeMillis() + millis;
        // do-while, so even 0 ms runs one step.
        do {
            // Each step advances the looper's clock by 100 ms against at least 50 ms of real
            // sleep, so the app's timers run ahead of real time: runFor(1000) advances up to about
            // 2 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The texts that the screen shows, one line each, the bottom bar's tabs and the open dialogs included. */
    public static String describeScreen(Activity activity) {
        StringBuilder builder = new StringBuilder();
        describe(activity.getWindow().getDecorView(), builder);
        // Dialogs have their own windows, outside the activity's decor view, so each showing one
        // is walked after a marker line.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                builder.append("[fenêtre]\n");
                describe(dialog.getWindow().getDecorView(), builder);
            }
        }
        return builder.toString();
    }

    private static void describe(View view, StringBuilder builder) {
        // Only this view's own visibility is checked; a hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The bottom bar becomes one line of tab titles, with " *" before the checked one, and its
        // children are not walked, so the titles do not repeat.
        if (view instanceof BottomNavigationView) {
            BottomNavigationView navigationView = (BottomNavigationView) view;
            builder.append("[barre d'onglets]");
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                builder.append(navigationView.getMenu().getItem(i).isChecked() ? " *" : " ").append(navigationView.getMenu().getItem(i).getTitle());
            }
            builder.append('\n');
            return;
        }
        // A WebView is written as its URL; any children it has are still walked below.
        if (view instanceof WebView) {
            builder.append("[page web] ").append(((WebView) view).getUrl()).append('\n');
        }
        // Empty texts are skipped; buttons are TextViews, so their labels appear as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    /** The activity's window; the windows above it are told by describeScreen. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the view must already have been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, and the quality value of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
