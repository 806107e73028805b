/*
 * Stand-in for the com.pdf.writer.core PDF library: not the library's code. A small working PDF
 * writer with only the members that util/PdfDocument and util/ReceiptPdf use: one page, Type 1
 * fonts, text content and RGB images.
 */
package com.pdf.writer.core;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * An RGB image taken from a Bitmap, drawn over white where it is transparent. encodedData is the
 * pixel data Flate-compressed and then ASCII85-encoded, for a stream with
 * /Filter [/ASCII85Decode /FlateDecode]. Images with the same pixels have the same key and name.
 */
public class PdfImage {

    public static final int bitsPerComponent = 8;
    public static final boolean interpolate = false;

    public final PdfObjectList objects;
    public final int width;
    public final int height;
    public final String key;
    /** The resource name used with Do, for example "/Im200x100-1a2b3c". */
    public final String name;
    public final String encodedData;
    /** The image's object, set by the caller when the image goes on the page. */
    public PdfStream stream;

    public PdfImage(PdfObjectList objects, Bitmap bitmap) {
        this.objects = objects;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            int alpha = pixels[i] >>> 24;
            for (int c = 0; c < 3; c++) {
                int value = (pixels[i] >> (16 - 8 * c)) & 0xFF;
                rgb[i * 3 + c] = (byte) ((value * alpha + 255 * (255 - alpha)) / 255);
            }
        }
        key = width + "x" + height + "-" + Integer.toHexString(Arrays.hashCode(pixels));
        name = "/Im" + key;
        encodedData = ascii85(deflate(rgb));
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            out.write(buffer, 0, count);
        }
        deflater.end();
        return out.toByteArray();
    }

    private static String ascii85(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length; i += 4) {
            int count = Math.min(4, data.length - i);
            long group = 0;
            for (int j = 0; j < 4; j++) {
                group = (group << 8) | (j < count ? data[i + j] & 0xFF : 0);
            }
            if (group == 0 && count == 4) {
                out.append('z');
            } else {
                char[] digits = new char[5];
                for (int j = 4; j >= 0; j--) {
                    digits[j] = (char) ('!' + group % 85);
                    group /= 85;
                }
                // A final group of n bytes is written as n + 1 characters.
                out.append(digits, 0, count + 1);
            }
            // Line breaks are ignored by the decoder and keep lines short.
            if ((i / 4) % 16 == 15) {
                out.append('\n');
            }
        }
        return out.append("~>").toString();
    }
}
