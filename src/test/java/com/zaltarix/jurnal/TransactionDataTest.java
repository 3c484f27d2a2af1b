/*
 * Checks TransactionData money totals after each transaction is inserted through DatabaseHelper
 * and read back by uuid, so the assertions cover what survives storage as well as the arithmetic.
 * note builds a one-item transaction; each test adjusts its fields and compares the re-read
 * totals.
 */
package com.zaltarix.jurnal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The money rules as a saved and re-read transaction gives them back. */
@RunWith(RobolectricTestRunner.class)
public class TransactionDataTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private TransactionData saved(TransactionData t) {
        db.insertTransaction(t);
        return db.getTransactionByUuid(t.uuid, false);
    }

    private static TransactionData note(int qty10, long pricePerKg, int petiAvailable, long petiPrice) {
        TransactionData t = new TransactionData();
        t.customer = "Warung Melati";
        // A new TransactionData must already hold a first session with a first item, or this
        // lookup throws.
        EggItem item = t.sessions.get(0).items.get(0);
        item.qty10 = qty10; item.pricePerKg = pricePerKg;
        t.petiAvailable = petiAvailable; t.petiPrice = petiPrice;
        return t;
    }

    @Test public void returnedCratesAreDeductedAndCashbackTooWhileSppgIgnoresBoth() {
        TransactionData t = note(2, 20000, 5, 7500);
        t.cashback = 10000;
        TransactionData back = saved(t);
        assertEquals(3, back.crateDifference());
        // Three crates at 7500 each make 22500, signed negative as a deduction.
        assertEquals(-22500L, back.crateSettlementSignedFromCvPerspective());
        // 400000 less 22500 for crates and 10000 cashback gives 367500.
        assertEquals(400000L - 22500L - 10000L, back.grandTotal());

        // The same transaction saved again in SPPG mode keeps only the item total.
        t.mode = "SPPG";
        assertEquals(400000L, saved(t).grandTotal());
    }

    @Test public void eggTrayTotalIsBundlesTimesPricePlusShipping() {
        TransactionData t = note(2, 20000, 0, 7500);
        t.mode = "EGGTRAY"; t.eggTrayBundles = 12; t.eggTrayPricePerBundle = 30000; t.shippingCost = 20000;
        // 12 bundles at 30000 make 360000, plus 20000 shipping gives 380000; the item's own 400000
        // is not added.
        assertEquals(380000L, saved(t).grandTotal());
    }

    @Test public void totalsSaturateInsteadOfWrapping() {
        TransactionData t = note(1, Long.MAX_VALUE, 0, Long.MAX_VALUE);
        assertEquals(Long.MAX_VALUE, saved(t).grandTotal());
        TransactionData kept = note(0, 0, Integer.MAX_VALUE, Long.MAX_VALUE);
        // With no goods, the largest crate deduction clamps at Long.MIN_VALUE instead of wrapping.
        assertEquals(Long.MIN_VALUE, saved(kept).grandTotal());
    }

    @Test public void invalidValuesAreRepairedBeforeSaving() {
        TransactionData t = note(1, 1000, -4, -7500);
        t.customer = null; t.mode = " "; t.cashback = -5; t.sessions.get(0).items.get(0).name = null;
        TransactionData back = saved(t);
        assertEquals("", back.customer);
        assertEquals("GENERAL", back.mode);
        assertEquals(0, back.petiAvailable);
        assertEquals("Telur Utuh", back.sessions.get(0).items.get(0).name);
        // After repair, the negative crate price and cashback take nothing off, leaving the item
        // total of 10000.
        assertEquals(10000L, back.grandTotal());
    }
}
