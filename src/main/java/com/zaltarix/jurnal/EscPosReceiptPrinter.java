/*
 * Builds a receipt as the escpos library's formatted text from a TransactionData, prints it on a
 * paired Bluetooth thermal printer from a background thread, and reports the outcome with a toast.
 * print starts the thread. printNow opens the connection and always disconnects. buildReceipt
 * assembles the lines in order: optional logo, header, date and document number, customer, one of
 * three mode-specific bodies, payment status, optional signature and selfie images, and a closing
 * banner followed by a rendered text image. Every text helper runs its input through sanitize and
 * falls back to wrapped lines when the 32-character line or the 16-character half column would
 * overflow.
 */
package com.zaltarix.jurnal;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;
import android.widget.Toast;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EscPosReceiptPrinter {
    // Untuk kertas 48mm, Font A sekitar 32 karakter per baris.
    private static final int CHARS_PER_LINE = 32;
    /**
     * Half of the 32-character line. It is the width of each [L]/[R] column and the character
     * budget for double-size "big" text.
     */
    private static final int COL_CHARS = 16;

    private EscPosReceiptPrinter() {}

    /**
     * Returns silently when any argument is null. The Bluetooth I/O runs on a new thread named
     * "thermal-printer", so the caller is never blocked and learns the result only through a
     * toast.
     */
    public static void print(final Activity activity, final BluetoothDevice device, final TransactionData data) {
        if (activity == null || device == null || data == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printNow(activity, device, data);
                    toast(activity, "Nota berhasil dikirim ke " + safeDeviceName(device) + ".", Toast.LENGTH_LONG);
                } catch (Exception e) {
                    String reason = e.getMessage();
                    // Falls back to the exception's simple class name when the message is null or
                    // empty, so the toast never ends right after "Gagal PRINT: ".
                    if (reason == null || reason.length() == 0) reason = e.getClass().getSimpleName();
                    toast(activity, "Gagal PRINT: " + reason + "\n\nPastikan printer menyala, sudah dipasangkan, dan tidak sedang terhubung ke HP/aplikasi lain.", Toast.LENGTH_LONG);
                }
            }
        }, "thermal-printer").start();
    }

    private static void printNow(Activity activity, BluetoothDevice device, TransactionData data) throws Exception {
        // Runs before any connection is opened, so a validation exception reaches the failure
        // toast without touching the printer.
        data.ensureValid();
        EscPosPrinter printer = null;
        try {
            // 32 karakter = sekitar 48mm untuk Font A umum printer thermal kecil.
            printer = new EscPosPrinter(new BluetoothConnection(device), 203, 48f, CHARS_PER_LINE);
            printer.printFormattedTextAndCut(buildReceipt(activity, printer, data));
        } finally {
            // Disconnecting in finally releases the Bluetooth link even when printing throws. A
            // disconnect error is swallowed so it cannot replace the original exception.
            if (printer != null) {
                try { printer.disconnectPrinter(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Takes the printer because PrinterTextParserImg needs it to turn bitmaps into hex. Every line
     * starts with an [L], [C] or [R] alignment tag for the library's parser.
     */
    private static String buildReceipt(Activity activity, EscPosPrinter p, TransactionData data) {
        StringBuilder b = new StringBuilder();

        String logoHex = logoHex(activity, p);
        // An empty string means the logo was missing or failed to convert, and the image line is
        // skipped.
        if (logoHex.length() > 0) b.append("[C]<img>").append(logoHex).append("</img>\n");

        bigCenter(b, "CV. SRI REJEKI", "big");
        bigCenter(b, "HORN JEMBER", "big");
        bigCenter(b, "SPPG".equals(data.mode) ? "BUKTI PENGIRIMAN" : "NOTA PENJUALAN", "big");
        line(b, "[C]================================");

        meta(b, "Tanggal", data.dateText);
        meta(b, data.documentLabel(), data.transactionNo);
        line(b, "[L]Pelanggan :");

        String customer = sanitize(data.customer).toUpperCase(Locale.US);
        if (customer.length() == 0) customer = "UMUM";
        // Names of up to 16 characters fit one double-size line. Longer names are wrapped at 32 in
        // normal-size bold, so a 20-character name becomes one centred bold line.
        if (customer.length() <= COL_CHARS) {
            bigCenter(b, customer, "big");
        } else {
            for (String part : wrap(customer, CHARS_PER_LINE)) line(b, "[C]<b>" + part + "</b>");
        }

        // Any mode other than these two, including null, gets the general body.
        if ("SPPG".equals(data.mode)) renderSppg(b, data);
        else if ("EGGTRAY".equals(data.mode)) renderEggTray(b, data);
        else renderGeneral(b, data);

        if (data.paymentStatus != null && data.paymentStatus.trim().length() > 0) bigCenter(b, sanitize(data.paymentStatus).toUpperCase(Locale.US), "big");

        // The signature is scaled to at most 200 px wide and the selfie to at most 256 px. Either
        // block is left out when its Base64 is blank or does not decode to a bitmap.
        imageBlock(b, activity, p, "TANDA TANGAN PENERIMA", data.signatureBase64, 200);
        imageBlock(b, activity, p, "SELFIE PENERIMA", data.selfieBase64, 256);

        line(b, "[C]================================");
        bigCenter(b, "TERIMA KASIH", "big");

        String java = javaneseHex(p);
        if (java.length() > 0) b.append("[C]<img>").append(java).append("</img>\n");
        line(b, "[L]");
        return b.toString();
    }

    /**
     * With one session, its items print under a single heading. With several, each gets a numbered
     * heading and, if it has more than one item, its own subtotal. Crate reconciliation, optional
     * cashback and the grand total follow. When sessions is null or empty, nothing is printed, not
     * even the total.
     */
    private static void renderGeneral(StringBuilder b, TransactionData data) {
        List<EggSession> sessions = data.sessions;
        if (sessions == null || sessions.isEmpty()) return;

        if (sessions.size() == 1) {
            line(b, "[C]--------------------------------");
            bigCenter(b, "TELUR", "big");
            line(b, "[C]--------------------------------");
            renderSessionItems(b, sessions.get(0), true);
        } else {
            for (int i = 0; i < sessions.size(); i++) {
                EggSession s = sessions.get(i);
                line(b, "[C]--------------------------------");
                bigCenter(b, "TRANSAKSI " + (i + 1), "big");
                line(b, "[C]--------------------------------");
                renderSessionItems(b, s, true);
                if (s.items != null && s.items.size() > 1) detail(b, "Subtotal Transaksi", FormatUtil.rupiah(s.payment()), true);
            }
        }

        line(b, "[C]--------------------------------");
        bigCenter(b, "PETI", "big");
        line(b, "[C]--------------------------------");
        detail(b, "Peti Dikirim", String.valueOf(data.totalShipment()), false);
        detail(b, "Peti Tersedia", String.valueOf(data.petiAvailable), false);
        // With a difference of 2 and petiPrice 50000, this prints "+2 x Rp50.000".
        detail(b, "Selisih", FormatUtil.signed(data.crateDifference()) + " x " + FormatUtil.rupiah(data.petiPrice), false);
        // The label and the sign come from crateDifference. The magnitude comes from
        // crateSettlementSignedFromCvPerspective.
        detail(b, petiAdjLabel(data.crateDifference()), petiAdjValue(data), true);
        if (data.cashback > 0L) {
            line(b, "[C]--------------------------------");
            detail(b, "CASHBACK", "(-)" + FormatUtil.rupiah(data.cashback), true);
        }
        line(b, "[C]--------------------------------");
        totalBlock(b, data.grandTotal());
    }

    /**
     * Prints no prices and uses only the first session, passing an empty EggSession when there is
     * none. It ends with blank lines for a handwritten recipient name and signature.
     */
    private static void renderSppg(StringBuilder b, TransactionData data) {
        line(b, "[C]--------------------------------");
        bigCenter(b, "PENGIRIMAN", "big");
        line(b, "[C]--------------------------------");
        EggSession s = (data.sessions != null && !data.sessions.isEmpty()) ? data.sessions.get(0) : null;
        renderSessionItems(b, s == null ? new EggSession() : s, false);
        line(b, "[C]--------------------------------");
        bigCenter(b, "PETI", "big");
        detail(b, "Total Pengiriman", String.valueOf(data.totalShipment()), false);
        detail(b, "Peti Tersedia", String.valueOf(data.petiAvailable), false);
        detail(b, "Selisih", FormatUtil.signed(data.crateDifference()) + " peti", false);
        line(b, "[C]--------------------------------");
        meta(b, "Penerima", "______________");
        line(b, "[L]Tanda Tangan  :");
        line(b, "[L]");
        line(b, "[L]");
        line(b, "[L]");
    }

    /**
     * The shipping line appears only when shippingCost is positive. The total comes from
     * grandTotal, not from these printed lines.
     */
    private static void renderEggTray(StringBuilder b, TransactionData data) {
        line(b, "[C]--------------------------------");
        bigCenter(b, "EGGTRAY", "big");
        line(b, "[C]--------------------------------");
        detail(b, "Jumlah", data.eggTrayBundles + " ikat", false);
        detail(b, "Harga", FormatUtil.rupiah(data.eggTrayPricePerBundle) + "/ikat", false);
        detail(b, "Subtotal", FormatUtil.rupiah(data.eggTraySubtotal()), true);
        if (data.shippingCost > 0L) detail(b, "Ongkir", FormatUtil.rupiah(data.shippingCost), false);
        line(b, "[C]--------------------------------");
        totalBlock(b, data.grandTotal());
    }

    private static void renderSessionItems(StringBuilder b, EggSession s, boolean showPrice) {
        if (s == null || s.items == null) return;
        List<EggItem> items = s.items;
        for (int i = 0; i < items.size(); i++) {
            EggItem item = items.get(i);
            String name = safeEggName(item.name).toUpperCase(Locale.US);
            // The second of several items named "telur utuh" gives "2. TELUR UTUH", which is 13
            // characters and fits the double-size budget.
            String title = (items.size() > 1 ? (i + 1) + ". " : "") + name;

            if (title.length() <= COL_CHARS) {
                line(b, "[L]<font size='big'><b>" + title + "</b></font>");
            } else {
                for (String part : wrap(title, CHARS_PER_LINE)) line(b, "[L]<b>" + part + "</b>");
            }

            if (item.qty10 > 0) {
                cols(b, "@10Kg : " + item.qty10 + " peti", FormatUtil.number(item.qty10 * 10L) + " kg", false, false);
            }
            if (item.qty15 > 0) {
                cols(b, "@15Kg : " + item.qty15 + " peti", FormatUtil.number(item.qty15 * 15L) + " kg", false, false);
            }
            if (item.eggTrayKg > 0) {
                detail(b, "@EggTray", FormatUtil.number(item.eggTrayKg) + " kg", false);
            }
            // When there are no crates, only the total weight is shown.
            if (item.petiCount() > 0) {
                detail(b, "Total", item.petiCount() + " peti = " + FormatUtil.number(item.totalWeightKg()) + " kg", false);
            } else {
                detail(b, "Total", FormatUtil.number(item.totalWeightKg()) + " kg", false);
            }

            if (showPrice) {
                detail(b, "Harga / kg", FormatUtil.rupiah(item.pricePerKg), false);
                detail(b, "Subtotal Telur", FormatUtil.rupiah(item.payment()), true);
            }

            // A separator goes between items but not after the last one.
            if (i < items.size() - 1) line(b, "[C]--------------------------------");
        }
    }

    private static void totalBlock(StringBuilder b, long total) {
        bigCenter(b, "TOTAL BAYAR", "big");
        bigCenter(b, FormatUtil.rupiah(total), "big-2");
    }

    /**
     * Tries three layouts in order. First, two columns when the label is at most 15 characters
     * (keeping a gap) and the value at most 16. Second, "label : value" on one line when it totals
     * at most 32. Otherwise, the label goes on its own line and the value is wrapped below.
     * "Subtotal Transaksi" (18) with "Rp1.250.000" (11) gives 18+3+11 = 32, so it takes the second
     * layout.
     */
    private static void detail(StringBuilder b, String left, String right, boolean bold) {
        String l = sanitize(left);
        String r = sanitize(right);
        if (l.length() <= COL_CHARS - 1 && r.length() <= COL_CHARS) {
            cols(b, l, r, false, bold);
        } else if (l.length() + 3 + r.length() <= CHARS_PER_LINE) {
            if (bold) line(b, "[L]<b>" + l + " : " + r + "</b>");
            else line(b, "[L]" + l + " : " + r);
        } else {
            line(b, "[L]" + l + " :");
            for (String part : wrap(r, CHARS_PER_LINE)) {
                if (bold) line(b, "[L]<b>" + part + "</b>");
                else line(b, "[L]" + part);
            }
        }
    }

    /**
     * The big flags only add <b> tags. The length checks use the untagged text, so the markup
     * never counts toward the width. When the columns do not fit, the two parts are joined by one
     * space, or split onto two lines if even that exceeds 32.
     */
    private static void cols(StringBuilder b, String left, String right, boolean bigLeft, boolean bigRight) {
        String l = sanitize(left);
        String r = sanitize(right);
        String lo = bigLeft ? "<b>" + l + "</b>" : l;
        String ro = bigRight ? "<b>" + r + "</b>" : r;

        if (l.length() <= COL_CHARS && r.length() <= COL_CHARS) {
            line(b, "[L]" + lo + "[R]" + ro);
        } else if (l.length() + 1 + r.length() <= CHARS_PER_LINE) {
            line(b, "[L]" + lo + " " + ro);
        } else {
            line(b, "[L]" + lo);
            line(b, "[R]" + ro);
        }
    }

    /**
     * Has no column layout. The value either follows " : " on the same line or is wrapped under
     * the label.
     */
    private static void meta(StringBuilder b, String left, String right) {
        String l = sanitize(left);
        String r = sanitize(right);
        if (l.length() + 3 + r.length() <= CHARS_PER_LINE) {
            line(b, "[L]" + l + " : " + r);
        } else {
            line(b, "[L]" + l + " :");
            for (String part : wrap(r, CHARS_PER_LINE)) line(b, "[L]" + part);
        }
    }

    /**
     * Empty text prints nothing. If the text exceeds the preferred size's budget, it drops to
     * "big" (16 characters), and past that it wraps in normal-size bold. A total "Rp1.250.000" (11
     * characters) overflows big-2's budget of 10, so it prints at "big".
     */
    private static void bigCenter(StringBuilder b, String text, String preferredSize) {
        String t = sanitize(text);
        if (t.length() == 0) return;

        String size = preferredSize;
        int max = budgetFor(size);
        if (t.length() > max) {
            if (t.length() <= budgetFor("big")) size = "big";
            else {
                for (String part : wrap(t, CHARS_PER_LINE)) line(b, "[C]<b>" + part + "</b>");
                return;
            }
        }
        line(b, "[C]<font size='" + size + "'><b>" + t + "</b></font>");
    }

    /**
     * Any size not listed gets the full normal width of 32.
     */
    private static int budgetFor(String size) {
        if ("big".equals(size)) return COL_CHARS;
        if ("big-2".equals(size)) return 10;
        if ("big-3".equals(size)) return 8;
        return CHARS_PER_LINE;
    }

    private static String petiAdjLabel(int selisih) {
        if (selisih > 0) return "Potongan Peti";
        if (selisih < 0) return "Tambahan Peti";
        return "Penyesuaian Peti";
    }

    /**
     * A crate difference of -3 gives a "+" prefix on the absolute settlement. A difference of zero
     * gives no sign.
     */
    private static String petiAdjValue(TransactionData data) {
        int selisih = data.crateDifference();
        long value = Math.abs(data.crateSettlementSignedFromCvPerspective());
        String sign = selisih > 0 ? "-" : (selisih < 0 ? "+" : "");
        return sign + FormatUtil.rupiah(value);
    }

    private static String safeEggName(String name) {
        // A null or blank name prints as the default "Telur Utuh".
        if (name == null || name.trim().length() == 0) return "Telur Utuh";
        return sanitize(name).trim();
    }

    /**
     * Any exception from getName, and a null or empty name, fall back to "printer".
     */
    private static String safeDeviceName(BluetoothDevice device) {
        try {
            String n = device.getName();
            if (n != null && n.length() > 0) return n;
        } catch (Exception ignored) {}
        return "printer";
    }

    /**
     * Looks the drawable up by name at runtime, so a missing resource yields id 0 and an empty
     * string. The logo is scaled to at most 160 px. Both bitmaps are recycled once the hex exists,
     * and any exception returns "".
     */
    private static String logoHex(Activity activity, EscPosPrinter p) {
        try {
            int resId = activity.getResources().getIdentifier("logo_srhj_receipt", "drawable", activity.getPackageName());
            if (resId == 0) return "";
            Bitmap raw = BitmapFactory.decodeResource(activity.getResources(), resId);
            if (raw == null) return "";
            Bitmap scaled = scaleToWidth(raw, 160);
            String hex = PrinterTextParserImg.bitmapToHexadecimalString(p, scaled);
            // scaled may be the same instance as raw when no scaling was needed, so it is recycled
            // separately only when it differs.
            if (scaled != raw) scaled.recycle();
            raw.recycle();
            return hex;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The title is printed only after the image converts to non-empty hex. Decode errors are
     * swallowed so the rest of the receipt still prints.
     */
    private static void imageBlock(StringBuilder b, Activity activity, EscPosPrinter p, String title, String base64, int maxWidth) {
        if (base64 == null || base64.trim().length() == 0) return;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (raw == null) return;
            Bitmap scaled = scaleToWidth(raw, maxWidth);
            String hex = PrinterTextParserImg.bitmapToHexadecimalString(p, scaled);
            if (hex.length() == 0) return;
            line(b, "[C]<b>" + title + "</b>");
            b.append("[C]<img>").append(hex).append("</img>\n");
            if (scaled != raw) scaled.recycle();
            raw.recycle();
        } catch (Exception ignored) {}
    }

    /**
     * Draws a fixed non-ASCII string on a white 384x64 bitmap and sends it as an image, because
     * sanitize would turn each of those characters into '?'. Any exception returns "" and the line
     * is skipped.
     */
    private static String javaneseHex(EscPosPrinter p) {
        try {
            int w = 384;
            int h = 64;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(40f);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextAlign(Paint.Align.CENTER);

            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent+descent from mid-height moves the
            // baseline down enough to centre the glyphs vertically.
            float y = h / 2f - ((fm.ascent + fm.descent) / 2f);
            canvas.drawText("\ua9a9\ua9a0\ua9b8\ua982\ua9a4\ua9b8\ua9ae\ua9b8\ua9a4\ua9c0", w / 2f, y, paint);

            String hex = PrinterTextParserImg.bitmapToHexadecimalString(p, bmp);
            bmp.recycle();
            return hex;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only shrinks, keeping the aspect ratio. The source itself is returned when it is already
     * narrow enough. Scaling 400x300 to 200 gives 200x150, and the height never goes below 1.
     */
    private static Bitmap scaleToWidth(Bitmap src, int maxWidth) {
        if (src.getWidth() <= maxWidth) return src;
        int h = Math.max(1, Math.round((float) src.getHeight() * maxWidth / src.getWidth()));
        return Bitmap.createScaledBitmap(src, maxWidth, h, true);
    }

    /**
     * '[' and '<' become '(' and ']' and '>' become ')', because the parser reads them as
     * alignment and markup tags, so "A<B>" prints as "A(B)". Line breaks and tabs become spaces,
     * other characters outside ASCII 32–126 become '?', and null becomes "".
     */
    private static String sanitize(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') sb.append(' ');
            else if (c == '[' || c == '<') sb.append('(');
            else if (c == ']' || c == '>') sb.append(')');
            else if (c >= 32 && c <= 126) sb.append(c);
            else sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Greedy word wrap on single spaces. A word longer than width is cut into width-sized chunks,
     * so a 40-character word at width 32 gives one 32-character line and an 8-character remainder
     * that starts the next line. The result always has at least one element.
     */
    private static List<String> wrap(String value, int width) {
        List<String> out = new ArrayList<String>();
        if (value == null || value.length() == 0) {
            out.add("");
            return out;
        }
        String[] words = value.split(" ");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            while (word.length() > width) {
                if (line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                out.add(word.substring(0, width));
                word = word.substring(width);
            }
            if (line.length() == 0) line.append(word);
            else if (line.length() + 1 + word.length() <= width) line.append(' ').append(word);
            else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        if (out.isEmpty()) out.add("");
        return out;
    }

    private static void line(StringBuilder b, String text) {
        b.append(text).append('\n');
    }

    /**
     * Posted to the UI thread because it is called from the printing thread. Any exception while
     * posting is ignored.
     */
    private static void toast(final Activity activity, final String msg, final int duration) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, msg, duration).show();
                }
            });
        } catch (Exception ignored) {
        }
    }
}
