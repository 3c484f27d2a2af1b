/*
 * Groups EggItem entries and sums their peti counts, weights and payments. It starts with one
 * default item, so the list is never empty at creation.
 */
package com.zaltarix.jurnal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EggSession implements Serializable {
    private static final long serialVersionUID = 1L;
    public final List<EggItem> items = new ArrayList<EggItem>();

    public EggSession() {
        items.add(new EggItem());
    }

    public int totalShipment() {
        long total = 0;
        for (EggItem item : items) {
            total += item.petiCount();
            // Stops at Integer.MAX_VALUE instead of overflowing the int result.
            if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) total;
    }

    public double totalWeightKg() {
        double total = 0;
        for (EggItem item : items) total += item.totalWeightKg();
        return total;
    }

    public long payment() {
        long total = 0;
        for (EggItem item : items) {
            long payment = item.payment();
            // Checks the remaining headroom before adding, so the total saturates at
            // Long.MAX_VALUE instead of wrapping negative.
            if (Long.MAX_VALUE - total < payment) return Long.MAX_VALUE;
            total += payment;
        }
        return total;
    }
}
