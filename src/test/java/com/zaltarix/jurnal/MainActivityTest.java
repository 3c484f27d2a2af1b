package com.zaltarix.jurnal;

import static com.zaltarix.jurnal.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    @Test public void withoutCustomersAsksForOneAndRefusesToSave() {
        DatabaseHelper db = new DatabaseHelper(app);
        for (Customer c : db.getCustomers(false)) db.deleteCustomer(c);
        Activity main = start(new Intent());
        assertNotNull(find(root(main), app.getString(R.string.select_customer_to_start)));
        click(main, "SIMPAN");
        assertEquals("Pilih pelanggan terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getTransactions(true).isEmpty());
    }

    @Test public void generalNoteOverTwoSessionsIsStoredAndPreviewed() {
        Activity main = start(new Intent());
        pick(main, "Warung Melati");
        type(main, "Peti 10 kg", "2"); type(main, "Peti 15 kg", "1"); type(main, "Harga / kg", "20.000");
        click(main, "+ TRANSAKSI");
        type(main, "Peti 10 kg", "1"); type(main, "Harga / kg", "21000"); type(main, "Peti tersedia", "2");
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals(2, saved.sessions.size());
        assertEquals("GENERAL", saved.mode);
        assertEquals(4, saved.totalShipment());
        // 35 kg x 20.000 + 10 kg x 21.000 + 2 crates kept x 7.500
        assertEquals(925000L, saved.grandTotal());
        assertEquals(DailyMessages.messageFor(saved.createdAt), saved.dailyMessage);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(saved.uuid, ((TransactionData) preview.getSerializableExtra(PreviewActivity.EXTRA_DATA)).uuid);
    }

    @Test public void sppgCustomerGivesDeliveryProofWithoutPrices() {
        Activity main = start(new Intent());
        pick(main, "Dapur Gizi Utara");
        assertNull(find(root(main), "Harga / kg"));
        type(main, "Peti 10 kg", "3");
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals("SPPG", saved.mode);
        assertEquals("No. Pengiriman", saved.documentLabel());
        assertEquals(30d, saved.totalWeightKg(), 0.001);
        assertEquals(0L, saved.grandTotal());
    }

    @Test public void eggTraySaleStoresBundlesAndShipping() {
        Customer c = new Customer(); c.name = "Toko Tray"; c.type = Customer.TYPE_EGGTRAY;
        new DatabaseHelper(app).upsertCustomer(c);
        Activity main = start(new Intent());
        pick(main, "Toko Tray");
        type(main, "Jumlah ikat", "10"); type(main, "Harga per ikat", "25.000"); type(main, "Ongkir", "15.000");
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
        draw((GestureOverlayView) shadowOf(dialog).getView());
        positive(dialog);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals(5000L, saved.cashback);
        assertEquals("LUNAS", saved.paymentStatus);
        assertFalse(saved.signatureBase64.isEmpty());
        assertFalse(saved.selfieBase64.isEmpty());
        // 10 kg x 20.000 + 1 crate kept x 8.000 - cashback 5.000
        assertEquals(203000L, saved.grandTotal());

        pick(main, "Warung Anggrek");
        click(main, "OPSIONAL"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNotNull(find(root(main), null, "Status: BELUM LUNAS"));
        click(main, "OPSIONAL"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        positive((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(find(root(main), null, "Status: - • Tanda tangan: - • Selfie: -"));
    }

    @Test public void cashbackIsRefusedOutsideGeneralNotes() {
        Activity main = start(new Intent());
        pick(main, "Dapur Gizi Utara");
        click(main, "OPSIONAL"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(shadowOf(dialog).getView(), app.getString(R.string.cashback_prompt))).setText("5000");
        positive(dialog);
        assertEquals(app.getString(R.string.not_used_in_this_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test public void editingUpdatesTheSameRow() {
        TransactionData t = new TransactionData();
        t.customer = "Warung Melati"; t.transactionNo = "NOTA-1"; t.sessions.get(0).items.get(0).qty10 = 1;
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertTransaction(t);
        long created = t.createdAt;
        Activity main = start(new Intent().putExtra(MainActivity.EXTRA_EDIT, db.getTransactionByUuid(t.uuid, false)));
        type(main, "Peti 10 kg", "5");
        click(main, "SIMPAN");
        TransactionData saved = only();
        assertEquals(t.uuid, saved.uuid);
        assertEquals("NOTA-1", saved.transactionNo);
        assertEquals(created, saved.createdAt);
        assertEquals(5, saved.totalShipment());
    }

    @Test public void driverLinkPrefillsAndBadTokenChangesNothing() {
        String json = "{\"reportId\":\"R1\",\"customer\":\"warung melati\",\"shipment\":{\"p10\":4,\"p15\":2,\"peti\":5}}";
        String token = "SRHJDRV1." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Activity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("srhj-jurnal://report?data=" + token)));
        assertNotNull(find(root(main), "Warung Melati • GENERAL"));
        assertEquals("4", ((EditText) find(root(main), "Peti 10 kg")).getText().toString());
        assertEquals("2", ((EditText) find(root(main), "Peti 15 kg")).getText().toString());
        assertEquals("5", ((EditText) find(root(main), "Peti tersedia")).getText().toString());

        Intent bad = new Intent(Intent.ACTION_VIEW, Uri.parse("srhj-jurnal://report?data=SRHJDRV1.bm90IGpzb24"));
        ((MainActivity) main).onNewIntent(bad);
        assertEquals("Link laporan driver tidak valid.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(root(main), "Warung Melati • GENERAL"));
        assertEquals("4", ((EditText) find(root(main), "Peti 10 kg")).getText().toString());
    }

    @Test public void autoSyncWritesTheSavedNoteIntoTheSharedFile() throws Exception {
        File shared = new File(app.getCacheDir(), "shared.json");
        Files.write(shared.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences(SettingsActivity.PREFS, 0).edit().putString(SettingsActivity.KEY_SHARED_URI, Uri.fromFile(shared).toString()).commit();
        Activity main = start(new Intent());
        pick(main, "Warung Melati");
        type(main, "Peti 10 kg", "1");
        click(main, "SIMPAN");
        String uuid = only().uuid;
        String content = "";
        for (int i = 0; i < 100 && !content.contains(uuid); i++) {
            Thread.sleep(50);
            content = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(content.contains(uuid));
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
        ((TextView) find(root(main), null, " • ", app.getString(R.string.select_customer_to_start))).performClick();
        List<Customer> list = new DatabaseHelper(app).getCustomers(false);
        int index = -1;
        for (int i = 0; i < list.size(); i++) if (list.get(i).name.equals(name)) index = i;
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static void draw(GestureOverlayView pad) {
        ArrayList<GesturePoint> points = new ArrayList<>();
        points.add(new GesturePoint(10, 10, 0)); points.add(new GesturePoint(120, 60, 10)); points.add(new GesturePoint(200, 20, 20));
        Gesture gesture = new Gesture(); gesture.addStroke(new GestureStroke(points));
        pad.setGesture(gesture);
    }

    private static String summary(Activity main) {
        return ((TextView) find(root(main), null, "TOTAL", "Cashback:")).getText().toString();
    }

    private static View root(Activity a) { shadowOf(Looper.getMainLooper()).idle(); return a.getWindow().getDecorView(); }

    private static void click(Activity a, String text) { find(root(a), text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    private static void type(Activity a, String hint, String value) { ((EditText) find(root(a), hint)).setText(value); }

    /** The view whose text or hint equals the given text. */
    private static View find(View v, String text) {
        for (TextView t : all(v, TextView.class)) if (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint()))) return t;
        return null;
    }

    /** The first TextView whose text contains any of the fragments. */
    private static View find(View v, Object unused, String... fragments) {
        for (TextView t : all(v, TextView.class)) for (String f : fragments) if (t.getText().toString().contains(f)) return t;
        return null;
    }
}
