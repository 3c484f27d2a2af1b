/*
 * Drives SettingsActivity under Robolectric the way a user would. Rows and dialog items are found
 * by their shown text through the TestViews helpers. Checks read back SharedPreferences, toasts,
 * started intents or the JSON files the screen writes. The fields a and prefs are shared by every
 * helper, and start() replaces a with a freshly built screen, so a check on stored values needs a
 * rebuild after the change is saved. Document pickers are never shown: each started intent is
 * captured and answered with a file Uri in the cache directory.
 */
package com.zaltarix.jurnal;

import static com.zaltarix.jurnal.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity a;
    private SharedPreferences prefs;

    /**
     * Runs before each test, so every test starts on a built screen, and prefs points at the file
     * that screen writes to.
     */
    @Before public void open() { start(); prefs = a.getSharedPreferences(SettingsActivity.PREFS, 0); }

    @Test public void themeGlowModelAndSpeedAreSavedAndApplied() {
        // Read before any choice, so the last assertion can show that the glow theme changed the
        // shared background colour.
        int defaultBg = Ui.BG;
        // Items are positions in each chooser: 2, 1 and 2 give the glow theme, the cyber model and
        // the fast speed asserted below.
        pick("Tema Aplikasi", 2);
        pick("Model Glow", 1);
        pick("Kecepatan Glow", 2);
        assertEquals(SettingsActivity.THEME_GLOW, prefs.getString(SettingsActivity.KEY_THEME, null));
        assertEquals(SettingsActivity.GLOW_CYBER, prefs.getString(SettingsActivity.KEY_GLOW_MODEL, null));
        assertEquals(SettingsActivity.GLOW_SPEED_FAST, prefs.getString(SettingsActivity.KEY_GLOW_SPEED, null));
        // pick rebuilt the screen after each choice, so these labels can only come from the stored
        // values.
        assertNotNull(find(root(a), "Cyber Neon"));
        assertNotNull(find(root(a), "Cepat"));
        assertNotEquals(defaultBg, Ui.BG);
    }

    @Test public void accountEmailAndAutoSyncAreSaved() {
        AlertDialog d = account();
        // The padding checks that the stored email is trimmed.
        first(d.getWindow().getDecorView(), EditText.class).setText(" kasir@mail.com ");
        first(d.getWindow().getDecorView(), CheckBox.class).setChecked(false);
        positive(d);
        assertEquals("kasir@mail.com", prefs.getString(SettingsActivity.KEY_ACCOUNT_EMAIL, null));
        // The default true means a missing key would fail, so false can only come from the
        // unchecked box being saved.
        assertFalse(prefs.getBoolean(SettingsActivity.KEY_AUTO_SYNC, true));
        // Rebuilt so the email shown must come from storage.
        start();
        assertNotNull(find(root(a), "kasir@mail.com"));
    }

    @Test public void newSharedFileGetsAFullExport() throws Exception {
        File f = new File(a.getCacheDir(), "bersama.json");
        connect(0, Intent.ACTION_CREATE_DOCUMENT, f);
        // A fresh database exports 21 customers; the next test counts 22 and 23 as one shared and
        // one local customer are added.
        assertEquals(21, customers(f).length());
        assertEquals(Uri.fromFile(f).toString(), prefs.getString(SettingsActivity.KEY_SHARED_URI, null));
    }

    @Test public void existingSharedFileIsMergedWrittenBackAndSyncedAgain() throws Exception {
        File f = json("bersama.json", "Toko Bersama");
        connect(1, Intent.ACTION_OPEN_DOCUMENT, f);
        // The sync may finish after the result is delivered, so the toast is polled for rather
        // than read once.
        awaitToast("Sinkronisasi selesai.");
        assertNotNull(stored("Toko Bersama"));
        // The 21 local customers plus the merged one show that the merge was written back to the
        // file.
        assertEquals(22, customers(f).length());

        Customer local = new Customer();
        local.name = "Toko Lokal";
        new DatabaseHelper(a).upsertCustomer(local);
        // Rebuilt so the account dialog reflects the connected file and offers Sinkronkan instead
        // of Hubungkan.
        start();
        AlertDialog d = account();
        Button sync = d.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Sinkronkan", sync.getText().toString());
        // Cleared so the toast left by the first sync cannot satisfy the next wait.
        ShadowToast.reset();
        sync.performClick();
        awaitToast("Sinkronisasi selesai.");
        // Toko Lokal was pushed out to the file: 22 plus one.
        assertEquals(23, customers(f).length());
    }

    @Test public void backupWritesJsonAndRestoreMergesIt() throws Exception {
        File out = new File(a.getCacheDir(), "backup.json");
        Intent i = backupMenu(0, Intent.ACTION_CREATE_DOCUMENT);
        // Answers the captured create-document request with a cache file Uri as the picked
        // document.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals("Backup berhasil dibuat.", ShadowToast.getTextOfLatestToast());
        assertEquals(21, customers(out).length());

        i = backupMenu(1, Intent.ACTION_OPEN_DOCUMENT);
        // The restore file holds only Toko Pulih, so finding it stored afterwards shows it was
        // merged into the database.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(json("pulih.json", "Toko Pulih"))));
        assertEquals("Backup berhasil dipulihkan.", ShadowToast.getTextOfLatestToast());
        assertNotNull(stored("Toko Pulih"));
    }

    @Test public void aboutShowsAndReportsOpen() {
        clickable(root(a), "Tentang Aplikasi").performClick();
        assertEquals("Jurnal Penjualan", shadowOf(dialog()).getTitle().toString());
        clickable(root(a), "Laporan & Dashboard").performClick();
        assertEquals(ReportsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * setup() takes the activity through create, start and resume, so its rows exist before any
     * look-up.
     */
    private void start() { a = Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    /** Picks an item in a row's chooser; the screen is then opened again from the stored values. */
    private void pick(String row, int item) {
        clickable(root(a), row).performClick();
        shadowOf(dialog()).clickOnItem(item);
        // Runs anything the choice posted to the main thread before the screen is rebuilt from
        // storage.
        shadowOf(Looper.getMainLooper()).idle();
        start();
    }

    private AlertDialog account() { clickable(root(a), "Akun & Sinkronisasi").performClick(); return dialog(); }

    private void connect(int item, String action, File f) {
        AlertDialog d = account();
        // Before any file is connected the neutral button reads Hubungkan; clicking it opens a
        // chooser whose item picks creating or opening a file.
        assertEquals("Hubungkan", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(dialog()).clickOnItem(item);
        // The picker is never shown: the started intent is captured, its action checked, and a
        // result fed back as if a file were chosen.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(action, i.getAction());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private Intent backupMenu(int item, String action) {
        clickable(root(a), "Backup & Restore").performClick();
        shadowOf(dialog()).clickOnItem(item);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(action, i.getAction());
        return i;
    }

    private void awaitToast(String text) throws InterruptedException {
        // Polls up to 400 times with 25 ms sleeps, about 10 seconds, idling the main looper each
        // round so posted toasts appear.
        for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private File json(String name, String customer) throws Exception {
        Customer c = new Customer();
        c.name = customer;
        File f = new File(a.getCacheDir(), name);
        // Writes the customers-array shape that customers() reads back, with one customer
        // serialised by DataExchange.customerJson.
        String body = new JSONObject().put("customers", new JSONArray().put(DataExchange.customerJson(c))).toString();
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static JSONArray customers(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("customers");
    }

    private Customer stored(String name) {
        // Returns null when no stored customer has the name, so assertNotNull fails for a customer
        // that was never merged.
        for (Customer c : new DatabaseHelper(a).getCustomers(false)) if (c.name.equals(name)) return c;
        return null;
    }
}
