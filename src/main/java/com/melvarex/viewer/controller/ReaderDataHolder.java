/*
 * Keeps the open document's state in one retained, headless fragment: its folder, name and
 * password, the PDFCore opened from them, cached DocumentPage objects, display options parsed from
 * short codes, and a capped back-navigation stack. newInstance and onCreate store the instance in
 * a static field, and getReaderDataHolder hands that instance out. initialiseCoreWithPassword must
 * succeed before thumbnails, getDisplayedPagesCount and index mapping do real work, because they
 * check or call core. Thumbnails are rendered on one background thread and delivered through a
 * callback and an EventBus event. destroyData cancels that work for good. In two-page mode, view
 * indexes map to page pairs where -1 marks an empty slot, and the pairs are mirrored for
 * right-to-left reading.
 */
package com.melvarex.viewer.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.utils.EnrichmentJSONParser;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderDataHolder extends Fragment{

    public static final String TAG = "reader_data_holder";
    /**
     * Static copies of the last newInstance arguments, used by getReaderDataHolder to rebuild a
     * holder when none is stored; the password is kept only here, so every holder reads the last
     * one set.
     */
    private static String DocumentRootDir; //storage directory of the document
    private String documentRootDir;
    private static String DocumentName;//Document name
    private String documentName;
    private static String Password; //password for encrypted document
    private PDFCore core;
    private int documentPagesCount;
    private final SparseArray<DocumentPage> documentPages = new SparseArray<>();
    private ReadingDirection readingDirection;
    private PageScaleMode pageScaleMode;
    private LandscapeMode landscapeMode;
    /**
     * Most recent page on top; pushPageIndexToStack caps it at six entries.
     */
    private Stack<Integer> previousPageStack = new Stack<>();
    private int readerBackgroundColor;
    private int linksColor;
    private String contentId;
    private boolean zoomingDisabled;

    /**
     * Set by newInstance and again by onCreate, so the most recently created or re-created
     * fragment wins.
     */
    private static ReaderDataHolder readerDataHolder;

    /**
     * A single thread runs thumbnail tasks one at a time, in the order they are submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is written on the caller's thread and read inside the worker's page
     * loop.
     */
    private volatile boolean isThumbTaskCancelled;

    public static ReaderDataHolder newInstance(Context context, String  documentRootDir, String documentName, String  documentPassword) {
    	
        ReaderDataHolder fragment = new ReaderDataHolder();
        readerDataHolder = fragment;
        DocumentRootDir = documentRootDir;
        fragment.documentRootDir = DocumentRootDir;
        DocumentName = documentName;
        fragment.documentName = DocumentName;
        Password = documentPassword;
        
        return fragment;
    }

    public static ReaderDataHolder getReaderDataHolder(){
        if (readerDataHolder == null){
            // Rebuilds from the static copies with a null context.
            return newInstance(null,
                    DocumentRootDir, DocumentName, Password);
        }
        return readerDataHolder;
    }

    private static native String getPDFKey(String pidKey);

    /**
     * The key comes from the native method, fed with the static password.
     */
    public String getPDFKey() {
        String pid32 = Password;
        return getPDFKey(pid32);
    }

    /**
     * On any exception the trace is printed and core and documentPagesCount keep their old values
     * (null and 0 on a first failure), so later calls that check core do nothing.
     */
    public void initialiseCoreWithPassword(Context ctx) {
        try {
            String pdfKey = getPDFKey();
            core = new PDFCore(ctx, getDocumentPath(), pdfKey);
            documentPagesCount = core.getPageCount();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Fragment's instance is retained across Activity instances
        setRetainInstance(true);
        // Re-registers the re-created fragment as the static instance returned by
        // getReaderDataHolder.
        readerDataHolder = this;
    }

    public interface ThumbnailCallback{
        void onExtractionCompleted(Bitmap bitmap);
    }

    /**
     * Pages whose cached .bin file already exists are skipped, and nothing here writes those
     * files. The callback also receives null bitmaps, but the event is posted only for non-null
     * ones. The cancel flag is checked after each page, so at most the current page finishes after
     * destroyData.
     */
    public void extractThumbnailsFromDocument(int thumbnailSize, ThumbnailCallback thumbnailCallback) {
        if (core != null) {
            FutureTask<Void> future = new FutureTask<>(() -> {
                // File.getPath drops the trailing slash, so root "/a" gives "/a/thumbCache/3.bin"
                // for page 3, the same file getThumbnailPathAtIndex names.
                String thumbCachePath = String.format(Locale.US, "%s/thumbCache/", documentRootDir);
                File thumbCacheDirectory = new File(thumbCachePath);
                if (!thumbCacheDirectory.exists()) {
                    thumbCacheDirectory.mkdirs();
                }
                for (int i = 0; i < core.getPageCount(); i++) {
                    String thumbPath = String.format(Locale.US, "%s/%d.bin", thumbCacheDirectory.getPath(), i);
                    if (!(new File(thumbPath)).exists()) {
                        Bitmap thumbnail = core.thumbOfPageAtPosition(i, thumbnailSize);
                        if (thumbnailCallback != null) {
                            thumbnailCallback.onExtractionCompleted(thumbnail);
                        }
                        if (thumbnail != null){
                            EventBus.getDefault().post(new ThumbnailExtractedEvent(thumbnail , i));
                        }
                    }
                    if (isThumbTaskCancelled){
                        break;
                    }
                }
                return null;
            });
            // After destroyData the executor is shut down and the task is dropped without notice.
            if (!executorService.isShutdown()) {
                // Reset only here, so a request after destroyData does not lift its cancel.
                isThumbTaskCancelled = false;
                executorService.execute(future);
            }
        }
    }

    /**
     * Renders the one page every time, whether or not a cached file exists. Out-of-range indexes
     * or a missing core return without calling the callback, and a null bitmap is not passed on.
     */
    public void extractThumbnailForPage(int pageIndex, int thumbnailSize, ThumbnailCallback thumbnailCallback) {
        if (core == null || pageIndex < 0 || pageIndex >= core.getPageCount()) {
            return;
        }
        FutureTask<Void> future = new FutureTask<>(() -> {
            String thumbCachePath = String.format(Locale.US, "%s/thumbCache/", documentRootDir);
            File thumbCacheDirectory = new File(thumbCachePath);
            String thumbPath = String.format(Locale.US, "%s/%d.bin", thumbCacheDirectory.getPath(), pageIndex);
            File thumbFile = new File(thumbPath);
            Bitmap thumbnail = core.thumbOfPageAtPosition(pageIndex, thumbnailSize);
            if (thumbnail != null && thumbnailCallback != null) {
                thumbnailCallback.onExtractionCompleted(thumbnail);
            }
            return null;
        });
        if (!executorService.isShutdown()) {
            isThumbTaskCancelled = false;
            executorService.execute(future);
        }
    }

    public PDFCore getPDFCore() {
        return core;
    }

    /**
     * Calls core directly, so it needs a successful initialiseCoreWithPassword first.
     */
    public int getDisplayedPagesCount(){
        return core.getDisplayedPagesCount();
    }

    /**
     * Cached when the core is initialised; it stays 0 until one initialisation succeeds.
     */
    public int getDocumentPagesCount(){
        return documentPagesCount;
    }

    /**
     * Returns null for any index never added.
     */
    public DocumentPage getDocumentPageAtIndex(int index){
        return documentPages.get(index);
    }

    public void addDocumentPageAtIndex(DocumentPage documentPage, int index){
        documentPages.put(index, documentPage);
    }

    public String getDocumentPath(){
        return documentRootDir + File.separator + documentName;
    }

    public String getEnrichmentPath(){
        return documentRootDir + File.separator + "enrichment" + File.separator;
    }

    public String getIssueRootPath(){
        return documentRootDir + File.separator;
    }

    public String getThumbnailPathAtIndex(int index){
        return documentRootDir + "/thumbCache/" + index + ".bin";
    }

    public String getDocumentName(){
        return documentName;
    }

    public ReadingDirection getReadingDirection(){
        return readingDirection;
    }

    /**
     * Only the exact code "RL" selects right-to-left; null or any other value gives left-to-right.
     * If core is not yet created, it is not told.
     */
    public void setReadingDirection(String readingDirection){
        this.readingDirection = TextUtils.equals(readingDirection, "RL")
                ? ReadingDirection.RIGHT_TO_LEFT : ReadingDirection.LEFT_TO_RIGHT;
        if (core != null){
            core.setReadingInverted(this.readingDirection == ReadingDirection.RIGHT_TO_LEFT);
        }
    }

    public void setReaderBackgroundColor(int readerBackgroundColor){
        this.readerBackgroundColor = readerBackgroundColor;
    }

    public int getReaderBackgroundColor(){
        return readerBackgroundColor;
    }

    public void setLinkColor(int linksColor){
        this.linksColor = linksColor;
    }

    public int getLinksColor(){
        return linksColor;
    }

    public void setContentId(String contentId){
        this.contentId = contentId;
    }

    public String getContentId(){
        return contentId;
    }

    /**
     * shutdownNow interrupts the running task and discards queued ones. The flag also stops the
     * page loop if rendering ignores the interrupt. The executor cannot restart, so later
     * extraction requests are ignored.
     */
    public void destroyData(){
        isThumbTaskCancelled = true;
        executorService.shutdownNow();
    }

    /**
     * Reads published_v1.json from the enrichment folder. Only JSONException is caught: malformed
     * JSON is logged and parsing is skipped.
     */
    public void fillEnrichmentDataFromLocalJson(){
        try {
            String decrepted = ReaderUtils.readClearDataFromLocalFile(getEnrichmentPath(), "published_v1.json");
            JSONObject jsonObject = new JSONObject(decrepted);
            EnrichmentJSONParser.parseJson(jsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public LandscapeMode getLandscapeMode(){
        return landscapeMode;
    }

    /**
     * "S" gives single page and "D" gives double page; null or any other value allows both.
     */
    public void setLandscapeMode(String landscapeMode){
        if (TextUtils.equals(landscapeMode, "S")){
            this.landscapeMode = LandscapeMode.SINGLE_PAGE_ONLY;
        } else if (TextUtils.equals(landscapeMode, "D")){
            this.landscapeMode = LandscapeMode.DOUBLE_PAGE_ONLY;
        } else {
            this.landscapeMode = LandscapeMode.ALL_AVAILABLE;
        }
    }

    public PageScaleMode getPageScaleMode(){
        return pageScaleMode;
    }

    /**
     * Only the exact, case-sensitive "Fit" gives aspect-fit; everything else, including null,
     * gives fill.
     */
    public void setPageScaleMode(String pageScaleMode){
        if (TextUtils.equals(pageScaleMode, "Fit")){
            this.pageScaleMode = PageScaleMode.ASPECT_FIT;
        } else {
            this.pageScaleMode = PageScaleMode.ASPECT_FILL;
        }
    }

    /**
     * Returns an empty list without a core, and [viewIndex] in single-page mode. In two-page
     * left-to-right mode view 0 is [-1, 0], so the cover stands alone on the right, and view 2 is
     * [3, 4]. With four pages, view 2 is [3, -1] because 2*2 equals the count. In right-to-left
     * mode the order is reversed: view 0 is [0, -1] and view 1 is [2, 1].
     */
    public List<Integer> convertViewIndexToPageIndex(int viewIndex){
        List<Integer> result = new ArrayList<>();
        if (core == null){
            return result;
        }
        if (core.getDisplayedPagesCount() == 2){
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT){
                if(viewIndex == 0){
                    result.add(0);
                    result.add(-1);
                } else {
                    if (viewIndex * 2 == documentPagesCount){
                        result.add(-1);
                    } else {
                        result.add(viewIndex * 2);
                    }
                    result.add(viewIndex * 2 - 1);
                }
            } else {
                if(viewIndex == 0){
                    result.add(-1);
                    result.add(0);
                } else {
                    result.add(viewIndex * 2 - 1);
                    if (viewIndex * 2 == documentPagesCount){
                        result.add(-1);
                    }else {
                        result.add(viewIndex * 2);
                    }
                }
            }
        } else {
            result.add(viewIndex);
        }
        return result;
    }

    /**
     * Mirrors the raw indexes, reading direction and count from the static holder. In two-page
     * mode with an odd count, a page p becomes count-p-2 and -1 becomes count-1. With 5 pages,
     * view 1 [2, 1] gives [1, 2], and view 2 [4, 3] gives [-1, 0]. Otherwise p becomes count-p-1
     * and -1 is kept. With 4 pages, view 0 [0, -1] gives [3, -1].
     */
    public List<Integer> getPageIndexForViewIndex(int viewIndex){
        List<Integer> result = convertViewIndexToPageIndex(viewIndex);
        if (core != null && !result.isEmpty() && readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT){
            for (int i = 0; i < result.size(); i++) {
                int mirroredRefIndex;
                if (core.getDisplayedPagesCount() == 2 && readerDataHolder.getDocumentPagesCount() % 2 == 1){
                    if (result.get(i) != -1){
                        mirroredRefIndex = readerDataHolder.getDocumentPagesCount() - result.get(i) - 2;
                    } else {
                        mirroredRefIndex = readerDataHolder.getDocumentPagesCount() - 1;
                    }
                    result.set(i, mirroredRefIndex);
                } else {
                    if (result.get(i) != -1){
                        mirroredRefIndex = readerDataHolder.getDocumentPagesCount() - result.get(i) - 1;
                        result.set(i, mirroredRefIndex);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The same index twice in a row is pushed once. The Integer from peek is unboxed, so values
     * are compared, not references. Once a push brings the size to 7, the bottom entry is removed,
     * so at most 6 remain.
     */
    public void pushPageIndexToStack(int index){
        if (previousPageStack.isEmpty() || previousPageStack.peek() != index){
            previousPageStack.push(index);
            if (previousPageStack.size() >= 7){
                previousPageStack.remove(0);
            }
        }
    }

    public boolean doPreviousPageButtonShouldBeDisplayed(){
        return !previousPageStack.isEmpty();
    }

    /**
     * Returns -1 when the stack is empty, an index no page uses.
     */
    public int popLastPageIndexFromStack(){
        if (!previousPageStack.isEmpty()){
            return previousPageStack.pop();
        } else {
            return -1;
        }
    }

    public void clearPreviousPageStack(){
        if (!previousPageStack.isEmpty()){
            previousPageStack.clear();
        }
    }

    public boolean isZoomingDisabled(){
        return zoomingDisabled;
    }

    public void setZoomingDisabled(boolean zoomingDisabled){
        this.zoomingDisabled = zoomingDisabled;
    }

    public enum ReadingDirection{
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    public enum PageScaleMode{
        ASPECT_FIT, ASPECT_FILL
    }

    public enum LandscapeMode{
        SINGLE_PAGE_ONLY, DOUBLE_PAGE_ONLY, ALL_AVAILABLE
    }

    public enum ReaderOrientation{
        PORTRAIT_ONLY, LANDSCAPE_ONLY, ALL_AVAILABLE
    }

}
