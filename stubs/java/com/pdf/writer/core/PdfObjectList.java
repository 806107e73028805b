/*
 * Stand-in for the com.pdf.writer.core PDF library: not the library's code. A small working PDF
 * writer with only the members that util/PdfDocument and util/ReceiptPdf use: one page, Type 1
 * fonts, text content and RGB images.
 */
package com.pdf.writer.core;

import java.util.ArrayList;

/**
 * The document's indirect objects, numbered in list order when the document is rendered.
 */
public class PdfObjectList extends ArrayList<PdfStream> {

    /** A new, empty object; add() puts it into the document. */
    public PdfStream create() {
        return new PdfStream();
    }
}
