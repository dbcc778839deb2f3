/*
 * Plays the articles of one issue as an audio playlist through one shared MediaPlayer, and mirrors
 * its state into a media session and a notification with previous, play/pause and next actions.
 * setIssue loads the playlist and rewinds the index. playArticle, play, next and previous then
 * lead into prepareToPlay, which downloads the current article's audio on a background thread with
 * signed request headers, saves it to the cache and prepares a new player. Once prepared, the
 * player starts, the session is refreshed, and a once-a-second handler loop pushes progress to the
 * notification and the registered callback. Session buttons and notification broadcasts route back
 * into the same methods, and the end of one article advances to the next.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Article;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.AudioActionReceiver;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AudioPlayerManager {
    /**
     * The single instance that getInstance returns, built on the application context so that it
     * keeps no activity alive.
     */
    private static AudioPlayerManager instance;
    private Context context;
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    /**
     * The issue whose articles form the playlist; setIssue must run before playArticle, which
     * reads it without a null check.
     */
    private Issue issue;
    private List<com.melvarex.model.Article> playlist;
    /**
     * True from the start of a download until the player is prepared, the first non-zero progress
     * tick, or the download fails; play ignores requests while it is set.
     */
    public boolean isLoading = false;
    /**
     * Tracks whether the player was started and not yet paused or released; pause, the
     * notification icon and the progress loop read it instead of asking the player.
     */
    public boolean isPlaying = false;
    /**
     * Index into the playlist; setCurrentPlayerIndex wraps it at both ends, while playArticle only
     * accepts indexes already in range.
     */
    private int currentPlayerIndex = 0;
    /**
     * Playlist size taken in setIssue; setCurrentPlayerIndex wraps against it, so it has to match
     * the issue's article count.
     */
    private int nbArticles = 0;
    /** Counts the play requests; a download that a later request has overtaken is dropped. */
    private volatile int playRequest = 0;
    /** The downloaded audio of the current player, deleted when the next one replaces it. */
    private File audioFile;

    /**
     * Cover image filled in by loadBackgroundImage on its own thread; null until that finishes,
     * and the launcher icon if the download fails.
     */
    private Bitmap backgroundBitmap;
    /**
     * Held weakly so that a registered screen can still be collected; each caller checks get() for
     * null before notifying.
     */
    private WeakReference<AudioPlayerCallback> callback;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * instance.
     */
    private Handler progressUpdateHandler = new Handler();
    private Runnable progressUpdateRunnable;

    /**
     * Events sent to the single registered listener: loading and start of a prepared article,
     * resume and pause (also sent when a load fails), skips after the index moves, and a
     * percentage once a second while playing.
     */
    public interface AudioPlayerCallback {
        void didPlay();
        void didPause();
        void didPlayNext();
        void didPlayPrev();
        void didStartLoading();
        void didStartPlaying();
        void onProgressUpdate(int progress);
    }

    /**
     * Private so that callers go through getInstance; the media session is created once, here, for
     * the life of the instance.
     */
    private AudioPlayerManager(Context c) {
        context = c;
        callback = new WeakReference<>(null);
        initMediaSession();
    }

    /**
     * Synchronized so that two first calls cannot build two instances; once the instance exists,
     * the context passed in later is ignored.
     */
    public static synchronized AudioPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayerManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setAudioPlayerCallback(AudioPlayerCallback newCallback) {
        callback = new WeakReference<>(newCallback);
    }

    public Issue getIssue() {
        return this.issue;
    }

    /**
     * Starts the cover download when there is a URL, takes the issue's articles as the playlist
     * and rewinds to the first one; a player already running for an earlier issue is left
     * untouched.
     */
    public void setIssue(Issue newIssue) {
        this.issue = newIssue;

        if (this.issue.coverHDURL != null) {
            loadBackgroundImage(this.issue.coverHDURL);
        }
        playlist = this.issue.getArticles();
        nbArticles = playlist.size();
        setCurrentPlayerIndex(0);
    }

    /**
     * Routes system and headset media buttons to the same methods that the notification and the UI
     * use.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(context, "AudioPlayer");
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                play(context);
            }

            @Override
            public void onPause() {
                super.onPause();
                pause();
            }

            @Override
            public void onSkipToNext() {
                next(context);
            }

            @Override
            public void onSkipToPrevious() {
                previous(context);
            }

            @Override
            public void onSeekTo(long pos) {
                // The session gives an absolute position in milliseconds while seekTo takes a
                // percentage: pos 30000 in a 120000 ms article gives 3000000 / 120000 = 25, which
                // seekTo turns back into 30000 ms. Integer division drops fractions, so seeks land
                // on whole-percent steps.
                long percentage = (pos * 100) / mediaPlayer.getDuration();
                seekTo(percentage);
            }
        });
    }

    /**
     * Fetches the cover on a new thread and stores it for the notification and the session
     * metadata; any exception, including a malformed URL, falls back to the launcher icon.
     */
    private void loadBackgroundImage(String url) {
        new Thread(() -> {
            try {
                URL imageURL = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
                connection.connect();
                InputStream input = connection.getInputStream();
                backgroundBitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher); // Bitmap par défaut
            }
        }).start();
    }


    /**
     * Builds a fresh notification on each call and posts it under one fixed id, so each call
     * replaces the one shown before.
     */
    private void showNotification(int percent) {
        String title, description, smallDescription;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this.context, this.context.getString(com.tordarex.grimper.R.string.audio_article_notification_channel_id));
        builder.setSmallIcon(com.tordarex.grimper.R.drawable.ic_podcast);
        builder.setWhen(System.currentTimeMillis());
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


        // With no session there is no token for the media style, so nothing is posted.
        if (mediaSession == null)
            return;

        // add the MediaStyle
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));

        // The controller's session activity serves as the content intent only until the
        // MainActivity intent below replaces it.
        MediaControllerCompat mediaController = mediaSession.getController();


        title       = getCurrentArticle().getArticleTitle();
        description = this.issue.issueName;
        smallDescription = "description";

        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setContentIntent(mediaController.getSessionActivity());
        // The launcher icon goes in first so that the notification has a large icon while the
        // cover is still downloading; the cover takes over once loaded.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        if (backgroundBitmap != null) {
            builder.setLargeIcon(backgroundBitmap);
        }

        if (!Utils.isEmptyString(smallDescription))
            builder.setSubText(smallDescription);

        builder.setOngoing(false);

        builder.mActions.clear();
        // Each action broadcasts to AudioActionReceiver with its own action string;
        // handleAudioPlayerIntent switches on these same strings, so the two places have to change
        // together.
        Intent nextSong = getNotificationIntent();
        nextSong.setAction("com.tordarex.grimper.action.AUDIO_PLAYER_NEXT");
        Intent prevSong = getNotificationIntent();
        prevSong.setAction("com.tordarex.grimper.action.AUDIO_PLAYER_PREV");
        Intent pause = getNotificationIntent();
        pause.setAction("com.tordarex.grimper.action.AUDIO_PLAYER_PAUSE");


        // The three pending intents share one request code but differ in action, which Android
        // uses to tell pending intents apart, so they stay distinct; FLAG_UPDATE_CURRENT refreshes
        // their extras on each rebuild.
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous,"Previous",
                PendingIntent.getBroadcast(context, 2024, prevSong, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        // The middle action, which the compact view also shows, reflects isPlaying at build time,
        // so the notification has to be rebuilt after every play or pause.
        int icon = this.isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        builder.addAction(new NotificationCompat.Action(icon, this.isPlaying ? "Pause" : "Play",
                PendingIntent.getBroadcast(context, 2024, pause, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, "Next",
                PendingIntent.getBroadcast(context, 2024, nextSong, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));



        // A tap opens MainActivity in a new, cleared task, with an action extra that carries the
        // issue's content id.
        Intent notificationIntent = new Intent(this.context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("action", "mozzo://open_audio_playlist_view?contentId=" + this.issue.contentId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(2024, builder.build());

    }

    private Intent getNotificationIntent() {
        Intent intent = new Intent(this.context, AudioActionReceiver.class);
        intent.putExtra("intent_category", "com.tordarex.grimper.category.AUDIO_PLAYER");

        return intent;
    }

    /**
     * Entry point for the notification's broadcasts; an intent with no action, or an unknown
     * action, is ignored. The pause action toggles: it pauses while playing and otherwise resumes
     * or starts a download.
     */
    public void handleAudioPlayerIntent(Intent intent) {
        if (intent.getAction() == null)
            return;

        switch (intent.getAction()) {
            case "com.tordarex.grimper.action.AUDIO_PLAYER_NEXT":
                next(context);
                break;
            case "com.tordarex.grimper.action.AUDIO_PLAYER_PREV":
                previous(context);
                break;
            case "com.tordarex.grimper.action.AUDIO_PLAYER_PAUSE":
                if (isPlaying) {
                    pause();
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                }
                else {
                    play(context);
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }

                // Only the toggle rebuilds the notification here; next and previous get theirs
                // once the new player is prepared.
                int percent = getPlaybackProgress();
                showNotification(percent);
                break;
        }
    }

    /**
     * Publishes the title, issue name, cover and duration to the session; getDuration can throw in
     * some player states, and then the duration stays 0.
     */
    private void updateMetadataSession() {
        if (mediaPlayer == null) {
            return;
        }

        String title = getCurrentArticle().getArticleTitle();
        String description = this.issue.issueName;
        long dur = 0;

        try {
            dur = mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, description)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, backgroundBitmap)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, dur)
                        .build()
        );
    }

    /**
     * Advertises play, pause, seek and skip so that controllers show those buttons, then records
     * the state with the player's current position. A playing state is only set while the player
     * really plays; otherwise no state is set on the builder.
     */
    private void updatePlaybackState(int state) {
        if (mediaPlayer == null) {
            return;
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_SEEK_TO |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

        try {
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                if (mediaPlayer.isPlaying()) {
                    long pos = mediaPlayer.getCurrentPosition();
                    stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, pos, 1.0f);
                }
            }

            if (state == PlaybackStateCompat.STATE_PAUSED) {
                long pos = mediaPlayer.getCurrentPosition();
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, pos, 1.0f);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Wraps rather than clamps: with 5 articles, -1 gives 4 and 5 gives 0, so previous on the
     * first article goes to the last and next on the last goes to the first.
     */
    public void setCurrentPlayerIndex(int playerIndex) {
        if (playerIndex < 0) {
            this.currentPlayerIndex = nbArticles -1;
            return;
        }
        if (playerIndex >= nbArticles) {
            this.currentPlayerIndex = 0;
            return;
        }

        this.currentPlayerIndex = playerIndex;
    }

    /**
     * Joins the app id, issue id, current article id and timestamp with '|' and returns Utils.sha1
     * of the result; the current index must point at the article being requested, because it is
     * read here.
     */
    private String generateToken(String timestamp) {
        String toSign = AppParameters.APP_ID + "|" + this.issue.contentId + "|" + this.getCurrentArticle().getArticleId() + "|" + timestamp;
        return Utils.sha1(toSign);
    }

    /**
     * Utils.hmacSha256 over the token, keyed by the issue's PDF key; the request carries both this
     * value and the token.
     */
    private String generateSignToken(String token) {
        return Utils.hmacSha256(token, this.issue.getPDFKey());
    }

    /**
     * Shows a toast and stops when offline. Otherwise it downloads the whole article into the
     * cache before playing, because the signed headers must go on the request. Only the latest
     * request plays; a failure of its download ends the loading.
     */
    private void prepareToPlay(Context context) {
        boolean isNetworkReachable = Utils.isNetworkReachable(context);

        if (!isNetworkReachable) {
            Toast.makeText(context, context.getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
            return;
        }

        // The number is taken on the calling thread before the download starts. For example, two
        // quick next calls take requests 1 and 2; if request 1 finishes last, it finds playRequest
        // at 2 and deletes its file.
        int request = ++playRequest;
        new Thread(() -> {
            try {
                // The index is read when the thread runs, not when the request was made, so an
                // index change in between sends this download to the new article.
                if (this.issue == null || this.issue.getArticles().size() <= currentPlayerIndex) {
                    return;
                }
                // The timestamp is in whole seconds and goes out as a header next to the token and
                // the signature, which are both derived from it.
                String timestamp = String.valueOf(System.currentTimeMillis()/1000);
                String token = generateToken(timestamp);
                String sign  = generateSignToken(token);

                // Set before any network call so that play ignores taps while the file downloads.
                isLoading = true; // Indicate loading
                if (callback.get() != null) {
                    callback.get().didStartLoading();
                }

                com.melvarex.model.Article article = this.issue.getArticles().get(currentPlayerIndex);
                URL audioURL = new URL(article.getAudioURL().toString());
                HttpURLConnection httpURLConnection = (HttpURLConnection) audioURL.openConnection();
                httpURLConnection.setRequestProperty("X-MOZZO-TOKEN", token);
                httpURLConnection.setRequestProperty("X-MOZZO-SIGN", sign);
                httpURLConnection.setRequestProperty("X-MOZZO-TS", timestamp);
                InputStream inputStream = httpURLConnection.getInputStream();
                // createTempFile adds a unique part to the name, so downloads that overlap write
                // to separate files.
                File tempAudioFile = File.createTempFile("audio", "mp3", context.getCacheDir());
                FileOutputStream fileOutputStream = new FileOutputStream(tempAudioFile);
                byte buffer[] = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                fileOutputStream.close();
                inputStream.close();

                // The check and the player swap run under one lock, so two finished downloads
                // cannot replace the player at the same time.
                synchronized (this) {
                    // A later play, next or previous has its own download, which plays instead.
                    if (request != playRequest) {
                        tempAudioFile.delete();
                        return;
                    }
                    // Lancer la lecture MediaPlayer
                    releaseMediaPlayer();
                    if (audioFile != null) {
                        audioFile.delete();
                    }
                    audioFile = tempAudioFile;
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(tempAudioFile.getAbsolutePath());
                    mediaPlayer.setOnPreparedListener(mp -> {
                        // A player released for a later article may still report its preparation.
                        if (mp != mediaPlayer) {
                            return;
                        }
                        // Order matters: isPlaying is set before showNotification and
                        // updatePlaybackState, so the notification shows the pause icon and the
                        // session reports playing.
                        isLoading = false; // Loading finished
                        mp.start();
                        isPlaying = true;
                        updateMetadataSession();
                        showNotification(0);
                        startProgressUpdateTimer();
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        if (callback.get() != null) {
                            callback.get().didStartPlaying();
                        }
                    });

                    // At the end of an article the next one downloads; after the last it wraps to
                    // the first, so the playlist loops.
                    mediaPlayer.setOnCompletionListener(mp -> {
                        next(context);
                    });
                    mediaPlayer.prepareAsync(); // prepareAsync pour ne pas bloquer le thread UI
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The controls stop waiting for an article that will not play.
                if (request == playRequest) {
                    isLoading = false;
                    if (callback.get() != null) {
                        callback.get().didPause();
                    }
                }
            }
        }).start();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            // Neither the controls nor the timer may reach the player once it is released.
            isPlaying = false;
            // Only prepareToPlay calls this, right before a new player takes the field.
            stopProgressUpdateTimer();
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    // Début de la lecture
    public void playArticle(Context context, int playerIndex) {
        // Out-of-range indexes are ignored here, not wrapped as in setCurrentPlayerIndex; a valid
        // index starts a fresh download, even for the article already loaded.
        if (playerIndex >= this.issue.getArticles().size() || playerIndex < 0) {
            return;
        }

        this.currentPlayerIndex = playerIndex;

        prepareToPlay(context);
    }

    // Reprendre la lecture après une pause
    public void play(Context context) {
        // With no player yet, play downloads the current article; otherwise it resumes the
        // existing player from where it stopped.
        if (mediaPlayer == null) {
            prepareToPlay(context);
            return;
        }
        // An article being loaded starts once prepared; its player cannot start before.
        if (isLoading) {
            return;
        }

        mediaPlayer.start();
        isPlaying = true;
        startProgressUpdateTimer(); // Démarrer le suivi du temps
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
        showNotification(getPlaybackProgress());
        if (callback.get() != null) {
            callback.get().didPlay();
        }
    }

    // Pause la lecture
    public void pause() {
        // Does nothing unless something is playing, so a repeated pause sends no second didPause.
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
            stopProgressUpdateTimer();
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            showNotification(getPlaybackProgress()); // Mettre à jour la notification
            if (callback.get() != null) {
                callback.get().didPause();
            }
        }
    }

    // Passer à l'article suivant
    public void next(Context context) {
        // The index moves and the download starts at once, so didPlayNext fires before the new
        // article is ready; didStartPlaying follows once it is prepared.
        if (getCurrentArticle() != null) {
            setCurrentPlayerIndex(currentPlayerIndex + 1);
            prepareToPlay(context);
            if (callback.get() != null) {
                callback.get().didPlayNext();
            }
        }
    }

    // Passer à l'article précédent
    public void previous(Context context) {
        // Same flow as next in the other direction; from index 0 it wraps to the last article.
        if (getCurrentArticle() != null) {
            setCurrentPlayerIndex(currentPlayerIndex - 1);
            prepareToPlay(context);
            if (callback.get() != null) {
                callback.get().didPlayPrev();
            }
        }
    }

    // seekPercentage is a percentage (0..100) of the duration
    public void seekTo(long seekPercentage) {
        if (mediaPlayer == null) {
            return;
        }

        if (seekPercentage < 0 || seekPercentage > 100) {
            return;
        }

        // For example, 40 percent of a 150000 ms article gives 60000 ms; the cast drops any
        // fraction.
        double calc = (mediaPlayer.getDuration() * seekPercentage)/100.;
        int positionMs = (int) calc;
        mediaPlayer.seekTo(positionMs);
    }

    /**
     * Returns 0 whenever the player is not playing, so a paused article reports 0 rather than its
     * position; 45000 ms of 180000 ms gives 25.
     */
    public int getPlaybackProgress() {

        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int globalDuration = mediaPlayer.getDuration();
                int position = mediaPlayer.getCurrentPosition();

                return globalDuration <= 0 ? 0 : (int) (((float)position/globalDuration) * 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Null when no issue is set or the index is past the end of the issue's articles.
     */
    public Article getCurrentArticle() {
        if (this.issue == null)
            return null;

        if (currentPlayerIndex < this.issue.getArticles().size()) {
            return this.issue.getArticles().get(currentPlayerIndex);
        }

        return null;
    }

    /**
     * Same checks as getCurrentArticle, falling back to 0 instead of null.
     */
    public int getCurrentArticleIndex() {
        if (this.issue == null)
            return 0;

        if (currentPlayerIndex < this.issue.getArticles().size()) {
            return currentPlayerIndex;
        }

        return 0;
    }

    public String getAudioDurationFormatted() {
        // Uses the article's stated audio time rather than the player, so it works before any
        // download: 754000 ms is 754 s, 12 minutes and 34 seconds, which gives 12:34.
        double seconds = this.getCurrentArticle().getAudioTime() / 1000.;
        double durationMinutes = seconds / 60.;
        double durationSeconds = seconds % 60.;

        return String.format("%02d:%02d", (int)durationMinutes, (int)durationSeconds);
    }

    public String getAudioElapsedFormatted() {
        if (mediaPlayer == null) {
            return "0:00";
        }

        // Reads the player's position: 65500 ms is 65.5 s, which gives 01:05.
        double seconds = mediaPlayer.getCurrentPosition() / 1000.;
        double elapsedMinutes = seconds / 60.;
        double elapsedSeconds = seconds % 60.;

        return String.format("%02d:%02d", (int)elapsedMinutes, (int)elapsedSeconds);
    }

    private void startProgressUpdateTimer() {
        // Each start builds a new runnable and posts it one second later; it posts itself again
        // only while a player exists and isPlaying is true, so pausing or releasing ends the loop.
        progressUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPlaying) {
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    int progress = getPlaybackProgress();
                    // A progress of 0, as right after a start or below one percent, skips the
                    // notification and the callback but keeps the loop running; the first non-zero
                    // tick also clears isLoading.
                    if (progress > 0) {
                        showNotification(progress);

                        if (isLoading) {
                            isLoading = false;
                        }

                        if (callback.get() != null) {
                            callback.get().onProgressUpdate(progress);
                        }
                    }
                    progressUpdateHandler.postDelayed(this, 1000); // Répéter chaque seconde
                }
            }
        };
        progressUpdateHandler.postDelayed(progressUpdateRunnable, 1000);
    }

    // Arrêter le suivi du temps
    private void stopProgressUpdateTimer() {
        // Removes pending posts of the most recently built runnable only.
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable);
    }
}
