/*
 * Robolectric tests of the customer screen. Each test opens a fresh activity and drives it by
 * clicking labelled views, list items and dialog buttons through the TestViews helpers. It then
 * checks the latest toast, the rendered list and what DatabaseHelper holds. The expected names,
 * contacts and prices depend on the customers present in a new test database. The CSV tests answer
 * the picker intent with a file URI in the cache directory.
 */
package com.zaltarix.jurnal;

import static com.zaltarix.jurnal.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {
    private CustomersActivity a;

    /**
     * setup() runs the activity through create, start and resume, so the list is built before any
     * click.
     */
    @Before public void open() { a = Robolectric.buildActivity(CustomersActivity.class).setup().get(); }

    /**
     * The details are looked up inside the card found by the customer's name, so they are checked
     * against that same customer.
     */
    @Test public void listShowsTypeStatusContactAndPrice() {
        View card = clickable(root(a), "Dapur Gizi Utara");
        assertNotNull(find(card, "Pelanggan SPPG • Pelanggan Tetap"));
        assertNotNull(find(card, "WhatsApp: Kontak Utama - 081200000003"));
        assertNotNull(find(card, "Harga peti " + FormatUtil.rupiah(8000)));
    }

    /**
     * Confirming an empty form must show the toast and leave the stored count at 21.
     */
    @Test public void addSavesCustomerAndBlankNameSavesNothing() {
        find(root(a), "TAMBAH").performClick();
        positive(dialog());
        assertEquals("Nama pelanggan tidak boleh kosong.", ShadowToast.getTextOfLatestToast());
        assertEquals(21, new DatabaseHelper(a).getCustomers(true).size());

        find(root(a), "TAMBAH").performClick();
        AlertDialog d = dialog();
        View v = d.getWindow().getDecorView();
        // Adds a second contact row before the fields are collected, giving six inputs: name, two
        // name and phone pairs, then the crate price.
        find(v, "+ KONTAK").performClick();
        List<EditText> e = all(v, EditText.class);
        String[] values = {"Toko Baru", "Budi", "0813", "Sari", "0814", "9000"};
        for (int i = 0; i < values.length; i++) e.get(i).setText(values[i]);
        find(v, "SPPG").performClick();
        find(v, Customer.STATUS_NEW).performClick();
        positive(d);
        Customer c = stored("Toko Baru");
        // Contacts are stored as name|phone pairs, one per line.
        assertEquals("Budi|0813\nSari|0814", c.whatsappNumbers);
        assertEquals(Customer.TYPE_SPPG, c.type);
        assertEquals(Customer.STATUS_NEW, c.status);
        assertEquals(9000, c.petiPrice);
        assertNotNull(find(root(a), "Toko Baru"));
    }

    /**
     * The action dialog's title shows the first contact; item 0 opens the edit form.
     */
    @Test public void editShowsContactsAsWrittenAndSaves() {
        clickable(root(a), "Warung Melati").performClick();
        AlertDialog actions = dialog();
        assertTrue(shadowOf(actions).getTitle().toString().contains("Andi - 081200000001"));
        shadowOf(actions).clickOnItem(0);
        AlertDialog d = dialog();
        List<String> texts = new ArrayList<>();
        for (EditText e : all(d.getWindow().getDecorView(), EditText.class)) texts.add(e.getText().toString());
        assertEquals("Andi", texts.get(1));
        assertEquals("081200000001", texts.get(2));
        assertEquals("Kontak Tambahan", texts.get(5));
        assertEquals("081200000003", texts.get(6));
        // Eight inputs are expected: the name, three name and phone pairs, and the crate price
        // last, at index 7.
        assertEquals(8, texts.size());
        all(d.getWindow().getDecorView(), EditText.class).get(7).setText("9500");
        positive(d);
        Customer c = stored("Warung Melati");
        assertEquals(9500, c.petiPrice);
        // Contact rows left untouched are saved back exactly as they were.
        assertEquals("Andi|081200000001\nBima|081200000002\nKontak Tambahan|081200000003", c.whatsappNumbers);
    }

    /**
     * Item 1 of the action dialog asks for deletion, and the second dialog confirms it.
     */
    @Test public void deleteRemovesCustomer() {
        clickable(root(a), "Warung Tulip").performClick();
        shadowOf(dialog()).clickOnItem(1);
        positive(dialog());
        assertNull(stored("Warung Tulip"));
        assertNull(find(root(a), "Warung Tulip"));
    }

    @Test public void exportWritesCsvToPickedFile() throws Exception {
        find(root(a), "EKSPOR CSV").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, i.getAction());
        File f = new File(a.getCacheDir(), "out.csv");
        // The file is read straight after the result is delivered to the activity.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("Dapur Gizi Utara"));
    }

    @Test public void importReadsPickedFileAndReportsFailure() throws Exception {
        File f = new File(a.getCacheDir(), "in.csv");
        // One headerless line holding name, contacts and crate price, which must count as one
        // imported customer.
        Files.write(f.toPath(), "Toko Impor,Budi|0813,9000\n".getBytes(StandardCharsets.UTF_8));
        find(root(a), "IMPOR CSV").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("1 pelanggan diimpor.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(root(a), "Toko Impor"));
        // The same request with a file that does not exist must end in a failure toast.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a.getCacheDir(), "missing.csv"))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal: "));
    }

    /**
     * Scans getCustomers(false) and returns null when no name matches, which the delete test
     * relies on.
     */
    private Customer stored(String name) {
        for (Customer c : new DatabaseHelper(a).getCustomers(false)) if (c.name.equals(name)) return c;
        return null;
    }
}
