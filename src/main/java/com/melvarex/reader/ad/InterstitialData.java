/*
 * Holds one interstitial's settings, read from a JSON object or rebuilt from a Parcel so it can
 * travel in fragment arguments, and fetches its picture ahead of display. preloadImage picks one
 * source: a remote image loaded through Glide on a background thread when imageURL starts with
 * "http", otherwise a thumbnail of a document page chosen by targetPage. The fetched bitmap is
 * kept in cachedImage, which the manager checks before showing an item and the view draws instead
 * of loading again.
 */
package com.melvarex.reader.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.melvarex.viewer.controller.ReaderDataHolder;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class InterstitialData implements Parcelable {

    private String identifier;
    private String name;
    private String imageURL;
    private String url;
    private Bitmap cachedImage;
    private int targetPage;
    private long interstitialDuration;
    private long skip;
    private long start;

    /**
     * Missing keys fall back to defaults: empty strings, targetPage 0 meaning no page, duration
     * and skip -1 meaning no timer, and start 0 meaning show at once.
     */
    public InterstitialData(JSONObject json) {
        this.identifier = json.optString("id");
        this.name = json.optString("name");
        this.imageURL = json.optString("imageUrl");
        this.url = json.optString("url");
        this.targetPage = json.optInt("targetPage", 0);
        this.interstitialDuration = json.optLong("duration", -1);
        this.skip = json.optLong("skip", -1);
        this.start = json.optLong("start", 0);
    }

    public InterstitialData() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value. cachedImage is not written, so a copy read from a parcel
     * starts with no bitmap.
     */
    protected InterstitialData(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        imageURL = in.readString();
        url = in.readString();
        targetPage = in.readInt();
        interstitialDuration = in.readLong();
        skip = in.readLong();
        start = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(imageURL);
        dest.writeString(url);
        dest.writeInt(targetPage);
        dest.writeLong(interstitialDuration);
        dest.writeLong(skip);
        dest.writeLong(start);
    }

    public static final Creator<InterstitialData> CREATOR = new Creator<InterstitialData>() {
        @Override
        public InterstitialData createFromParcel(Parcel in) {
            return new InterstitialData(in);
        }

        @Override
        public InterstitialData[] newArray(int size) {
            return new InterstitialData[size];
        }
    };

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getUrl() {
        return url;
    }

    public int getTargetPage() {
        return targetPage;
    }

    public long getInterstitialDuration() {
        return interstitialDuration;
    }

    public long getSkip() {
        return skip;
    }

    public long getStart() {
        return start;
    }

    public Bitmap getCachedImage() {
        return cachedImage;
    }

    /**
     * Returns at once; the bitmap arrives later on another thread or through the thumbnail
     * callback, so cachedImage stays null until then.
     */
    public void preloadImage(Context context) {
        // image URL
        if (isValidImageURL()) {
            new Thread(() -> {
                try {
                    FutureTarget<Bitmap> future = Glide.with(context)
                            .asBitmap()
                            .load(this.imageURL)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(false)
                            .submit();

                    // Blocks only the worker thread; a failed load is logged and leaves
                    // cachedImage null.
                    cachedImage = future.get(); // block until loaded
                    Glide.with(context).clear(future); // release target
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();

        }
        // Target page
        else if (getTargetPage() != 0) {
            ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
            int totalPages = readerDataHolder.getDocumentPagesCount();
            // A positive targetPage counts from 1 at the start and a negative one counts back from
            // the end: with 10 pages, 3 gives index 2 and -1 gives index 9.
            int pageIndex = getTargetPage() > 0
                    ? this.getTargetPage() - 1
                    : totalPages + this.getTargetPage();

            // Out of range pages, such as 12 or -11 in a 10 page document, are skipped and nothing
            // is cached.
            if (pageIndex < 0 || pageIndex >= totalPages){
                return;
            }

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // The thumbnail is rendered at the screen width in pixels.
            readerDataHolder.extractThumbnailForPage(pageIndex, metrics.widthPixels, new ReaderDataHolder.ThumbnailCallback(){
                @Override
                public void onExtractionCompleted(Bitmap thumbnail){
                    cachedImage = thumbnail;
                }
            });


        }
    }



    /**
     * Decides the source in both preloadImage and the view: a URL that does not start with "http"
     * falls through to the target page.
     */
    public boolean isValidImageURL() {
        return imageURL != null && !imageURL.isEmpty() && imageURL.startsWith("http");
    }
}
