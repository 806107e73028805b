/*
 * Stand-in for the com.pdf.writer.core PDF library: not the library's code. A small working PDF
 * writer with only the members that util/PdfDocument and util/ReceiptPdf use: one page, Type 1
 * fonts, text content and RGB images.
 */
package com.pdf.writer.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-page PDF 1.4 document. render() gives the whole file as text with one character per
 * byte (ISO-8859-1).
 */
public class PdfWriter {

    // Objects 1 to 4 are the catalog, the page tree, the page and its content stream; the
    // document's own objects follow.
    private static final int FIRST_OBJECT = 5;

    public final PdfObjectList objects = new PdfObjectList();
    public final PdfPage page = new PdfPage(objects);
    private final int width;
    private final int height;

    public PdfWriter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String render() {
        StringBuilder fonts = new StringBuilder();
        for (int i = 0; i < page.streams.size(); i++) {
            fonts.append(" /F").append(i + 1).append(' ').append(number(page.streams.get(i))).append(" 0 R");
        }
        StringBuilder images = new StringBuilder();
        for (PdfImage image : page.images) {
            images.append(' ').append(image.name).append(' ').append(number(image.stream)).append(" 0 R");
        }
        String content = page.getContent();

        List<String> bodies = new ArrayList<>();
        bodies.add("<< /Type /Catalog /Pages 2 0 R >>\n");
        bodies.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>\n");
        bodies.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]\n"
                + "   /Resources << /ProcSet [/PDF /Text /ImageC] /Font <<" + fonts + " >> /XObject <<" + images + " >> >>\n"
                + "   /Contents 4 0 R >>\n");
        bodies.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\n");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < bodies.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(bodies.get(i)).append("endobj\n");
        }
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(objects.get(i).render(FIRST_OBJECT + i));
        }

        int xref = pdf.length();
        pdf.append("xref\n0 ").append(offsets.size() + 1).append('\n');
        pdf.append("0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\n");
        pdf.append("startxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }

    private int number(PdfStream stream) {
        return FIRST_OBJECT + objects.indexOf(stream);
    }
}
