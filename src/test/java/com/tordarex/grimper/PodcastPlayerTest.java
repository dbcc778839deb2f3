package com.tordarex.grimper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import com.melvarex.events.PodcastEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeedMediaPlayer.class)
public class PodcastPlayerTest {
    private PublisherServer server;
    private ActivityController<MainActivity> controller;
    private final List<PodcastEvent.PodcastState> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        TestDevice.readAudioFiles(server);
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(1500);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.destroy();
        server.stop();
    }

    @Subscribe
    public void onPodcastEvent(PodcastEvent event) {
        states.add(event.getPodcastState());
    }

    @Test
    public void explore() {
        MainActivity activity = controller.get();
        activity.findViewById(R.id.action_more).performClick();
        TestDevice.runFor(500);
        System.out.println(TestDevice.describeScreen(activity));
        androidx.recyclerview.widget.RecyclerView list = findList(activity.getWindow().getDecorView());
        System.out.println("list " + list + " " + (list == null ? 0 : list.getAdapter().getItemCount()));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestDevice.runFor(300);
        System.out.println(TestDevice.describeScreen(activity));
        View item = findText(activity.getWindow().getDecorView(), "Le podcast de la rédaction");
        System.out.println("item " + item);
        tap(item);
        TestDevice.runFor(1500);
        System.out.println(states);
        System.out.println(TestDevice.describeScreen(activity));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        System.out.println(shadowOf(nm).getAllNotifications());
    }

    static void tap(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    static androidx.recyclerview.widget.RecyclerView findList(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView && view.isShown()) return (androidx.recyclerview.widget.RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
