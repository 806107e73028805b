/*
 * Renders receipt text and an optional Base64 signature image into receipt.pdf at the root of
 * external storage. The text is split at the first "X_" marker. Lines before the marker are
 * written first, then the image is drawn, then the marker and the lines after it, so the signature
 * sits above its line. Layout is done by moving the PdfDocument cursor, and the image is added as
 * a PDF XObject drawn through a transformation matrix. Any exception is logged and swallowed.
 */
package com.telvofen.openedgemobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.pdf.writer.core.PdfImage;
import com.pdf.writer.core.PdfPage;
import com.pdf.writer.core.PdfWriter;

import java.util.Iterator;

public class ReceiptPdf {

    public static void generate(String toPrint, String base64Image) {

        String[] header = null;
        String[] footer = null;

        // The split happens at the first "X_". For example, "A\nB\nX___\nSig" gives header A, B
        // and footer X___, Sig, because split drops the trailing empty piece.
        if(toPrint.contains("X_")) {
            footer = toPrint.substring(toPrint.indexOf("X_")).split("\n");
            header = toPrint.substring(0,toPrint.indexOf("X_")).split("\n");
        }
        else {
            header = toPrint.split("\n");
        }

        try {
            PdfDocument receiptDoc = new PdfDocument();
            // One line height is left blank at the top before the first header line.
            receiptDoc.cursorY -= receiptDoc.fontSize;

            if(header != null) {
                for(String line : header) {
                    receiptDoc.addLine(line);
                }
            }

            // Print Image
            if(base64Image != null) {

                byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
                Bitmap signatureBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                if(signatureBitmap != null) {
                    // A decoded bitmap whose pixel data is zero bytes is skipped, and the footer
                    // follows the header directly.
                    if (signatureBitmap.getRowBytes() * signatureBitmap.getHeight() > 0) {
                        receiptDoc.cursorY -= receiptDoc.fontSize;
                        // The cursor moves down one line plus half the bitmap height. The image is
                        // drawn upward from this point, so it fills the space just opened.
                        receiptDoc.cursorY -= signatureBitmap.getHeight()/2;

                        PdfWriter writer = receiptDoc.document;
                        int x = receiptDoc.marginX;
                        int y = receiptDoc.cursorY;
                        int boxWidth = signatureBitmap.getWidth()/2;
                        int boxHeight = signatureBitmap.getHeight()/2;
                        PdfImage image = new PdfImage(writer.objects, signatureBitmap);

                        // Scale the image relative to the half-size box
                        float scale;
                        // The width ratio is used when the image is relatively taller than the
                        // box, and the height ratio otherwise, so the aspect ratio is kept. For
                        // example, a 400 by 200 image in a 200 by 100 box takes the height branch,
                        // and scale 0.5 gives 200 by 100.
                        if ((float) image.width / image.height < (float) boxWidth / boxHeight) {
                            scale = (float) boxWidth / image.width;
                        } else {
                            scale = (float) boxHeight / image.height;
                        }
                        int scaledWidth = (int) (image.width * scale);
                        int scaledHeight = (int) (scale * image.height);

                        PdfPage page = writer.page;
                        String imageName = null;
                        boolean alreadyAdded = false;
                        // Reuse an identical image already on the page
                        Iterator<PdfImage> iterator = page.images.iterator();
                        while (iterator.hasNext()) {
                            PdfImage existing = iterator.next();
                            // An image with the same key already on the page is reused by name
                            // instead of being embedded a second time.
                            if (existing.key.equals(image.key)) {
                                imageName = existing.name;
                                alreadyAdded = true;
                                break;
                            }
                        }
                        if (!alreadyAdded) {
                            page.images.add(image);
                            image.stream = image.objects.create();
                            image.objects.add(image.stream);
                            // The dictionary declares RGB pixels that are Flate-compressed and
                            // then ASCII85-encoded. Its Length must match the encoded data written
                            // on the next line.
                            image.stream.dictionary.setContent(" /Type /XObject\n /Subtype /Image\n /Filter [/ASCII85Decode /FlateDecode]\n /Width "
                                    + image.width + "\n /Height " + image.height + "\n /BitsPerComponent " + Integer.toString(PdfImage.bitsPerComponent)
                                    + "\n /Interpolate " + Boolean.toString(PdfImage.interpolate)
                                    + "\n /ColorSpace /DeviceRGB\n /Length " + image.encodedData.length() + "\n");
                            image.stream.writeData(image.encodedData);
                            imageName = image.name;
                        }

                        String translate = "1 0 0 1 " + x + " " + y;
                        String scaleMatrix = scaledWidth + " 0 0 " + scaledHeight + " 0 0";
                        // q and Q save and restore the graphics state, so the translate and scale
                        // matrices apply only to this image and not to the footer text that
                        // follows.
                        page.addContent("q\n" + translate + " cm\n" + "1 0 0 1 0 0" + " cm\n" + scaleMatrix + " cm\n" + imageName + " Do\nQ\n");
                    }
                }
            }

            if(footer != null) {
                for(String line : footer) {
                    receiptDoc.addLine(line);
                }
            }

            // The return value of saveToFile is ignored, and any existing receipt.pdf at that path
            // is overwritten.
            receiptDoc.saveToFile(Environment.getExternalStorageDirectory().getPath(), "receipt.pdf");

        } catch (Exception ex) {
            // Errors from decoding, layout or saving are only logged, so the caller gets no sign
            // that the PDF was not written.
            LogWriter.logError(ReceiptPdf.class.getSimpleName(), ex);
            return;
        }
    }
}
