/*
 * Draws a receipt for one transaction onto a fixed-width white bitmap, writes it as a JPEG in the
 * cache directory and sends it through share intents. render sizes an oversized bitmap from an
 * estimate, lets the private ReceiptCanvas cursor lay out the header, one of three mode-specific
 * bodies, the status, optional signature and selfie images and the footer from top to bottom, then
 * crops to the height actually used. Sharing keeps static state: a queue of phone numbers, the
 * transaction being shared and a flag set while a direct share is open. Each queued phone gets its
 * own share, and continuePendingShare advances the queue only while that flag is set.
 */
package com.zaltarix.jurnal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All receipt layout lives here and renders to one Android Bitmap, which is used for the
 * JPEG export and for sharing.
 */
public final class ReceiptRenderer {
    /**
     * Width in pixels of every rendered receipt; the column offsets in ReceiptCanvas (128, 146,
     * 178, 196, 235) are absolute pixel positions laid out for this width.
     */
    public static final int THERMAL_WIDTH = 384;

    /**
     * share forms content URIs from this authority followed by the bare file name that saveJpeg
     * writes into the cache directory.
     */
    private static final String AUTHORITY = "com.zaltarix.jurnal.fileprovider";
    /**
     * Lower and upper bounds for estimateHeight; an estimate of 3000 becomes 4200 and one of 20000
     * becomes 16000.
     */
    private static final int DEFAULT_RENDER_HEIGHT = 4200;
    private static final int MAX_RENDER_HEIGHT = 16000;
    /**
     * Phones still to receive the current receipt, in order; openNextPending takes them from the
     * head.
     */
    private static final List<String> pendingSharePhones = new ArrayList<>();
    /**
     * Transaction being sent to the queued phones; null means no share sequence is active.
     */
    private static TransactionData pendingShareData = null;
    /**
     * Stays true after a direct launch of a WhatsApp package succeeds; the chooser fallback and
     * both error paths clear it, so continuePendingShare then does nothing.
     */
    private static boolean waitingForWhatsAppReturn = false;

    private ReceiptRenderer() {}

    /**
     * Layout is a single top-down pass: each ReceiptCanvas call draws at the current cursor and
     * moves it down, so the order of calls is the order on paper. The returned cropped bitmap is
     * new and owned by the caller; saveJpeg recycles it after compressing.
     */
    public static Bitmap render(Context context, TransactionData d) {
        d.ensureValid();
        // The working bitmap is deliberately taller than needed; anything drawn below its bottom
        // edge is clipped by the canvas rather than failing.
        int height = estimateHeight(d);
        Bitmap out = Bitmap.createBitmap(THERMAL_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        ReceiptCanvas c = new ReceiptCanvas(canvas, THERMAL_WIDTH);

        // The logo is scaled to at most 112 px wide and recycled right away, since its pixels are
        // already copied onto the canvas.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_srhj_receipt);
        if (logo != null) {
            c.centerBitmap(logo, 112, 5);
            logo.recycle();
        }
        c.center("TOKO TELUR CONTOH", 22, true, false, 7);
        c.center("SPPG".equals(d.mode) ? "BUKTI PENGIRIMAN" : "NOTA PENJUALAN", 22, true, false, 5);
        c.rule('-');
        c.meta("Tanggal", d.dateText);
        c.meta(d.documentLabel(), d.transactionNo);
        // A null customer stays null here and meta prints it as an empty string.
        c.metaBold("Pelanggan", d.customer == null ? null : d.customer.toUpperCase());

        // Exactly one body renderer runs; any mode other than the two named, including null, falls
        // through to the general layout.
        if ("SPPG".equals(d.mode)) renderSppg(c, d);
        else if ("EGGTRAY".equals(d.mode)) renderEggTraySale(c, d);
        else renderGeneral(c, d);

        // The status appears twice: as this centred line and later as the rotated watermark.
        if (!TextUtils.isEmpty(d.paymentStatus)) {
            c.center(d.paymentStatus, 20, true, false, 5);
        }

        if (!TextUtils.isEmpty(d.signatureBase64)) {
            try {
                // The heading is drawn before decoding, so it stays on the receipt even when the
                // image below it fails.
                c.center("TANDA TANGAN PENERIMA", 14, true, false, 5);
                // Malformed Base64 throws IllegalArgumentException, caught below as a
                // RuntimeException; bytes that are not an image make decodeByteArray return null,
                // which the null check handles.
                byte[] png = Base64.decode(d.signatureBase64, Base64.DEFAULT);
                Bitmap signature = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (signature != null) {
                    c.centerBitmap(signature, 112, 5);
                    signature.recycle();
                }
            } catch (RuntimeException ignored) {
                // An undecodable signature is skipped; the rest of the receipt is still drawn.
            }
        }

        if (!TextUtils.isEmpty(d.selfieBase64)) {
            try {
                c.center("SELFIE PENERIMA", 14, true, false, 5);
                byte[] jpeg = Base64.decode(d.selfieBase64, Base64.DEFAULT);
                Bitmap selfie = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (selfie != null) {
                    // The selfie may be up to 144 px wide, wider than the 112 px used for the logo
                    // and signature.
                    c.centerBitmap(selfie, 144, 5);
                    selfie.recycle();
                }
            } catch (RuntimeException ignored) {
                // An undecodable selfie is skipped; the rest of the receipt is still drawn.
            }
        }

        c.gap(16);
        // The crop height is the cursor bottom capped at the bitmap height; with the cursor at
        // 1480 and a 4200 px bitmap, bottom() gives 1485 and the receipt is cut to 1485 px.
        int used = Math.min(out.getHeight(), c.bottom());
        // The watermark is translucent, drawn last and centred on the part that the crop keeps.
        if (!TextUtils.isEmpty(d.paymentStatus)) c.watermark(d.paymentStatus, used / 2f);
        // Copying the kept region into a new bitmap is what allows the full-height working bitmap
        // to be recycled on the next line.
        Bitmap cropped = Bitmap.createBitmap(out, 0, 0, THERMAL_WIDTH, used);
        out.recycle();
        return cropped;
    }

    /**
     * Worked example: general mode with two sessions holding three items in total gives 1200 + 220
     * + 690 + 480 + 192 + 512 = 3294, raised to the 4200 floor. Reaching the 16000 cap takes
     * roughly 59 items in one session.
     */
    private static int estimateHeight(TransactionData d) {
        int eggLines = 0;
        for (EggSession session : d.sessions) eggLines += session.items.size();
        int h = 1200 + d.sessions.size() * 110 + eggLines * 230;
        if ("SPPG".equals(d.mode)) h += 320;
        else if ("EGGTRAY".equals(d.mode)) h += 400;
        else h += 480;
        h += 192;
        h += 512;
        // Only the selfie adds height here; the signature is not counted separately.
        if (!TextUtils.isEmpty(d.selfieBase64)) h += 256;
        return Math.max(DEFAULT_RENDER_HEIGHT, Math.min(MAX_RENDER_HEIGHT, h));
    }

    /**
     * One session gets a plain heading; several sessions get 1-based numbered headings, and a
     * session subtotal is printed only for sessions with more than one item.
     */
    private static void renderGeneral(ReceiptCanvas c, TransactionData d) {
        if (d.sessions.size() == 1) {
            c.rule('-');
            c.center("TELUR", 24, true, false, 4);
            c.rule('-');
            renderSessionItems(c, d.sessions.get(0), true);
        } else {
            for (int i = 0; i < d.sessions.size(); i++) {
                c.rule('-');
                c.center("TRANSAKSI " + (i + 1), 22, true, false, 4);
                c.rule('-');
                EggSession s = d.sessions.get(i);
                renderSessionItems(c, s, true);
                if (s.items.size() > 1) {
                    c.detail("Subtotal Transaksi", FormatUtil.rupiah(s.payment()), true);
                }
            }
        }

        c.rule('-');
        c.center("PETI", 24, true, false, 4);
        c.rule('-');
        c.detail("Peti Dikirim", String.valueOf(d.totalShipment()), false);
        c.detail("Peti Tersedia", String.valueOf(d.petiAvailable), false);
        c.detail("Selisih", FormatUtil.signed(d.crateDifference()) + " × " + FormatUtil.rupiah(d.petiPrice), false);
        // The printed amount is the absolute settlement value, while the sign and label come from
        // crateDifference: positive shows "-" as a deduction, negative shows "+" as an addition,
        // zero shows no sign under the neutral label.
        long crateAmount = Math.abs(d.crateSettlementSignedFromCvPerspective());
        String sign = d.crateDifference() > 0 ? "-" : d.crateDifference() < 0 ? "+" : "";
        String crateLabel = d.crateDifference() > 0 ? "Potongan Peti"
                : d.crateDifference() < 0 ? "Tambahan Peti" : "Penyesuaian Peti";
        c.detail(crateLabel, sign + FormatUtil.rupiah(crateAmount), true);

        // Cashback is listed only when positive, prefixed with "(-)" to mark it as subtracted.
        if (d.cashback > 0) {
            c.rule('-');
            c.detail("CASHBACK", "(-)" + FormatUtil.rupiah(d.cashback), true);
        }
        c.rule('-');
        // The grand total is computed by TransactionData; this method only formats it.
        c.total("TOTAL BAYAR", FormatUtil.rupiah(d.grandTotal()));
        renderFooter(c);
    }

    /**
     * Draws each item's name, the quantity rows that are non-zero and the total weight; priced
     * adds the per-kg price and item subtotal. Item names are numbered ("1. ", "2. ") only when
     * the session has more than one item, and a rule separates items but does not follow the last
     * one.
     */
    private static void renderSessionItems(ReceiptCanvas c, EggSession s, boolean priced) {
        int count = s.items.size();
        for (int i = 0; i < count; i++) {
            EggItem item = s.items.get(i);
            String prefix = count > 1 ? (i + 1) + ". " : "";
            // The name starts at 24 px and shrinks to no smaller than 13 px to fit the line;
            // longer names still overflow at 13 px.
            c.leftFit(prefix + safeEggName(item.name).toUpperCase(Locale.getDefault()), 24, 13, true, false, 4);
            // Multiplying by 10L keeps the weight in long arithmetic; qty10 = 3 prints "3 peti"
            // and "30 kg".
            if (item.qty10 > 0) c.eggRow("@10Kg", item.qty10 + " peti", FormatUtil.number(item.qty10 * 10L) + " kg");
            if (item.qty15 > 0) c.eggRow("@15Kg", item.qty15 + " peti", FormatUtil.number(item.qty15 * 15L) + " kg");
            if (item.eggTrayKg > 0) c.detail("@EggTray", FormatUtil.number(item.eggTrayKg) + " kg", false);
            // The crate count is shown only when positive, otherwise the line carries the weight
            // alone.
            String totalText = item.petiCount() > 0
                    ? item.petiCount() + " peti = " + FormatUtil.number(item.totalWeightKg()) + " kg"
                    : FormatUtil.number(item.totalWeightKg()) + " kg";
            c.detail("Total", totalText, false);
            if (priced) {
                c.detail("Harga / kg", FormatUtil.rupiah(item.pricePerKg), false);
                c.detail("Subtotal Telur", FormatUtil.rupiah(item.payment()), true);
            }
            if (i < count - 1) c.rule('-');
        }
    }

    /**
     * Only the first session is drawn; with no sessions an empty EggSession stands in, so no item
     * rows appear. This layout has no prices or total.
     */
    private static void renderSppg(ReceiptCanvas c, TransactionData d) {
        c.rule('-');
        c.center("PENGIRIMAN", 24, true, false, 4);
        c.rule('-');
        EggSession s = d.sessions.isEmpty() ? new EggSession() : d.sessions.get(0);
        renderSessionItems(c, s, false);
        c.rule('-');
        c.center("PETI", 22, true, false, 3);
        c.detail("Total Pengiriman", String.valueOf(d.totalShipment()), false);
        c.detail("Peti Tersedia", String.valueOf(d.petiAvailable), false);
        c.detail("Selisih", FormatUtil.signed(d.crateDifference()) + " peti", false);
        c.rule('-');
        c.meta("Penerima", "______________");
        c.left("Tanda Tangan  :", 18, false, false, 4);
        // Blank space under the signature label for a handwritten signature.
        c.gap(82);
        renderFooter(c);
    }

    /**
     * Ignores sessions entirely and prints bundle count, unit price, subtotal and the shipping
     * cost when it is positive.
     */
    private static void renderEggTraySale(ReceiptCanvas c, TransactionData d) {
        c.rule('-');
        c.center("EGGTRAY", 24, true, false, 4);
        c.rule('-');
        c.detail("Jumlah", d.eggTrayBundles + " ikat", false);
        c.detail("Harga", FormatUtil.rupiah(d.eggTrayPricePerBundle) + "/ikat", false);
        c.detail("Subtotal", FormatUtil.rupiah(d.eggTraySubtotal()), true);
        if (d.shippingCost > 0) c.detail("Ongkir", FormatUtil.rupiah(d.shippingCost), false);
        c.rule('-');
        c.total("TOTAL BAYAR", FormatUtil.rupiah(d.grandTotal()));
        renderFooter(c);
    }

    private static void renderFooter(ReceiptCanvas c) {
        c.rule('=');
        c.center("TERIMA KASIH", 20, true, false, 4);
        // Drawn with the default typeface through centerJavanese rather than the monospace face
        // setFont uses.
        c.centerJavanese("\ua9a9\ua9a0\ua9b8\ua982\ua9a4\ua9b8\ua9ae\ua9b8\ua9a4\ua9c0", 20, 5);
    }

    /**
     * Null, empty or whitespace-only names fall back to the default label; anything else is
     * trimmed.
     */
    private static String safeEggName(String n) {
        return n == null || n.trim().isEmpty() ? "Telur Utuh" : n.trim();
    }

    public static File saveJpeg(Activity activity, TransactionData data) throws IOException {
        Bitmap image = render(activity, data);
        // Characters outside letters, digits, underscore and hyphen become underscores, so "INV/7
        // 01" gives the file "nota_INV_7_01.jpg".
        String no = data.transactionNo == null ? "nota" : data.transactionNo.replaceAll("[^A-Za-z0-9_-]", "_");
        // The name depends only on the transaction number, so saving the same transaction again
        // overwrites the earlier file.
        File out = new File(activity.getCacheDir(), "nota_" + no + ".jpg");
        // JPEG quality is 82 on a 0–100 scale; try-with-resources closes the stream even if
        // compress fails.
        try (FileOutputStream os = new FileOutputStream(out)) {
            image.compress(Bitmap.CompressFormat.JPEG, 82, os);
        }
        image.recycle();
        return out;
    }


    /**
     * Records one checkbox change in a parallel array indexed by the dialog's item position.
     */
    private static void setContactChecked(boolean[] checked, DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    /**
     * Rebuilds the queue from checked contacts in list order; checked must be at least as long as
     * contacts. With nothing checked, openNextPending finds the queue empty and clears all share
     * state.
     */
    private static void onContactsConfirmed(List<Customer.Contact> contacts, boolean[] checked, TransactionData data, Activity activity, DialogInterface dialog, int which) {
        pendingSharePhones.clear();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked[i]) pendingSharePhones.add(contacts.get(i).phone);
        }
        pendingShareData = data;
        openNextPending(activity);
    }

    /**
     * Clears the flag before opening the next phone, so each call advances by exactly one share;
     * once the queue is empty the following call clears all state.
     */
    public static void continuePendingShare(Activity activity) {
        if (waitingForWhatsAppReturn) {
            if (pendingShareData == null) {
                clearPendingShare();
                return;
            }
            waitingForWhatsAppReturn = false;
            openNextPending(activity);
        }
    }

    private static void onPendingShareCancel(DialogInterface dialog, int which) {
        clearPendingShare();
    }

    private static void onPendingShareContinue(Activity activity, DialogInterface dialog, int which) {
        openNextPending(activity);
    }

    /**
     * Queue [A, B]: the first call shares to A leaving [B]; continuePendingShare shares to B
     * leaving []; the next one clears everything. The flag is set before share so share can clear
     * it on fallback or failure.
     */
    private static void openNextPending(Activity activity) {
        if (pendingShareData == null || pendingSharePhones.isEmpty()) {
            clearPendingShare();
            return;
        }
        String phone = pendingSharePhones.remove(0);
        waitingForWhatsAppReturn = true;
        share(activity, pendingShareData, phone);
    }

    private static void clearPendingShare() {
        pendingSharePhones.clear();
        pendingShareData = null;
        waitingForWhatsAppReturn = false;
    }

    /**
     * Re-renders and rewrites the JPEG for every phone, then tries the business WhatsApp package,
     * then the standard one, then a generic chooser. A direct launch keeps the waiting flag set;
     * the chooser and error paths clear it, stopping automatic advance.
     */
    private static void share(Activity activity, TransactionData data, String phone) {
        try {
            File image = saveJpeg(activity, data);
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + image.getName());
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            String prefix = "SPPG".equals(data.mode) ? "Pengiriman " : "Nota ";
            intent.putExtra(Intent.EXTRA_TEXT, prefix + data.transactionNo + " - " + data.customer);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String normalized = Customer.normalizePhone(phone);
            // The jid extra is added only when the phone normalizes to a non-empty value.
            if (!normalized.isEmpty()) intent.putExtra("jid", normalized + "@s.whatsapp.net");
            try {
                intent.setPackage("com.whatsapp.w4b");
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException noBusiness) {
                try {
                    intent.setPackage("com.whatsapp");
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    // Fall back to Android's standard share sheet when WhatsApp is unavailable.
                }
            }
            // On the chooser path the flag is cleared, so continuePendingShare will not advance
            // the remaining queue.
            waitingForWhatsAppReturn = false;
            // Removing the package restriction lets the chooser list every app that handles the
            // intent.
            intent.setPackage(null);
            activity.startActivity(Intent.createChooser(intent, "Bagikan nota"));
        } catch (IOException e) {
            waitingForWhatsAppReturn = false;
            Toast.makeText(activity, "Gagal membuat gambar nota: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            waitingForWhatsAppReturn = false;
            Toast.makeText(activity, "WhatsApp atau aplikasi berbagi belum tersedia.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entries are split on semicolons and newlines, and each may be "label|phone". For
     * "Kantor|0811;0811" the first entry becomes Contact("Kantor", "0811") and the second is
     * dropped because it normalizes to the same number. The stored phone is the entry as typed,
     * not its normalized form.
     */
    private static List<Customer.Contact> splitContacts(String value) {
        List<Customer.Contact> out = new ArrayList<>();
        if (value == null) return out;
        for (String part : value.replace(';', '\n').split("\n")) {
            String entry = part.trim();
            if (entry.isEmpty()) continue;
            String label = "";
            int separator = entry.indexOf('|');
            if (separator >= 0) {
                label = entry.substring(0, separator).trim();
                entry = entry.substring(separator + 1).trim();
            }
            if (entry.isEmpty()) continue;
            String normalized = Customer.normalizePhone(entry);
            // Entries that normalize to nothing are skipped, so they can neither be shared to nor
            // count as duplicates.
            if (normalized.isEmpty()) continue;
            boolean duplicate = false;
            for (Customer.Contact existing : out) {
                if (Customer.normalizePhone(existing.phone).equals(normalized)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) out.add(new Customer.Contact(label, entry));
        }
        return out;
    }

    /**
     * Any previous sequence is cleared first. With no usable contacts it shares once with an empty
     * phone; otherwise every contact is queued in order and the first share starts immediately.
     */
    private static void shareAllCustomerContacts(Activity activity, TransactionData data) {
        clearPendingShare();
        List<Customer.Contact> contacts = splitContacts(data.customerPhones);
        if (contacts.isEmpty()) {
            share(activity, data, "");
            return;
        }
        for (int i = 0; i < contacts.size(); i++) pendingSharePhones.add(contacts.get(i).phone);
        pendingShareData = data;
        openNextPending(activity);
    }

    public static void shareToWhatsApp(Activity activity, TransactionData data) {
        shareAllCustomerContacts(activity, data);
    }

    /**
     * Holds a vertical cursor y that each draw method advances by the line's baseline plus a
     * trailing gap. The single Paint is reconfigured by every call, so each method sets its own
     * font and alignment before drawing. Margins are 12 px on each side.
     */
    private static final class ReceiptCanvas {
        private final Canvas canvas;
        private final Paint paint;
        private final int width;
        private final int left = 12;
        private final int right;
        private float y = 18;

        ReceiptCanvas(Canvas canvas, int width) {
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            this.canvas = canvas;
            this.width = width;
            this.right = width - 12;
            paint.setColor(Color.BLACK);
        }

        /**
         * Adds 5 px below the cursor and rounds up; y = 1480.2 gives 1486.
         */
        int bottom() {
            return (int) Math.ceil(y + 5);
        }

        void gap(float amount) {
            y += amount;
        }

        /**
         * Scales the image to min(maxWidth, 360) px wide, keeping its aspect ratio: a 400×200
         * source with maxWidth 112 is drawn 112×56. A null or zero-sized source is skipped and the
         * cursor does not move.
         */
        void centerBitmap(Bitmap source, int maxWidth, float gapAfter) {
            if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) return;
            int targetWidth = Math.min(maxWidth, right - left);
            int targetHeight = Math.max(1, Math.round(source.getHeight() * (targetWidth / (float) source.getWidth())));
            float startX = (width - targetWidth) / 2f;
            Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());
            RectF dst = new RectF(startX, y, startX + targetWidth, y + targetHeight);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(source, src, dst, paint);
            y += targetHeight + gapAfter;
        }

        /**
         * Draws a box outline whose height is 0.72 of its width (100 px wide gives 72 px high)
         * with a centred label. It switches the paint to stroke style, and the setFont call near
         * the end switches it back to fill before the text is drawn.
         */
        void crateIcon(float targetWidth, float gapAfter) {
            float boxWidth = Math.min(targetWidth, right - left);
            float boxHeight = boxWidth * 0.72f;
            float x = (width - boxWidth) / 2f;
            float top = y + 3;
            float front = top + boxHeight * 0.28f;
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            canvas.drawRect(x + 5, front, x + boxWidth - 5, top + boxHeight * 0.78f, paint);
            canvas.drawLine(x + 5, front + boxHeight * 0.25f, x + boxWidth - 5,
                    front + boxHeight * 0.25f, paint);
            canvas.drawLine(x + 5, front, x + boxWidth * 0.25f, top, paint);
            canvas.drawLine(x + boxWidth - 5, front, x + boxWidth * 0.78f, top + 4, paint);
            canvas.drawLine(x + boxWidth * 0.25f, top, x + boxWidth * 0.78f, top + 4, paint);
            canvas.drawLine(x + 9, top + boxHeight * 0.78f, x + 9, top + boxHeight, paint);
            canvas.drawLine(x + boxWidth - 9, top + boxHeight * 0.78f, x + boxWidth - 9,
                    top + boxHeight, paint);
            setFont(7.5f, true, false);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("TTC", width / 2f, front + boxHeight * 0.19f, paint);
            y = top + boxHeight + gapAfter;
        }

        /**
         * Every call resets style, colour and alignment to left, so callers wanting centred or
         * right-aligned text must set alignment after calling this.
         */
        void setFont(float size, boolean bold, boolean italic) {
            int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD
                    : italic ? Typeface.ITALIC : Typeface.NORMAL;
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, style));
            paint.setTextSize(size);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        void rule(char c) {
            y += 3;
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(c == '=' ? 2 : 1);
            canvas.drawLine(left, y, right, y, paint);
            if (c == '=') canvas.drawLine(left, y + 4, right, y + 4, paint);
            y += c == '=' ? 11 : 7;
        }

        void center(String text, float size, boolean bold, boolean italic, float gapAfter) {
            setFont(size, bold, italic);
            paint.setTextAlign(Paint.Align.CENTER);
            y += baseline(size);
            canvas.drawText(text == null ? "" : text, width / 2f, y, paint);
            y += gapAfter;
        }

        void centerJavanese(String text, float size, float gapAfter) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            paint.setTextSize(size);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            y += baseline(size);
            canvas.drawText(text == null ? "" : text, width / 2f, y, paint);
            y += gapAfter;
        }

        /**
         * Wraps greedily to the width minus 28 px and draws each line centred with 1 px between
         * lines.
         */
        void centerWrapped(String text, float size, boolean bold, float gapAfter) {
            List<String> lines = wrap(text == null ? "" : text, size, width - 28, false, bold);
            for (String line : lines) center(line, size, false, bold, 1);
            y += gapAfter;
        }

        void left(String text, float size, boolean bold, boolean italic, float gapAfter) {
            setFont(size, bold, italic);
            y += baseline(size);
            canvas.drawText(text == null ? "" : text, left, y, paint);
            y += gapAfter;
        }

        void leftFit(String text, float maxSize, float minSize, boolean bold, boolean italic, float gapAfter) {
            float size = fit(text, maxSize, minSize, right - left, bold, italic);
            left(text, size, bold, italic, gapAfter);
        }

        /**
         * Label at the left margin, colon at x 128, value from x 146 with a 226 px budget,
         * shrinking from 24 px down to 12. The line advance comes from the 16 px label size, so a
         * larger value extends above that baseline.
         */
        void meta(String label, String value) {
            int valueX = 146;
            setFont(16, false, false);
            y += baseline(16);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, left, y, paint);
            canvas.drawText(":", 128, y, paint);
            float size = fit(value, 24, 12, right - valueX, false, false);
            setFont(size, false, false);
            canvas.drawText(value == null ? "" : value, valueX, y, paint);
            y += 3;
        }

        void metaBold(String label, String value) {
            int valueX = 146;
            setFont(16, false, false);
            y += baseline(16);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, left, y, paint);
            canvas.drawText(":", 128, y, paint);
            float size = fit(value, 24, 12, right - valueX, true, false);
            setFont(size, true, false);
            canvas.drawText(value == null ? "" : value, valueX, y, paint);
            y += 3;
        }

        /**
         * Fixed columns: colon at 82, quantity at 99, "=" at 235, and the weight right-aligned at
         * the right margin.
         */
        void eggRow(String label, String quantity, String weight) {
            setFont(20, false, false);
            y += baseline(20);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, left, y, paint);
            canvas.drawText(":", 82, y, paint);
            canvas.drawText(quantity, 99, y, paint);
            canvas.drawText("=", 235, y, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(weight, right, y, paint);
            y += 4;
        }

        /**
         * Colon at x 178, value from x 196 with a 176 px budget; bold values start at 24 px,
         * others at 22, and both can shrink to 12.
         */
        void detail(String label, String value, boolean bold) {
            int valueX = 196;
            setFont(15, false, false);
            y += baseline(15);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, left, y, paint);
            canvas.drawText(":", 178, y, paint);
            float size = fit(value, bold ? 24 : 22, 12, right - valueX, bold, false);
            setFont(size, bold, false);
            canvas.drawText(value == null ? "" : value, valueX, y, paint);
            y += 3;
        }

        /**
         * Advances by the 38 px baseline although the label is 20 px, leaving room for a value up
         * to 36 px tall; the value must fit 216 px.
         */
        void total(String label, String value) {
            setFont(20, true, false);
            y += baseline(38);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, left, y, paint);
            float size = fit(value, 36, 22, right - 156, true, false);
            setFont(size, true, false);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(value == null ? "" : value, right, y, paint);
            y += 7;
        }

        /**
         * Steps down by 0.5 px from maxSize and stops at the first size that fits, or at minSize
         * even if the text is still too wide. When maxSize is not above minSize the loop never
         * runs and the paint keeps its previous font, which is why callers call setFont again.
         */
        float fit(String text, float maxSize, float minSize, float maxWidth, boolean bold, boolean italic) {
            if (text == null) text = "";
            float size = maxSize;
            while (size > minSize) {
                setFont(size, bold, italic);
                if (paint.measureText(text) <= maxWidth) break;
                size -= 0.5f;
            }
            return size;
        }

        /**
         * Greedy word wrap: a single word wider than maxWidth gets its own line unbroken, and
         * empty text yields one empty line, so callers always get at least one entry.
         */
        List<String> wrap(String text, float size, float maxWidth, boolean bold, boolean italic) {
            List<String> lines = new ArrayList<>();
            setFont(size, bold, italic);
            String[] words = text.trim().split("\\s+");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (paint.measureText(next) <= maxWidth) {
                    line = new StringBuilder(next);
                } else {
                    if (line.length() > 0) lines.add(line.toString());
                    line = new StringBuilder(word);
                }
            }
            if (line.length() > 0) lines.add(line.toString());
            if (lines.isEmpty()) lines.add("");
            return lines;
        }

        /**
         * Baseline offset is the font size plus 3, so a 16 px line moves the cursor down 19 px.
         */
        float baseline(float size) {
            return size + 3;
        }

        /**
         * save and restoreToCount keep the −30° rotation from affecting later drawing. Alpha 56 of
         * 255 keeps the grey text faint over the content it crosses.
         */
        void watermark(String status, float centerY) {
            int save = canvas.save();
            Paint watermark = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            watermark.setColor(Color.GRAY);
            watermark.setAlpha(56);
            watermark.setTextSize(24f);
            watermark.setTextAlign(Paint.Align.CENTER);
            float centerX = canvas.getWidth() / 2f;
            canvas.rotate(-30f, centerX, centerY);
            canvas.drawText(status, centerX, centerY, watermark);
            canvas.restoreToCount(save);
        }
    }
}
