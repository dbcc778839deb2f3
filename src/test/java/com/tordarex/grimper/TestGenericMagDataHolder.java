package com.tordarex.grimper;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * The application under Robolectric (which takes "Test" + the application's name): each test starts
 * a new application, as a new process would, with no subscriber left on the event bus by an earlier
 * test's screens, and with the real binders of the services bound as the application starts.
 */
public class TestGenericMagDataHolder extends GenericMagDataHolder {
    @Override
    public void onCreate() {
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
}
