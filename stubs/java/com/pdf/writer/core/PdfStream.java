/*
 * Stand-in for the com.pdf.writer.core PDF library: not the library's code. A small working PDF
 * writer with only the members that util/PdfDocument and util/ReceiptPdf use: one page, Type 1
 * fonts, text content and RGB images.
 */
package com.pdf.writer.core;

/**
 * An indirect object: a dictionary, followed by stream data when there is any.
 */
public class PdfStream {

    public final Dictionary dictionary = new Dictionary();
    private String data;

    /** Appends dictionary entries such as "  /Type /Font\n". */
    public void write(String entries) {
        dictionary.content += entries;
    }

    /** The stream data; the dictionary must give its /Length. */
    public void writeData(String data) {
        this.data = data;
    }

    String render(int number) {
        StringBuilder out = new StringBuilder();
        out.append(number).append(" 0 obj\n<<\n").append(dictionary.content).append(">>\n");
        if (data != null) {
            out.append("stream\n").append(data).append("\nendstream\n");
        }
        return out.append("endobj\n").toString();
    }

    public static class Dictionary {
        String content = "";

        public void setContent(String content) {
            this.content = content;
        }
    }
}
