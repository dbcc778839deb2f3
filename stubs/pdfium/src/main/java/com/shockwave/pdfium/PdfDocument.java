// Stand-in for the pdfium renderer (com.github.barteksc:pdfium-android), written on Apache PDFBox.
package com.shockwave.pdfium;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Stand-in for the pdfium renderer's PdfDocument (com.github.barteksc:pdfium-android), backed by
 * Apache PDFBox. Only the members the viewer calls are here.
 */
public class PdfDocument {

    final PDDocument pdDocument;

    PdfDocument(PDDocument pdDocument) {
        this.pdDocument = pdDocument;
    }

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        /**
         * In PDF user space (origin bottom left): top is the upper edge.
         */
        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
