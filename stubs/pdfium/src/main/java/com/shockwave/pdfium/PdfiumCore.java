// Stand-in for the pdfium renderer (com.github.barteksc:pdfium-android), written on Apache PDFBox.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the pdfium renderer's PdfiumCore (com.github.barteksc:pdfium-android), whose native
 * code only runs on Android. It does the same work on the JVM through Apache PDFBox, with only the
 * members the viewer calls. Page indexes out of range give empty results instead of failing.
 */
public class PdfiumCore {

    /**
     * The context is ignored here, unlike pdfium's PdfiumCore, which reads the screen density from
     * it.
     */
    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return newDocument(fd, null);
    }

    /**
     * A password given for a file that has none is ignored, as pdfium does. The file is read
     * whole; closing the stream releases the descriptor.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] bytes;
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            bytes = out.toByteArray();
        }
        PDDocument document = password == null ? Loader.loadPDF(bytes) : Loader.loadPDF(bytes, password);
        return new PdfDocument(document);
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pdDocument.getNumberOfPages();
    }

    /**
     * Only checks the index and hands it back, or -1 when it is out of range, whereas pdfium loads
     * the page natively and returns a pointer to it. Nothing is kept open, so this method has no
     * effect on the other calls here.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        return isValid(doc, pageIndex) ? pageIndex : -1;
    }

    /**
     * This reads the crop box of any valid page without a prior openPage, unlike pdfium, which
     * gives 0 for a page it has not opened. The same holds for getPageHeightPoint.
     */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        if (!isValid(doc, index)) {
            return 0;
        }
        PDPage page = doc.pdDocument.getPage(index);
        return Math.round(isTurned(page) ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        if (!isValid(doc, index)) {
            return 0;
        }
        PDPage page = doc.pdDocument.getPage(index);
        return Math.round(isTurned(page) ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top left corner at (startX, startY)
     * of the bitmap; negative starts render a window of the page.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        // Any valid page is drawn here without openPage, whereas pdfium renders only pages it has
        // opened.
        if (!isValid(doc, pageIndex) || bitmap == null || drawSizeX <= 0 || drawSizeY <= 0) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(startX, startY, drawSizeX, drawSizeY);
            // PDFBox clears the page area with the background colour before drawing.
            graphics.setBackground(Color.WHITE);
            graphics.translate(startX, startY);
            int pageWidth = getPageWidthPoint(doc, pageIndex);
            int pageHeight = getPageHeightPoint(doc, pageIndex);
            new PDFRenderer(doc.pdDocument).renderPageToGraphics(pageIndex, graphics,
                    (float) drawSizeX / Math.max(pageWidth, 1), (float) drawSizeY / Math.max(pageHeight, 1));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.pdDocument.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Link bounds are in PDF user space (origin bottom left), relative to the crop box.
     */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        if (!isValid(doc, pageIndex)) {
            return links;
        }
        try {
            PDPage page = doc.pdDocument.getPage(pageIndex);
            PDRectangle cropBox = page.getCropBox();
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                if (r == null) {
                    continue;
                }
                RectF bounds = new RectF(r.getLowerLeftX() - cropBox.getLowerLeftX(), r.getUpperRightY() - cropBox.getLowerLeftY(),
                        r.getUpperRightX() - cropBox.getLowerLeftX(), r.getLowerLeftY() - cropBox.getLowerLeftY());
                Integer destPage = null;
                String uri = null;
                PDAction action = link.getAction();
                PDDestination destination = link.getDestination();
                if (action instanceof PDActionURI) {
                    uri = ((PDActionURI) action).getURI();
                } else if (action instanceof PDActionGoTo) {
                    destination = ((PDActionGoTo) action).getDestination();
                }
                if (destination != null) {
                    destPage = pageOfDestination(doc, destination);
                }
                links.add(new PdfDocument.Link(bounds, destPage, uri));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return links;
    }

    /**
     * Case-insensitive search; the rectangles are in page points with a top left origin.
     */
    public RectF[] searchTextInPage(PdfDocument doc, int pageIndex, String text) {
        if (!isValid(doc, pageIndex) || text == null || text.isEmpty()) {
            return new RectF[0];
        }
        try {
            PageTextCollector collector = new PageTextCollector();
            collector.setStartPage(pageIndex + 1);
            collector.setEndPage(pageIndex + 1);
            collector.getText(doc.pdDocument);
            List<TextPosition> positions = collector.positions;
            StringBuilder builder = new StringBuilder();
            List<Integer> owners = new ArrayList<>();
            for (int i = 0; i < positions.size(); i++) {
                String unicode = positions.get(i) == null || positions.get(i).getUnicode() == null ? " " : positions.get(i).getUnicode();
                for (int c = 0; c < unicode.length(); c++) {
                    builder.append(unicode.charAt(c));
                    owners.add(i);
                }
            }
            String haystack = builder.toString().toLowerCase(Locale.ROOT);
            String needle = text.toLowerCase(Locale.ROOT);
            List<RectF> rects = new ArrayList<>();
            int from = haystack.indexOf(needle);
            while (from >= 0) {
                RectF box = null;
                for (int c = from; c < from + needle.length(); c++) {
                    TextPosition position = positions.get(owners.get(c));
                    if (position == null) {
                        continue;
                    }
                    RectF glyph = new RectF(position.getXDirAdj(), position.getYDirAdj() - position.getHeightDir(),
                            position.getXDirAdj() + position.getWidthDirAdj(), position.getYDirAdj());
                    if (box == null) {
                        box = glyph;
                    } else if (Math.abs(glyph.bottom - box.bottom) > glyph.height()) {
                        // The match goes on to another line: one box per line.
                        rects.add(box);
                        box = glyph;
                    } else {
                        box.union(glyph);
                    }
                }
                if (box != null) {
                    rects.add(box);
                }
                from = haystack.indexOf(needle, from + needle.length());
            }
            return rects.toArray(new RectF[0]);
        } catch (IOException e) {
            e.printStackTrace();
            return new RectF[0];
        }
    }

    private Integer pageOfDestination(PdfDocument doc, PDDestination destination) throws IOException {
        PDPageDestination pageDestination = null;
        if (destination instanceof PDNamedDestination) {
            pageDestination = doc.pdDocument.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        } else if (destination instanceof PDPageDestination) {
            pageDestination = (PDPageDestination) destination;
        }
        if (pageDestination == null) {
            return null;
        }
        int page = pageDestination.retrievePageNumber();
        if (page < 0) {
            page = pageDestination.getPageNumber();
        }
        return page < 0 ? null : page;
    }

    private boolean isValid(PdfDocument doc, int pageIndex) {
        return doc != null && pageIndex >= 0 && pageIndex < doc.pdDocument.getNumberOfPages();
    }

    private boolean isTurned(PDPage page) {
        return page.getRotation() % 180 != 0;
    }

    /**
     * Keeps every glyph position of the page in reading order; a null entry stands for a space.
     */
    private static class PageTextCollector extends PDFTextStripper {
        final List<TextPosition> positions = new ArrayList<>();

        PageTextCollector() throws IOException {
            setSortByPosition(true);
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
            positions.addAll(textPositions);
            positions.add(null);
        }
    }
}
