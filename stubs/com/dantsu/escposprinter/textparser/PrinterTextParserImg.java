/*
 * Stands in for the ESC/POS library com.dantsu.escposprinter, which no registry here serves. Only
 * what EscPosReceiptPrinter needs: a bitmap as the hex of one ESC/POS raster image (GS v 0), for
 * EscPosPrinter to print from an <img> tag.
 */
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinter;

public class PrinterTextParserImg {
    private PrinterTextParserImg() {}

    /**
     * Bitmaps wider than the paper are scaled down to it. A pixel is printed when it is mostly
     * opaque and darker than mid grey.
     */
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Bitmap bitmap) {
        Bitmap bmp = bitmap;
        int maxWidth = printer.getPrinterWidthPx();
        if (bmp.getWidth() > maxWidth) {
            bmp = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth()), true);
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int bytesPerRow = (width + 7) / 8;
        StringBuilder hex = new StringBuilder((8 + bytesPerRow * height) * 2);
        int[] header = {0x1D, 0x76, 0x30, 0x00, bytesPerRow & 0xFF, (bytesPerRow >> 8) & 0xFF, height & 0xFF, (height >> 8) & 0xFF};
        for (int b : header) appendHex(hex, b);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bmp.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < bytesPerRow; x++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int xx = x * 8 + bit;
                    if (xx >= width) break;
                    int p = row[xx];
                    int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                    if (Color.alpha(p) >= 128 && gray < 128) b |= 0x80 >> bit;
                }
                appendHex(hex, b);
            }
        }
        if (bmp != bitmap) bmp.recycle();
        return hex.toString();
    }

    private static void appendHex(StringBuilder sb, int b) {
        sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
}
