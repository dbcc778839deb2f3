package com.melvarex.reader;

import android.content.Intent;
import android.os.Bundle;

import com.tordarex.grimper.TestDevice;
import com.melvarex.model.AppParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ReaderProbeTest {
    @Test
    public void probe() throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                StringBuilder b = new StringBuilder("THREAD " + e.getKey().getName() + "\n");
                for (StackTraceElement el : e.getValue()) b.append("   ").append(el).append("\n");
                if (b.toString().contains("exit") || b.toString().contains("halt")) System.err.println(b);
            }
        }));
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.err.println("UNCAUGHT in " + t.getName()); e.printStackTrace(); });
        TestDevice.prepare();
        File dir = new File(AppParameters.ISSUE_FILES_PATH, "c1");
        dir.mkdirs();
        Files.copy(new File("/tmp/dev/reader-dev/dev.pdf").toPath(), new File(dir, "doc.pdf").toPath());
        Bundle b = new Bundle();
        b.putString("contentId", "c1");
        b.putString("contentName", "Numéro 1");
        b.putString("PLAY_MODE", "STANDARD");
        b.putBoolean("SEARCH_ENABLED", true);
        b.putString("PDF_DECRYPTION_KEY", "cle-dev-1");
        b.putString("ISSUE_DIR_PATH", dir.getPath());
        b.putString("DOCUMENT_NAME", "doc.pdf");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtras(b);
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        TestDevice.runFor(3000);
        System.out.println(TestDevice.describeScreen(activity));
        System.out.println("PROBE END");
    }
}
