package com.tordarex.grimper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The application under Robolectric (which takes "Test" + the application's name): each test starts
 * a new application, as a new process would, with no subscriber left on the event bus by an earlier
 * test's screens, with the real binders of the services bound as the application starts, and with the
 * native library: a native library belongs to the first class loader that loads it, and each Robolectric
 * sandbox is a class loader of its own, so each sandbox loads its own copy, as each process would.
 */
public class TestGenericMagDataHolder extends GenericMagDataHolder {
    private static boolean nativeLibraryLoaded;

    @Override
    public void onCreate() {
        if (!nativeLibraryLoaded) {
            loadOwnCopyOfNativeLibrary();
            nativeLibraryLoaded = true;
        }
        try {
            Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        TestDevice.prepare(this);
        super.onCreate();
    }

    private static void loadOwnCopyOfNativeLibrary() {
        for (String folder : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File library = new File(folder, System.mapLibraryName("grimper"));
            if (library.isFile()) {
                try {
                    File copy = File.createTempFile("grimper", ".so");
                    copy.deleteOnExit();
                    Files.copy(library.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getAbsolutePath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}
