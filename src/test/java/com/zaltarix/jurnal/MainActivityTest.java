/*
 * Robolectric tests of the note entry screen. Notes are built by picking customers, typing into
 * inputs found by hint, and clicking buttons found by label. Each test then reads the single
 * stored row back and checks its mode, sessions and TransactionData totals. Other tests cover an
 * upgrade over an older database, the optional-input dialogs, editing an existing note, driver
 * report links, and sync into a shared file. The helpers idle the main looper before each view
 * lookup, so posted UI work is done before any assertion.
 */
package com.zaltarix.jurnal;

import static com.zaltarix.jurnal.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void startsFromLauncherIntent() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.zaltarix.jurnal");
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(find(root(main), "Dapur Gizi Barat • SPPG"));
        assertNotNull(find(root(main), DailyMessages.messageFor(System.currentTimeMillis())));
    }

    /** An install whose transactions table predates customer_uuid upgrades and keeps its notes. */
    @Test public void startsOverADatabaseWithoutCustomerUuid() {
        // This builds a version 7 database by hand whose transactions table has no customer_uuid
        // column, so the app has to upgrade it on first open.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("jurnal_penjualan.db"), null);
        old.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER NOT NULL, transaction_no TEXT NOT NULL, date_text TEXT NOT NULL, customer TEXT NOT NULL, qty10 INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("INSERT INTO transactions (created_at, transaction_no, date_text, customer, qty10) VALUES (1000, 'NJ-1', '01/01/2026', 'Warung Lama', 3)");
        old.setVersion(7);
        old.close();
        // Opening the app through its launcher intent runs the upgrade over the old file.
        startsFromLauncherIntent();
        TransactionData legacy = only();
        assertEquals("Warung Lama", legacy.customer);
        // The expected uuid pairs a fixed prefix with the old row's id, which is 1 because it is
        // the first autoincrement row.
        assertEquals("legacy-1", legacy.uuid);
    }

    @Test public void withoutCustomersAsksForOneAndRefusesToSave() {
        DatabaseHelper db = new DatabaseHelper(app);
        // All customers are removed first, so the screen shows its start prompt instead of a
        // customer.
        for (Customer c : db.getCustomers(false)) db.deleteCustomer(c);
        Activity main = start(new Intent());
        assertNotNull(find(root(main), app.getString(R.string.select_customer_to_start)));
        click(main, "SIMPAN");
        assertEquals("Pilih pelanggan terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        // Nothing is stored, not even in the list that includes deleted rows.
        assertTrue(db.getTransactions(true).isEmpty());
    }

    @Test public void generalNoteOverTwoSessionsIsStoredAndPreviewed() {
        Activity main = start(new Intent());
        pick(main, "Warung Melati");
        // The price is typed with a thousands dot, and the second session is typed without one, so
        // both input forms are read as whole rupiah.
        type(main, "Peti 10 kg", "2"); type(main, "Peti 15 kg", "1"); type(main, "Harga / kg", "20.000");
        click(main, "+ TRANSAKSI");
        assertNotNull(find(root(main), "TRANSAKSI 1"));
        // Adding a session keeps the first session's inputs, which come first in view order.
        assertEquals("2", inputs(main, "Peti 10 kg").get(0).getText().toString());
        type(main, "Peti 10 kg", "1"); type(main, "Harga / kg", "21000"); type(main, "Peti tersedia", "2");
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals(2, saved.sessions.size());
        assertEquals("GENERAL", saved.mode);
        // Shipment sums over the sessions: 2 + 1 crates in the first and 1 in the second make 4.
        assertEquals(4, saved.totalShipment());
        // 35 kg x 20.000 + 10 kg x 21.000 + 2 crates kept x 7.500
        assertEquals(925000L, saved.grandTotal());
        assertEquals(DailyMessages.messageFor(saved.createdAt), saved.dailyMessage);
        // Saving opens the preview of the very note that was stored.
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(saved.uuid, ((TransactionData) preview.getSerializableExtra(PreviewActivity.EXTRA_DATA)).uuid);
    }

    @Test public void sppgCustomerGivesDeliveryProofWithoutPrices() {
        Activity main = start(new Intent());
        pick(main, "Warung Melati");
        type(main, "Peti 10 kg", "2"); type(main, "Harga / kg", "20000");
        click(main, "+ TRANSAKSI");
        pick(main, "Dapur Gizi Utara");
        // Switching to an SPPG customer hides the price input and drops the second session.
        assertNull(find(root(main), "Harga / kg"));
        assertNull(find(root(main), "TRANSAKSI 1"));
        type(main, "Peti 10 kg", "5"); type(main, "Peti tersedia", "7");
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals("SPPG", saved.mode);
        assertEquals("No. Pengiriman", saved.documentLabel());
        assertEquals(1, saved.sessions.size());
        assertEquals(70d, saved.totalWeightKg(), 0.001);
        // For SPPG, grandTotal returns only the sessions' payments, with no crate settlement and
        // no cashback. With no price entered, that sum is expected to be 0.
        assertEquals(0L, saved.grandTotal());
    }

    @Test public void eggTraySaleStoresBundlesAndShipping() {
        Customer c = new Customer(); c.name = "Toko Tray"; c.type = Customer.TYPE_EGGTRAY;
        new DatabaseHelper(app).upsertCustomer(c);
        Activity main = start(new Intent());
        pick(main, "Toko Tray");
        type(main, "Jumlah ikat", "10"); type(main, "Harga per ikat", "25.000"); type(main, "Ongkir", "15.000");
        // The summary shows the EGGTRAY branch of grandTotal: 10 bundles x 25.000 = 250.000, plus
        // 15.000 shipping, gives 265.000.
        assertTrue(summary(main).contains("Rp265.000"));
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals("EGGTRAY", saved.mode);
        assertEquals(250000L, saved.eggTraySubtotal());
        assertEquals(265000L, saved.grandTotal());
    }

    @Test public void optionalInputsLandOnTheNoteAndClearResetsThem() {
        Activity main = start(new Intent());
        pick(main, "Warung Anggrek");
        type(main, "Peti 10 kg", "1"); type(main, "Harga / kg", "20000");
        click(main, "OPSIONAL"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View box = shadowOf(dialog).getView();
        ((EditText) find(box, app.getString(R.string.cashback_prompt))).setText("5000");
        all(box, Spinner.class).get(0).setSelection(1);
        positive(dialog);
        assertTrue(summary(main).contains(app.getString(R.string.cashback_value, "Rp5.000")));
        click(main, "OPSIONAL"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        GestureOverlayView pad = (GestureOverlayView) shadowOf(dialog).getView();
        stroke(pad, 10);
        // The main looper is advanced between the two strokes, and afterwards both strokes must be
        // in the same gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        stroke(pad, 80);
        assertEquals(2, pad.getGesture().getStrokesCount());
        positive(dialog);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // This returns the small bitmap in the "data" extra, the way an image capture without an
        // output file does.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals(5000L, saved.cashback);
        assertEquals("LUNAS", saved.paymentStatus);
        assertFalse(saved.signatureBase64.isEmpty());
        assertFalse(saved.selfieBase64.isEmpty());
        // 10 kg x 20.000 + 1 crate kept x 8.000 - cashback 5.000
        assertEquals(203000L, saved.grandTotal());

        // Picking the customer again starts a new note on the same screen. Status is then set
        // through option 1 and option 4 clears status, signature and selfie together.
        pick(main, "Warung Anggrek");
        click(main, "OPSIONAL"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNotNull(findContaining(root(main), "Status: BELUM LUNAS"));
        click(main, "OPSIONAL"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        positive((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(findContaining(root(main), "Status: - • Tanda tangan: - • Selfie: -"));
    }

    @Test public void cashbackIsRefusedOutsideGeneralNotes() {
        Activity main = start(new Intent());
        pick(main, "Dapur Gizi Utara");
        click(main, "OPSIONAL"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(shadowOf(dialog).getView(), app.getString(R.string.cashback_prompt))).setText("5000");
        positive(dialog);
        // The cashback dialog accepts input in SPPG mode, but confirming it shows this toast
        // instead of applying the cashback.
        assertEquals(app.getString(R.string.not_used_in_this_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test public void editingUpdatesTheSameRow() {
        TransactionData t = new TransactionData();
        t.customer = "Warung Tulip"; t.transactionNo = "NOTA-1"; t.sessions.get(0).items.get(0).qty10 = 1;
        t.sessions.add(new EggSession()); t.sessions.get(1).items.get(0).qty15 = 1;
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertTransaction(t);
        long created = t.createdAt;
        // The edit extra carries the row as read back from the database, not the object built
        // above.
        Activity main = start(new Intent().putExtra(MainActivity.EXTRA_EDIT, db.getTransactionByUuid(t.uuid, false)));
        inputs(main, "Peti 10 kg").get(0).setText("5");
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals(t.uuid, saved.uuid);
        assertEquals("NOTA-1", saved.transactionNo);
        // Editing keeps the uuid, the note number and createdAt, and the second session's item
        // stays unchanged.
        assertEquals(created, saved.createdAt);
        assertEquals(5, saved.sessions.get(0).items.get(0).qty10);
        assertEquals(1, saved.sessions.get(1).items.get(0).qty15);
    }

    @Test public void driverLinkPrefillsAndBadTokenChangesNothing() {
        Activity main = start(driverLink("Toko Baru Jaya"));
        // A link for an unknown customer still fills the form in GENERAL mode, and the crate price
        // stays empty.
        assertNotNull(find(root(main), "Toko Baru Jaya • GENERAL"));
        assertEquals("", ((EditText) find(root(main), "Harga peti")).getText().toString());
        ((MainActivity) main).onNewIntent(driverLink("warung melati"));
        assertNotNull(find(root(main), "Warung Melati • GENERAL"));
        assertEquals("4", ((EditText) find(root(main), "Peti 10 kg")).getText().toString());
        assertEquals("2", ((EditText) find(root(main), "Peti 15 kg")).getText().toString());
        assertEquals("5", ((EditText) find(root(main), "Peti tersedia")).getText().toString());

        ((MainActivity) main).onNewIntent(link("{\"customer\":\"Warung Tulip\",\"items\":[{\"p10\":3,\"peti\":1}]}"));
        assertNotNull(find(root(main), "Warung Tulip • GENERAL"));
        assertEquals("3", ((EditText) find(root(main), "Peti 10 kg")).getText().toString());
        ((MainActivity) main).onNewIntent(driverLink("warung melati"));

        // This token has the right prefix, but its payload is rejected, as the toast shows.
        Intent bad = new Intent(Intent.ACTION_VIEW, Uri.parse("srhj-jurnal://report?data=SRHJDRV1.bm90IGpzb24"));
        ((MainActivity) main).onNewIntent(bad);
        assertEquals("Link laporan driver tidak valid.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(root(main), "Warung Melati • GENERAL"));
        // The form keeps the previous link's values after the rejection.
        assertEquals("4", ((EditText) find(root(main), "Peti 10 kg")).getText().toString());
    }

    @Test public void autoSyncWritesTheSavedNoteIntoTheSharedFile() throws Exception {
        File shared = new File(app.getCacheDir(), "shared.json");
        Files.write(shared.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // Auto sync is turned on by storing the shared file's URI under the settings key.
        app.getSharedPreferences(SettingsActivity.PREFS, 0).edit().putString(SettingsActivity.KEY_SHARED_URI, Uri.fromFile(shared).toString()).commit();
        Activity main = start(new Intent());
        pick(main, "Warung Melati");
        type(main, "Peti 10 kg", "1");
        click(main, "SIMPAN");
        String uuid = only().uuid;
        String content = "";
        // Polling for up to 100 x 50 ms, about five seconds, means the test does not depend on
        // when the write happens after saving.
        for (int i = 0; i < 100 && !content.contains(uuid); i++) {
            Thread.sleep(50);
            content = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(content.contains(uuid));
    }

    private static Intent driverLink(String customer) {
        return link("{\"reportId\":\"R1\",\"customer\":\"" + customer + "\",\"shipment\":{\"p10\":4,\"p15\":2,\"peti\":5}}");
    }

    private static Intent link(String json) {
        // A token is the prefix plus URL-safe Base64 of the JSON, with no padding and no line
        // breaks.
        String token = "SRHJDRV1." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new Intent(Intent.ACTION_VIEW, Uri.parse("srhj-jurnal://report?data=" + token));
    }

    private Activity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    private TransactionData only() {
        List<TransactionData> all = new DatabaseHelper(app).getTransactions(true);
        assertEquals(1, all.size());
        return all.get(0);
    }

    private void pick(Activity main, String name) {
        ((TextView) findContaining(root(main), " • ", app.getString(R.string.select_customer_to_start))).performClick();
        List<Customer> list = new DatabaseHelper(app).getCustomers(false);
        int index = -1;
        // The last match wins. If the name is missing, the index stays -1 and clickOnItem cannot
        // pick it.
        for (int i = 0; i < list.size(); i++) if (list.get(i).name.equals(name)) index = i;
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** One stroke drawn by touch on the pad. */
    private static void stroke(GestureOverlayView pad, float y) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, y + 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, y + 10, 0));
    }

    private static String summary(Activity main) {
        // The summary TextView is found by TOTAL, or by the Cashback label when that line comes
        // first.
        return ((TextView) findContaining(root(main), "TOTAL", "Cashback:")).getText().toString();
    }

    private static View root(Activity a) { shadowOf(Looper.getMainLooper()).idle(); return a.getWindow().getDecorView(); }

    private static void click(Activity a, String text) { find(root(a), text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Types into the last input with that hint, which is in the last session. */
    private static void type(Activity a, String hint, String value) { List<EditText> e = inputs(a, hint); e.get(e.size() - 1).setText(value); }

    /**
     * The inputs come back in view order, so index 0 belongs to the first session.
     */
    private static List<EditText> inputs(Activity a, String hint) {
        List<EditText> out = new ArrayList<>();
        for (EditText e : all(root(a), EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) out.add(e);
        return out;
    }

    /** The view whose text or hint equals the given text. */
    private static View find(View v, String text) {
        for (TextView t : all(v, TextView.class)) if (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint()))) return t;
        return null;
    }

    /** The first TextView whose text contains any of the fragments. */
    private static View findContaining(View v, String... fragments) {
        // The fragments are tried for each view in turn, so the first view matching any fragment
        // wins.
        for (TextView t : all(v, TextView.class)) for (String f : fragments) if (t.getText().toString().contains(f)) return t;
        return null;
    }
}
