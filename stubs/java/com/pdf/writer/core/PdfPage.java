/*
 * Stand-in for the com.pdf.writer.core PDF library: not the library's code. A small working PDF
 * writer with only the members that util/PdfDocument and util/ReceiptPdf use: one page, Type 1
 * fonts, text content and RGB images.
 */
package com.pdf.writer.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The single page: its fonts (named /F1, /F2 ... in list order), its images (named by
 * PdfImage.name) and its content stream.
 */
public class PdfPage {

    public final PdfObjectList objects;
    public final List<PdfStream> streams = new ArrayList<>();
    public final List<PdfImage> images = new ArrayList<>();
    private final StringBuilder content = new StringBuilder();

    PdfPage(PdfObjectList objects) {
        this.objects = objects;
    }

    /** Appends content stream operators, such as "BT ... ET" text blocks. */
    public void addContent(String operators) {
        content.append(operators);
    }

    String getContent() {
        return content.toString();
    }
}
