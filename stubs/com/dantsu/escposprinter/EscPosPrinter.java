/*
 * Stands in for the ESC/POS library com.dantsu.escposprinter, which no registry here serves. Only
 * what EscPosReceiptPrinter needs: it turns the formatted text the receipt is built as into plain
 * ESC/POS bytes, sends them over the Bluetooth connection and cuts the paper.
 *
 * Formatted text: one printed line per '\n'. [L], [C] and [R] start a column aligned left, centre
 * or right; a line with several columns splits its characters evenly among them. Inside a column,
 * <b>..</b> is bold, <font size='big'|'big-2'|'big-3'>..</font> is double, triple or quadruple
 * size, and <img>hex</img> sends the hex-encoded raster image made by PrinterTextParserImg.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final Pattern COLUMN = Pattern.compile("\\[([LCR])\\]");
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private final BluetoothConnection connection;
    private final int widthPx;
    private final int charsPerLine;
    private boolean bold;
    private int size;

    /** Connects at once, so a printer that cannot be reached fails before the text is built. */
    public EscPosPrinter(BluetoothConnection connection, int printerDpi, float printerWidthMM, int charsPerLine) throws IOException {
        this.connection = connection;
        this.widthPx = Math.round(printerWidthMM / 25.4f * printerDpi);
        this.charsPerLine = charsPerLine;
        connection.connect();
    }

    /** Printable width in dots: 48 mm at 203 dpi gives 384. */
    public int getPrinterWidthPx() {
        return widthPx;
    }

    public void printFormattedTextAndCut(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {ESC, '@'});
        bold = false;
        size = 0;
        for (String line : text.split("\n")) printLine(out, line);
        style(out, false, 0);
        out.write(new byte[] {'\n', '\n', '\n', GS, 'V', 1});
        connection.write(out.toByteArray());
    }

    public void disconnectPrinter() throws IOException {
        connection.disconnect();
    }

    private void printLine(ByteArrayOutputStream out, String line) throws IOException {
        List<Character> aligns = new ArrayList<Character>();
        List<String> columns = new ArrayList<String>();
        Matcher m = COLUMN.matcher(line);
        int start = 0;
        char align = 'L';
        while (m.find()) {
            if (m.start() > start) { aligns.add(align); columns.add(line.substring(start, m.start())); }
            align = m.group(1).charAt(0);
            start = m.end();
        }
        aligns.add(align);
        columns.add(line.substring(start));

        if (columns.size() == 1) {
            out.write(new byte[] {ESC, 'a', (byte) (align == 'C' ? 1 : align == 'R' ? 2 : 0)});
            if (writeRuns(out, columns.get(0))) out.write('\n');
            return;
        }
        out.write(new byte[] {ESC, 'a', 0});
        int share = charsPerLine / columns.size();
        for (int i = 0; i < columns.size(); i++) {
            int pad = Math.max(0, share - visibleWidth(columns.get(i)));
            char a = aligns.get(i);
            boolean last = i == columns.size() - 1;
            int before = a == 'R' ? pad : a == 'C' ? pad / 2 : 0;
            spaces(out, before);
            writeRuns(out, columns.get(i));
            if (!last) spaces(out, pad - before);
        }
        out.write('\n');
    }

    /** Writes the column's text and images; returns false when it held only an image. */
    private boolean writeRuns(ByteArrayOutputStream out, String s) throws IOException {
        boolean b = false;
        int sz = 0;
        boolean textSeen = s.indexOf("<img>") < 0;
        int i = 0;
        while (i < s.length()) {
            int tagEnd = s.charAt(i) == '<' ? s.indexOf('>', i) : -1;
            if (tagEnd > 0) {
                String tag = s.substring(i + 1, tagEnd);
                if (tag.equals("b")) { b = true; i = tagEnd + 1; continue; }
                if (tag.equals("/b")) { b = false; i = tagEnd + 1; continue; }
                if (tag.startsWith("font size=")) { sz = sizeCode(tag.substring(10).replace("'", "").replace("\"", "")); i = tagEnd + 1; continue; }
                if (tag.equals("/font")) { sz = 0; i = tagEnd + 1; continue; }
                if (tag.equals("img")) {
                    int close = s.indexOf("</img>", tagEnd);
                    if (close < 0) close = s.length();
                    out.write(hexToBytes(s.substring(tagEnd + 1, close).trim()));
                    i = Math.min(s.length(), close + 6);
                    continue;
                }
            }
            int next = s.indexOf('<', i + 1);
            if (next < 0) next = s.length();
            String text = s.substring(i, next);
            if (text.trim().length() > 0) textSeen = true;
            style(out, b, sz);
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            i = next;
        }
        style(out, false, 0);
        return textSeen;
    }

    /** Characters the column takes on the line, counting the width of enlarged text. */
    private static int visibleWidth(String s) {
        int width = 0;
        int mul = 1;
        int i = 0;
        while (i < s.length()) {
            int tagEnd = s.charAt(i) == '<' ? s.indexOf('>', i) : -1;
            if (tagEnd > 0) {
                String tag = s.substring(i + 1, tagEnd);
                if (tag.startsWith("font size=")) mul = ((sizeCode(tag.substring(10).replace("'", "").replace("\"", "")) >> 4) & 0xF) + 1;
                else if (tag.equals("/font")) mul = 1;
                i = tagEnd + 1;
                continue;
            }
            width += mul;
            i++;
        }
        return width;
    }

    /** GS ! n: the high nibble widens, the low nibble heightens. */
    private static int sizeCode(String name) {
        if ("big".equals(name)) return 0x11;
        if ("big-2".equals(name)) return 0x22;
        if ("big-3".equals(name)) return 0x33;
        return 0;
    }

    private void style(ByteArrayOutputStream out, boolean b, int sz) {
        if (b != bold) { out.write(ESC); out.write('E'); out.write(b ? 1 : 0); bold = b; }
        if (sz != size) { out.write(GS); out.write('!'); out.write(sz); size = sz; }
    }

    private void spaces(ByteArrayOutputStream out, int n) {
        style(out, false, 0);
        for (int k = 0; k < n; k++) out.write(' ');
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int k = 0; k < bytes.length; k++) {
            bytes[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return bytes;
    }
}
