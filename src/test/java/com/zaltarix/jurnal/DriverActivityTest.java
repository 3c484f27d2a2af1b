/*
 * Robolectric tests of the driver screen. The shipments it saves are read back from the
 * "jurnal_prefs" shared preferences, where driver_count holds the number of records and
 * driver_record_n holds each record as pipe-separated fields. Tests pick a vehicle and a customer
 * through list dialogs and fill the inputs in on-screen order: goods, two numbers, remark. They
 * then check validation toasts, stored fields, edit mode, the local customer list and the text
 * shared to WhatsApp Business.
 */
package com.zaltarix.jurnal;

import static com.zaltarix.jurnal.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverActivityTest {
    private DriverActivity a;
    private SharedPreferences prefs;

    @Before public void open() {
        a = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // Mode 0 is MODE_PRIVATE; this is the same file the activity writes to.
        prefs = a.getSharedPreferences("jurnal_prefs", 0);
    }

    @Test public void saveNeedsCustomerAndGoodsThenStoresTheShipment() {
        // With nothing picked, the customer check is reported first.
        click("SIMPAN PENGIRIMAN");
        assertEquals("Pilih pelanggan terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        saveMelati("", "ok");
        assertEquals("Barang / muatan wajib diisi.", ShadowToast.getTextOfLatestToast());
        // A save that fails validation stores nothing, so the count stays 0.
        assertEquals(0, prefs.getInt("driver_count", 0));
        all(root(a), EditText.class).get(0).setText("Telur 10 peti");
        click("SIMPAN PENGIRIMAN");
        assertEquals(1, prefs.getInt("driver_count", 0));
        String[] f = prefs.getString("driver_record_0", "").split("\\|");
        // split takes a regex, so the pipe is escaped. Fields 1, 2 and 4 to 7 carry vehicle,
        // customer, goods, both numbers and remark; fields 0 and 3 are not asserted.
        assertEquals("TRAGA Warung Melati Telur 10 peti 10 2 ok", f[1] + " " + f[2] + " " + f[4] + " " + f[5] + " " + f[6] + " " + f[7]);
        assertTrue(startingWith("RIWAYAT PENGIRIMAN LOKAL").getText().toString().contains("Telur 10 peti"));
    }

    /**
     * Editing refills the form from record 0 and prefixes the remark with "Diedit: "; saving then
     * overwrites that record, so the count stays 1.
     */
    @Test public void editOverwritesTheSavedShipmentAndIgnoresAShortRecord() {
        saveMelati("Telur 10 peti", "");
        click("EDIT DATA TERSIMPAN");
        shadowOf(dialog()).clickOnItem(0);
        List<EditText> e = all(root(a), EditText.class);
        assertEquals("Telur 10 peti", e.get(0).getText().toString());
        assertEquals("Diedit: ", e.get(3).getText().toString());
        e.get(0).setText("Telur retak");
        click("SIMPAN PENGIRIMAN");
        assertEquals(1, prefs.getInt("driver_count", 0));
        String[] f = prefs.getString("driver_record_0", "").split("\\|");
        assertEquals("Warung Melati Telur retak Diedit: ", f[2] + " " + f[4] + " " + f[7]);

        // This record holds only seven fields, fewer than a saved one, and the edit must not
        // start: no edit notice appears and the goods field stays empty.
        prefs.edit().putString("driver_record_0", "1|TRAGA|Warung Melati|0812|Telur|10|2").commit();
        click("EDIT DATA TERSIMPAN");
        shadowOf(dialog()).clickOnItem(0);
        assertNull(startingWith("Edit mode aktif"));
        assertEquals("", e.get(0).getText().toString());
    }

    @Test public void addLocalCustomerStoresAndSelectsIt() {
        click("TAMBAHKAN PELANGGAN");
        AlertDialog d = dialog();
        List<EditText> e = all(d.getWindow().getDecorView(), EditText.class);
        e.get(0).setText("Toko Driver");
        e.get(1).setText("0813");
        positive(d);
        assertEquals("Pelanggan tersimpan lokal.", ShadowToast.getTextOfLatestToast());
        boolean stored = false;
        for (Customer c : new DatabaseHelper(a).getCustomers(false)) stored |= c.name.equals("Toko Driver") && c.whatsappNumbers.equals("0813");
        assertTrue(stored);
        assertNotNull(find(root(a), "Toko Driver"));
    }

    /**
     * The group name set in the dialog and the raw stored record must both appear in the shared
     * text.
     */
    @Test public void groupNameGoesIntoTheSharedReport() {
        saveMelati("Telur 10 peti", "ok");
        click("ATUR GRUP WHATSAPP");
        AlertDialog d = dialog();
        all(d.getWindow().getDecorView(), EditText.class).get(0).setText("Grup Sopir");
        positive(d);
        click("BAGIKAN LAPORAN KE WHATSAPP BUSINESS");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", i.getPackage());
        String text = i.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Tujuan grup WhatsApp: Grup Sopir\n"));
        assertTrue(text.contains(prefs.getString("driver_record_0", null)));
    }

    /** Picks TRAGA and Warung Melati, fills the form and saves. */
    private void saveMelati(String goods, String remark) {
        click("KENDARAAN");
        // Item 1 of the vehicle dialog.
        shadowOf(dialog()).clickOnItem(1);
        click("PELANGGAN");
        // The customer dialog is assumed to list customers in getCustomers(false) order; the loop
        // fails with an index error if the name is absent.
        List<Customer> list = new DatabaseHelper(a).getCustomers(false);
        int i = 0;
        while (!list.get(i).name.equals("Warung Melati")) i++;
        shadowOf(dialog()).clickOnItem(i);
        List<EditText> e = all(root(a), EditText.class);
        e.get(0).setText(goods);
        e.get(1).setText("10");
        e.get(2).setText("2");
        e.get(3).setText(remark);
        click("SIMPAN PENGIRIMAN");
    }

    private void click(String label) { find(root(a), label).performClick(); }

    /**
     * Returns the first TextView whose text begins with the prefix, or null, which lets a test
     * assert that a notice is absent.
     */
    private TextView startingWith(String text) {
        for (TextView t : all(root(a), TextView.class)) if (t.getText().toString().startsWith(text)) return t;
        return null;
    }
}
