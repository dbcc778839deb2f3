/*
 * Hosts the app's bottom-navigation screen: each tab handler swaps a fragment into the main
 * container and advances the interstitial counter. The same activity routes notification and push
 * intents to download, podcast and action handlers. A push action found at launch waits in
 * pendingPushAction until startup has completed or OverviewLoadedEvent arrives. previousMenuId is
 * shared by showOverview, showRssFragmentForName and the tab handlers so that re-selecting the
 * current tab loads nothing. EventBus registration and the OnClearFromRecentService binding made
 * in onCreate are undone in onDestroy.
 */
package com.tordarex.grimper;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;
import com.melvarex.controllers.AudioPlayerViewController;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.ConsentPopup;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.LandingScreenFragment;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchParentFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.PushActionDelegate;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SASInterstitialHelper;
import com.melvarex.events.AppDataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LandingScreenHelper;
import com.melvarex.helpers.PersistentDialog;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements DialogFragmentDelegate {

    /**
     * Set to the newest instance in onCreate and never cleared; displayNetworkErrorDialog shows
     * its dialog through this field rather than through this.
     */
    private static MainActivity activity;
    private static final String TAG = "MainActivity";
    /**
     * Bundle key under which the interstitial counter survives recreation; onSaveInstanceState
     * writes it and onCreate reads it back.
     */
    private static final String SAS_INTERSTITIAL_COUNT = "sasInterstitialCount";
    private BottomNavigationView bottomNavigationView;
    /**
     * True from a back press that showed the exit toast until the 2000 ms reset runnable clears
     * it; a second press while it is true closes the task.
     */
    private boolean isToastShown;
    private GenericMagDataHolder genericMagDataHolder;
    private DownloadManager downloadManager;
    private WorkerFragment workerFragment;
    private PodcastManager podcastManager;
    private SASInterstitialHelper sasInterstitialHelper;
    @Nullable private PushActionDelegate pushActionDelegate;
    /**
     * Action parsed from the launch intent before app startup has completed; onOverviewLoaded runs
     * it once and clears it, so it is handled at most once.
     */
    @Nullable private UIAction pendingPushAction;

    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Id of the tab whose fragment was last loaded; a tab handler returns early when the selected
     * id equals it, and 0 matches no tab.
     */
    private int previousMenuId;
    /**
     * Feed title handed to RssFeedParentFragment by onActuSelected; it is null before the first
     * use and reset to an empty string after each use.
     */
    private String selectedRssFeedTitle;
    private Toast toast;
    /**
     * Held weakly so that a registered delegate can still be collected; a collected or absent
     * delegate makes get() return null, and back presses then fall through to the exit-toast
     * logic.
     */
    private WeakReference<BackButtonDelegate> backButtonDelegateWeakReference;
    private ObservableHandler observableHandler;
    private AudioPlayerViewController audioPlayerViewController;
    private boolean onClearFromRecentServiceBound;
    /**
     * Kept in step by the DialogFragmentDelegate callbacks onShowDialog and onDismissDialog, and
     * read through isFragmentDialogShown.
     */
    private boolean isFragmentDialogShown;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OnClearFromRecentService.LocalBinder localBinder = (OnClearFromRecentService.LocalBinder) service;
            // Starting the already bound service makes it a started service as well as a bound
            // one.
            localBinder.getService().startService(new Intent(genericMagDataHolder, OnClearFromRecentService.class));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered and reconnects when the service starts again, so
            // onDestroy still unbinds.
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        // Registered before any other setup, so the @Subscribe handlers below can receive events
        // from here until onDestroy unregisters.
        EventBus.getDefault().register(this);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // The launcher must be registered during creation, before askNotificationPermission can
        // launch it below.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                Log.d(TAG, "Permission granted");
            } else {
                Log.d(TAG, "Permission denied");
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askNotificationPermission();
        }

        // Runs before the fragments are looked up, so pushActionDelegate exists before
        // onRssFeedLoaded or handleActionIntent can use it.
        handlePushAction();
        parseUserPreferences();

        bottomNavigationView = findViewById(R.id.bottom_navigation);

        //bind service to listen to task onClearFromRecent
        Intent intent = new Intent(genericMagDataHolder, OnClearFromRecentService.class);
        // onDestroy unbinds only when this flag is set: the connection is registered from here
        // on, whether or not onServiceConnected has arrived.
        onClearFromRecentServiceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        sasInterstitialHelper = new SASInterstitialHelper(this);

        // Each start method reuses a fragment found by its tag after recreation and adds a new one
        // only when none is found.
        startDownloadFragment();
        startWorkFragment();
        startPodcastFragment();

        // Starts with an empty reference, so the back handler can call get() before any delegate
        // is set.
        backButtonDelegateWeakReference = new WeakReference<>(null);
        // On a fresh start the home tab is selected; after recreation the saved interstitial
        // counter is restored instead.
        if (savedInstanceState == null) {
            showOverview();
        } else {
            // getInt returns 0 when the key is absent, which resets the counter.
            sasInterstitialHelper.setCurrentCount(savedInstanceState.getInt(SAS_INTERSTITIAL_COUNT));
        }
        configureNotificationChannel();

        observableHandler = new ObservableHandler(Looper.getMainLooper());
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if (backButtonDelegateWeakReference.get() != null && backButtonDelegateWeakReference.get().onBackButtonPressedEventHandled()) {
                    return;
                }

                // Second press within the toast window: the task is finished and removed from
                // recents.
                if (toast != null && isToastShown) {
                    finishAndRemoveTask();
                    return;
                }

                String noteText = getString(R.string.back_toast_message);
                toast = Toast.makeText(getApplicationContext(), noteText, Toast.LENGTH_SHORT);
                toast.show();
                isToastShown = true;

                // Only one reset runnable with id 201 is queued at a time. For example, with
                // presses at 0 s and 1.5 s the second press exits; with presses at 0 s and 2.5 s
                // the flag was already reset, so the second press shows the toast again.
                if (!observableHandler.hasActiveRunnable(201)) {
                    observableHandler.postDelayed(201, 2000L, () -> {
                        isToastShown = false;
                        observableHandler.removeCallbacks();
                    });
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Called only on API 33 and later.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // FCM SDK (and your app) can post notifications.
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            Log.d(TAG, "Show notification permission rationale");
            // When the permission is not granted, both remaining branches launch the same request;
            // the rationale branch only adds a log line.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Reads the "action" extra of the launch intent. The parsed action runs at once if app startup
     * has already completed; otherwise it stays pending for onOverviewLoaded.
     */
    private void handlePushAction() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String action = b.getString("action");
            if (!Utils.isEmptyString(action)) {
                pendingPushAction = UIActionParser.parseUIAction(action);
            }
        }

        pushActionDelegate = new PushActionDelegate(this);

        if (pendingPushAction != null && genericMagDataHolder.isAppStartupCompleted()) {
            pushActionDelegate.handleAction(pendingPushAction);
            pendingPushAction = null;
        }
    }

    /**
     * Copies stored settings into the static AppParameters flags and applies the analytics and
     * crash-reporting switches.
     */
    private void parseUserPreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value means "push active" and defaults to true, so PUSH_DISABLED is its
        // negation and is false when the key was never set.
        AppParameters.PUSH_DISABLED = !prefs.getBoolean(getString(R.string.activate_push_key_name), true);
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED ? "désactivé" : "activé");

        AppParameters.DOWNLOAD_ON_WIFI_ONLY = prefs.getBoolean(getString(R.string.wifi_only_key_name), false);

        // Analytics and error reporting default to off until the user has stored a choice.
        AppParameters.ANALYTICS_GATHERING_ACTIVATED = prefs.getBoolean(getString(R.string.authorise_analytics_key_name), false);
        AppParameters.ERROR_REPORTING_ACTIVATED = prefs.getBoolean(getString(R.string.authorise_reporting_key_name), false);
        AnalyticsManager.getAnalyticsManagerInstance().setAnalyticsCollectionEnabled(AppParameters.ANALYTICS_GATHERING_ACTIVATED);
        AnalyticsManager.getAnalyticsManagerInstance().setCrashlyticEnabled(AppParameters.ERROR_REPORTING_ACTIVATED);
    }

    /**
     * Creates four channels from API 26 on: notifications at default importance, and download,
     * audio and audio-article channels at low importance.
     */
    private void configureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = new ArrayList<>();
            NotificationChannel channel = new NotificationChannel(getString(R.string.firebase_notification_channel_id),
                    getString(R.string.firebase_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channels.add(channel);

            channel = new NotificationChannel(getString(R.string.download_notification_channel_id),
                    getString(R.string.download_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channels.add(channel);

            channel = new NotificationChannel(getString(R.string.audio_notification_channel_id),
                    getString(R.string.audio_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channels.add(channel);

            // Shares its display name with the audio channel but has its own id, so the two stay
            // separate channels.
            channel = new NotificationChannel(getString(R.string.audio_article_notification_channel_id),
                    getString(R.string.audio_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channels.add(channel);

            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            // Recreating channels that already exist on each onCreate is allowed by the platform,
            // and existing channels keep the importance the user set.
            mNotificationManager.createNotificationChannels(channels);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the counter before super, so it is written into the bundle that onCreate later
        // receives.
        outState.putInt(SAS_INTERSTITIAL_COUNT, sasInterstitialHelper.getCurrentCount());
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppDataLoadedEvent(AppDataLoadedEvent event) {
        // Until the user answered it, the configuration may ask for the tracking consent popup.
        if (AppParameters.CONSENT_TRACKING_ENABLED && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.answer_cookies_advice_key_name), false)) {
            new ConsentPopup().show(getSupportFragmentManager(), GenericConst.USER_CONSENT_POPUP_FRAGMENT_TAG);
        }

        // The landing screen appears only when the helper does not ask for it to be skipped.
        if (LandingScreenHelper.landingScreenShouldBeSkipped(this)) {
            return;
        }

        LandingScreenFragment landingScreenFragment = new LandingScreenFragment();
        landingScreenFragment.show(getSupportFragmentManager(), "landing_screen_fragment");
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(OverviewLoadedEvent overviewLoadedEvent) {
        // Covers the case where handlePushAction found startup incomplete; after the first run the
        // field is null and later overview loads do nothing.
        if (pendingPushAction == null) {
            return;
        }

        pushActionDelegate.handleAction(pendingPushAction);
        pendingPushAction = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // pushActionDelegate was created in onCreate by handlePushAction.
        pushActionDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is processed before super; only intents delivered to an existing instance
        // arrive here, while the launch intent is read by handlePushAction.
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    private void processIntentAction(Intent intent) {
        // The "intent_category" extra selects the handler; a missing or unknown category does
        // nothing.
        String category = intent.getStringExtra("intent_category");

        if (TextUtils.equals(category, "com.tordarex.grimper.category.DOWNLOAD")) {
            handleDownloadIntent(intent);
        } else if (TextUtils.equals(category, "com.tordarex.grimper.category.PODCAST")) {
            handlePodcastIntent(intent);
        } else if (TextUtils.equals(category, "com.tordarex.grimper.category.ACTION")) {
            handleActionIntent(intent);
        }
    }

    private void handleDownloadIntent(@NonNull Intent intent) {
        String contentId = intent.getStringExtra("contentId");
        // The issue is looked up before the action check, but only the cancel and read branches
        // use it; an unknown action does nothing.
        Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "com.tordarex.grimper.action.RESUME_DOWNLOAD":
                // Resumes the issue the download manager reports as current rather than the issue
                // named by contentId.
                DownloadIssueAction.execute(getBaseContext(), downloadManager.getCurrentlyDownloadingIssue());
                break;
            case "com.tordarex.grimper.action.CANCEL_DOWNLOAD":
                downloadManager.cancelDownload(issue);
                break;
            case "com.tordarex.grimper.action.STOP_DOWNLOAD":
                downloadManager.stopDownload();
                break;
            case "com.tordarex.grimper.action.READ":    // request read this issue action
                NotificationManagerCompat manager = NotificationManagerCompat.from(genericMagDataHolder);
                // All of this app's notifications are removed before the issue opens.
                manager.cancelAll();
                new ReadIssueAction(this).execute(issue);
                break;
        }
    }

    private void handlePodcastIntent(@NonNull Intent intent) {
        podcastManager.handlePodcastIntent(intent);
    }

    private void handleActionIntent(@NonNull Intent intent) {
        // Unlike the launch path, the parsed action runs at once and is never deferred.
        Bundle b = intent.getExtras();
        if (b == null) {
            return;
        }

        String action = b.getString("action");
        if (!Utils.isEmptyString(action)) {
            pushActionDelegate.handleAction(UIActionParser.parseUIAction(action));
        }
    }

    private void startDownloadFragment() {
        // Looking the headless fragment up by its tag keeps one DownloadManager across activity
        // recreation.
        downloadManager = (DownloadManager) getSupportFragmentManager().findFragmentByTag("download_fragment");
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
            getSupportFragmentManager().beginTransaction().add(downloadManager, "download_fragment").commitAllowingStateLoss();
        }
    }

    private void startWorkFragment() {
        workerFragment = (WorkerFragment) getSupportFragmentManager().findFragmentByTag("work_fragment");
        if (workerFragment == null) {
            workerFragment = new WorkerFragment();
            getSupportFragmentManager().beginTransaction().add(workerFragment, "work_fragment").commitAllowingStateLoss();
            // A newly created worker fragment also selects the home tab.
            showOverview();
        }
    }

    private void startPodcastFragment() {
        podcastManager = (PodcastManager) getSupportFragmentManager().findFragmentByTag("podcast_fragment");
        if (podcastManager == null) {
            // The instance comes from PodcastManager.getPodcastManager rather than a constructor
            // and is added under its tag only when none was found.
            podcastManager = PodcastManager.getPodcastManager();
            getSupportFragmentManager().beginTransaction().add(podcastManager, "podcast_fragment").commitAllowingStateLoss();
        }
        AudioPlayerView audioPlayerView = findViewById(R.id.audio_player_view);
        // The controller is rebuilt on every onCreate because the audio player view belongs to the
        // new layout.
        audioPlayerViewController = new AudioPlayerViewController(podcastManager, audioPlayerView);
    }

    /**
     * True only in the RESUMED state; interstitial events arriving at any other time are dropped.
     */
    private boolean isActivityResumed() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player view is set up again each time the activity becomes visible.
        audioPlayerViewController.setUpAudioPlayerView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Data is reloaded whenever the activity returns from the stopped state.
        workerFragment.launchDataWebServicesCalls(true, false);
    }

    public void displayNetworkErrorDialog() {
        String title = getString(R.string.app_name);
        String message = getString(R.string.internet_first_launch);
        // The retry button repeats the data calls with both flags false; the dialog is shown
        // through the static activity field.
        PersistentDialog persistentDialog = PersistentDialog.newInstance(title, message, R.string.retry, () -> workerFragment.launchDataWebServicesCalls(false, false));
        persistentDialog.show(activity.getSupportFragmentManager(), "persistent_dialog_tag");
    }

    public void setBackButtonDelegate(BackButtonDelegate delegate) {
        // Replaces any earlier delegate; only one delegate is consulted per back press.
        this.backButtonDelegateWeakReference = new WeakReference<>(delegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPodcastEvent(PodcastEvent event) {
        // MAIN_ORDERED queues the event on the main thread, so the player view is updated after
        // the posting code returns.
        audioPlayerViewController.handlePodcastEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Unbinds only if bindService registered the connection, since unbindService fails for
        // a connection that is not registered.
        if (onClearFromRecentServiceBound) {
            unbindService(serviceConnection);
            onClearFromRecentServiceBound = false;
        }
        // The interstitial helper is released and events are unregistered before super.onDestroy.
        sasInterstitialHelper.destroySASInterstitial();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public boolean isFragmentDialogShown() {
        return isFragmentDialogShown;
    }

    public void showOverview() {
        // previousMenuId is set after the selection, so a later tap on the home tab is ignored.
        bottomNavigationView.setSelectedItemId(R.id.action_home);
        previousMenuId = R.id.action_home;
    }

    /**
     * Selects the RSS feed tab of the bottom navigation and opens the given feed
     *
     * @param name title of the RSS feed to show
     */
    public void showRssFragmentForName(String name) {
        // Finds the first tab titled with either the RSS feed or recents string; when no tab
        // matches, nothing is selected and the name is not stored.
        Menu menu = bottomNavigationView.getMenu();
        for (int i = 0, size = menu.size(); i < size; i++) {
            MenuItem item = menu.getItem(i);

            if (TextUtils.equals(item.getTitle(), getString(R.string.rss_feed)) || TextUtils.equals(item.getTitle(), getString(R.string.recents))) {
                // Stored before selecting so onActuSelected can pass it to the new fragment, which
                // then resets it. previousMenuId is cleared so that the handler opens the feed even
                // when this tab is already the current one.
                selectedRssFeedTitle = name;
                previousMenuId = 0;
                bottomNavigationView.setSelectedItemId(item.getItemId());
                // Set again after the selection so later taps on the same tab are ignored.
                previousMenuId = item.getItemId();
                break;
            }
        }
    }

    /**
     * Like the other tab handlers: mark the item checked, ignore a re-selection of the current
     * tab, step the interstitial counter, then load a new fragment.
     */
    public void onHomeSelected(MenuItem item) {
        item.setChecked(true);
        int itemId = item.getItemId();
        if (itemId == previousMenuId) {
            return;
        }
        previousMenuId = itemId;
        incrementSASInterstitialCount();
        loadFragment(new OverviewFragment());
    }

    public void onActuSelected(MenuItem item) {
        item.setChecked(true);
        int itemId = item.getItemId();
        if (itemId == previousMenuId) {
            return;
        }
        previousMenuId = itemId;

        incrementSASInterstitialCount();
        // For example, after showRssFragmentForName("Sport") the fragment receives "Sport"; a
        // normal tap afterwards passes the empty string left by the reset below.
        loadFragment(RssFeedParentFragment.newInstance(selectedRssFeedTitle));
        selectedRssFeedTitle = "";
    }

    public void onLibrarySelected(MenuItem item) {
        item.setChecked(true);
        int itemId = item.getItemId();
        if (itemId == previousMenuId) {
            return;
        }
        previousMenuId = itemId;

        incrementSASInterstitialCount();
        loadFragment(new LibraryFragment());
    }

    public void onBookmarksSelected(MenuItem item) {
        item.setChecked(true);
        int itemId = item.getItemId();
        if (itemId == previousMenuId) {
            return;
        }
        previousMenuId = itemId;
        incrementSASInterstitialCount();
        loadFragment(new BookmarksParentFragment());
    }

    public void onMoreSelected(MenuItem item) {
        item.setChecked(true);
        int itemId = item.getItemId();
        if (itemId == previousMenuId) {
            return;
        }
        previousMenuId = itemId;
        incrementSASInterstitialCount();
        loadFragment(new PlusSectionFragment());
    }

    public void onMCItemSelected(MenuItem item) {
        item.setChecked(true);
        int itemId = item.getItemId();
        if (itemId == previousMenuId) {
            return;
        }
        previousMenuId = itemId;
        incrementSASInterstitialCount();
        // The tab title becomes the argument of the search fragment.
        loadFragment(MCSearchParentFragment.newInstance(item.getTitle().toString()));
    }

    /**
     * A tab switch either displays the interstitial when the helper allows it or only increments
     * the counter, never both.
     */
    private void incrementSASInterstitialCount() {
        if (sasInterstitialHelper.isInterstitialAllowedToDisplay()) {
            sasInterstitialHelper.displaySASInterstitial(AppParameters.SAS_SITE_ID, AppParameters.SAS_INTERSTITIAL_PAGE_ID, AppParameters.SAS_INTERSTITIAL_FORMAT_ID);
        } else {
            sasInterstitialHelper.incrementCount();
        }
    }

    public void loadFragment(@NonNull Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment replaces the container's content and the switch is pushed on the back
        // stack.
        fragmentTransaction.replace(R.id.main_fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss avoids an exception when this runs after the state is saved, but
        // such a transaction can then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDisplayInterstitialEventReceived(DisplayInterstitialEvent event) {
        if (!isActivityResumed()) {
            return;
        }
        // Only interstitial-type events are shown; any other ad type is ignored.
        if (event.getFcAdType() != FCAdType.INTERSTITIAL) {
            return;
        }
        FCAdManager
                .getInstance(this)
                .displayInterstitial(this,
                                     () -> sendInterstitialTag(event, "interstitiel_selectionné")
                );
        sendInterstitialTag(event, "interstitiel_affiché");
    }

    private void sendInterstitialTag(DisplayInterstitialEvent event, String tagName) {
        // Each tag carries the ad name under the parameter "nom".
        AnalyticTag tag = AnalyticTag.newInstance(tagName);
        tag.addParameter("nom", event.getAdName());
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
    }

    @Override
    public void onShowDialog() {
        // Reported by dialog fragments through DialogFragmentDelegate.
        isFragmentDialogShown = true;
    }

    @Override
    public void onDismissDialog() {
        isFragmentDialogShown = false;
    }
}
