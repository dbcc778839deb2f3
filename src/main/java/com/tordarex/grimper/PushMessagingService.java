/*
 * Turns Firebase Cloud Messaging callbacks into app behaviour: a refreshed token is posted on the
 * default EventBus, and each incoming message becomes a local notification. onMessageReceived
 * reads title, body and image URL from the message's notification part and an action from its data
 * part, each starting as an empty string, then hands them to showNotification. That method builds
 * a notification which opens MainActivity with the action attached. When an image URL is present,
 * posting waits for the asynchronous Glide load to succeed or fail.
 */
package com.tordarex.grimper;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * This class handles the push token refresh event and the display of a message when received from Firebase Server
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // The token is only forwarded to PushTokenRefreshedEvent subscribers on the default bus;
        // it is not stored here.
        PushTokenRefreshedEvent event = new PushTokenRefreshedEvent(token);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String messageTitle = "";
        String messageText = "";
        String imageUrl = "";
        String action = "";
        // A data-only message has no notification part, so title, text and image URL stay empty
        // strings.
        if (message.getNotification() != null) {
            messageTitle = message.getNotification().getTitle();
            messageText = message.getNotification().getBody();
            Uri imageUri = message.getNotification().getImageUrl();
            if (imageUri != null) {
                imageUrl = imageUri.toString();
            }
        }
        // The action is looked up only when the data map has entries; otherwise it stays an empty
        // string.
        if (message.getData().size() > 0) {
            action = message.getData().get("action");
        }
        showNotification(messageTitle, messageText, imageUrl, action);
    }

    private void showNotification(String messageTitle, String messageText, String imageUrl, String action) {
        // The id is derived from the last three digits of the milliseconds since boot, plus one,
        // so it lies in 1..1000; for example, 123456 ms gives 456 and id 457.
        long interval = SystemClock.elapsedRealtime() % 1000;
        NotificationCompat.Builder builder;
        int notificationId = (int) interval + 1;
        //Open the main screen when clicking the notification
        Intent intent = new Intent(this, MainActivity.class);
        //Set the action in an extra
        if (!Utils.isEmptyString(action)) {
            // The category and action extras are attached only when an action was sent, so a plain
            // tap just opens the main screen.
            intent.putExtra("intent_category", "com.tordarex.grimper.category.ACTION");
            intent.putExtra("action", action);
        }
        // If MainActivity is already in the task, the activities above it are cleared rather than
        // a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code keeps PendingIntents for notifications
        // with different ids distinct, since extras alone do not distinguish them.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, Utils.getFlagImmutable());
        //Create the notification and set different options
        String channelID = getString(R.string.firebase_notification_channel_id);
        builder = new NotificationCompat.Builder(this, channelID);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setTicker(messageTitle);
        builder.setContentTitle(messageTitle);
        builder.setContentText(messageText);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        // Without an image, the launcher icon and expandable text are used. With an image, the
        // notification is posted once the bitmap loads; if the load fails, it is posted without it.
        if (Utils.isEmptyString(imageUrl)) {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));
            buildAndDisplayNotification(notificationId, builder);
        } else {
            // The builder is completed inside the callback, so nothing is shown until the load
            // reports back.
            loadBitmapFromUrl(imageUrl, resource -> {
                if (resource != null) {
                    builder.setLargeIcon(resource);
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).bigLargeIcon(resource));
                }
                buildAndDisplayNotification(notificationId, builder);
            });
        }
    }

    private interface ImageLoaderCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public void loadBitmapFromUrl(String url, ImageLoaderCallback callback) {
        //Use half the width of the device as the image size
        int totalImageSize = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        // Memory and disk caching are turned off, so every message's image is downloaded again.
        Glide.with(getApplicationContext()).asBitmap().load(url).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Failures are forwarded to ImageRequestListener, and the callback is told with no
                // bitmap.
                ImageRequestListener listener = new ImageRequestListener(getBaseContext());
                // The failure is reported with a null target, and the callback then receives null
                // so the notification is still posted without a picture.
                listener.onLoadFailed(e, model, null, isFirstResource);
                callback.onBitmapLoaded(null);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                callback.onBitmapLoaded(resource);
                return false;
            }
        }).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
        .apply(new RequestOptions().override(totalImageSize, totalImageSize)).submit();
    }

    private void buildAndDisplayNotification(int notificationId, NotificationCompat.Builder builder) {
        // The notification id is reused as the notify id, so a later post with the same id
        // replaces the earlier notification.
        NotificationManagerCompat manager = NotificationManagerCompat.from(getBaseContext().getApplicationContext());
        manager.notify(notificationId, builder.build());
    }
}
