/*
 * Robolectric tests of the history screen that save notes straight through DatabaseHelper, open
 * HistoryActivity, and then check what the views, dialogs, started intents and stored rows show.
 */
package com.zaltarix.jurnal;

import static com.zaltarix.jurnal.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * The two timestamps must fall in different months, with the second one later, so that the
     * month search can tell the notes apart.
     */
    private static final long JAN_2025 = 1736899200000L, FEB_2025 = 1739577600000L;
    private HistoryActivity a;

    @Test public void showsTheThreeNewestCards() {
        // Each note is one second newer than the one before, so Toko 1 is the oldest of the four
        // and the only one that should be left off.
        for (int i = 1; i <= 4; i++) save("Toko " + i, FEB_2025 + i * 1000);
        open();
        assertNull(find(root(a), "Toko 1"));
        for (int i = 2; i <= 4; i++) assertNotNull(find(root(a), "Toko " + i));
    }

    @Test public void searchesByCustomerAndByMonth() {
        save("Warung Melati", JAN_2025);
        save("Toko Lain", FEB_2025);
        open();
        find(root(a), "CARI PELANGGAN").performClick();
        List<Customer> customers = new DatabaseHelper(a).getCustomers(false);
        int melati = 0;
        while (!customers.get(melati).name.equals("Warung Melati")) melati++;
        shadowOf(dialog()).clickOnItem(melati);
        assertOnly(dialog(), "Warung Melati", "Toko Lain");

        find(root(a), "CARI TANGGAL").performClick();
        AlertDialog months = dialog();
        // Item 1 must be the month of the older note, and picking it should show only that note.
        assertEquals("Januari 2025", shadowOf(months).getItems()[1].toString());
        shadowOf(months).clickOnItem(1);
        assertOnly(dialog(), "Warung Melati", "Toko Lain");
    }

    @Test public void cardActionsPreviewEditShareAndDelete() {
        TransactionData t = save("Toko Aksi", FEB_2025);
        open();
        Intent preview = action(0);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(t.uuid, ((TransactionData) preview.getSerializableExtra(PreviewActivity.EXTRA_DATA)).uuid);
        Intent edit = action(1);
        assertEquals(MainActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(t.uuid, ((TransactionData) edit.getSerializableExtra("edit_transaction_data")).uuid);
        assertEquals("com.whatsapp.w4b", action(2).getPackage());

        clickable(root(a), "Toko Aksi").performClick();
        // Item 4 of the card menu asks for confirmation, and only the positive button carries out
        // the delete.
        shadowOf(dialog()).clickOnItem(4);
        positive(dialog());
        assertNull(find(root(a), "Toko Aksi"));
        // The delete is soft: the note leaves the default list but stays in the list that includes
        // deleted rows, with its flag set.
        assertTrue(new DatabaseHelper(a).getTransactions(false).isEmpty());
        assertTrue(new DatabaseHelper(a).getTransactions(true).get(0).deleted);
    }

    private TransactionData save(String customer, long createdAt) {
        TransactionData t = new TransactionData();
        t.customer = customer;
        t.transactionNo = "N-" + createdAt;
        t.createdAt = createdAt;
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertTransaction(t);
        return t;
    }

    private void open() { a = Robolectric.buildActivity(HistoryActivity.class).setup().get(); }

    /**
     * Each call reopens the menu of the Toko Aksi card, so preview, edit and share are each tried
     * on a fresh dialog.
     */
    private Intent action(int item) {
        clickable(root(a), "Toko Aksi").performClick();
        shadowOf(dialog()).clickOnItem(item);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOnly(AlertDialog d, String shown, String hidden) {
        View v = d.getWindow().getDecorView();
        assertNotNull(find(v, shown));
        assertNull(find(v, hidden));
        d.dismiss();
    }
}
