/*
 * Builds a one-page text PDF with a fixed Type1 Courier-Bold font through the PdfWriter library.
 * The constructor registers the font stream on the page. addLine then writes each line as a text
 * object at the current cursor and moves the cursor down one font height. The page is rendered to
 * ISO-8859-1 bytes when saved, and ReceiptPdf reads and moves the package-visible cursor and
 * margin to place images between lines.
 */
package com.telvofen.openedgemobile.util;

import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.pdf.writer.core.PdfPage;
import com.pdf.writer.core.PdfStream;
import com.pdf.writer.core.PdfWriter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfDocument {

    PdfWriter document;

    int fontSize = 12;
    String fontName = "Courier-Bold";
    int pageHeight = 936;
    int pageWidth = 612;
    int marginX = 5;
    /**
     * PDF coordinates start at the bottom-left corner, so the cursor starts at the top edge and
     * moves downward.
     */
    int cursorY = pageHeight;

    public PdfDocument() {
        fontSize = 12;
        fontName = "Courier-Bold";
        marginX = 5;
        pageHeight = 936;
        this.cursorY = pageHeight;
        document = new PdfWriter(pageWidth,pageHeight);
        PdfPage page = document.page;

        PdfStream font = page.objects.create();
        page.objects.add(font);

        String dataToWrite = "";

        dataToWrite += "  /Type /Font\n";
        dataToWrite += "  /Subtype /"+"Type1"+"\n";
        dataToWrite += "  /BaseFont /"+fontName+"\n";

        font.write(dataToWrite);
        // The font is added to both the object list and the page streams. addLine names the font
        // by the stream count.
        page.streams.add(font);
    }

    public final void addLine(String line) {
        // Null or empty lines are skipped and do not move the cursor, so blank lines take no
        // vertical space.
        if((line != null) && !line.equals("")) {
            document.page.addContent("BT\n" + "1 0 0 1 " + Integer.toString(marginX) + " " + Integer.toString(cursorY) + " Tm\n" + "/F" + Integer.toString(document.page.streams.size()) + " " + Integer.toString(fontSize) + " Tf\n" + "(" + line + ") Tj\n" + "ET\n");
            // Each line moves down by the font size. For example, a first line at 936 puts the
            // next at 924.
            cursorY -= fontSize;
        }
    }

    public final boolean saveToFile(String directory, String filename) {
        boolean success = false;

        File dir = new File(directory);
        if (!dir.exists()) {
            // mkdir creates only the last path level, so the parent directory must already exist.
            dir.mkdir();
        }

        try {
            // The extension check ignores case and looks anywhere in the name, so "receipt"
            // becomes "receipt.pdf" while "a.PDF.txt" is left as it is.
            if (!filename.toLowerCase().contains(".pdf")) {
                filename += ".pdf";
            }


            File file = new File(dir, filename);

            // save the contents to the file
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file.getAbsolutePath()));
            // ISO-8859-1 writes each character of the rendered text as exactly one byte.
            dos.write(document.render().getBytes("ISO-8859-1"));
            dos.flush();
            dos.close();
            success = true;

        } catch (IOException e) {
            LogWriter.logWithLevel(PdfDocument.class.getSimpleName(), "Failed to create Local Shuttle Config File",LogLevel.Error);
            success = false;
        }
        return success;
    }

    @Override
    public String toString() {
        return document.render();
    }
}
