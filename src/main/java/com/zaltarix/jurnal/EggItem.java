/*
 * Models one line of eggs priced by weight, where qty10 counts 10 kg units, qty15 counts 15 kg
 * units, and eggTrayKg is added on top. The getters clamp bad values as they compute, so they give
 * sane results whether or not sanitize has run.
 */
package com.zaltarix.jurnal;

import java.io.Serializable;

public class EggItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name = "Telur Utuh";
    public int qty10;
    public int qty15;
    public double eggTrayKg;
    public long pricePerKg;

    public int petiCount() {
        // Summed as a long and capped, so two large counts cannot wrap around.
        long count = (long) Math.max(0, qty10) + Math.max(0, qty15);
        return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
    }

    public double totalWeightKg() {
        double tray = Double.isNaN(eggTrayKg) || Double.isInfinite(eggTrayKg)
                ? 0 : Math.max(0, eggTrayKg);
        // For qty10 2, qty15 1 and eggTrayKg 0.5, this gives 20 + 15 + 0.5 = 35.5 kg.
        return Math.max(0, qty10) * 10d + Math.max(0, qty15) * 15d + tray;
    }

    public long payment() {
        // Rounds to the nearest whole unit, so 35.5 kg at a pricePerKg of 20000 pays 710000.
        return Math.round(totalWeightKg() * Math.max(0L, pricePerKg));
    }

    /**
     * Resets invalid field values: blank name to the default, negative counts, prices and
     * non-finite or negative tray weight to zero.
     */
    public void sanitize() {
        if (name == null || name.trim().isEmpty()) name = "Telur Utuh";
        else name = name.trim();
        qty10 = Math.max(0, qty10);
        qty15 = Math.max(0, qty15);
        if (Double.isNaN(eggTrayKg) || Double.isInfinite(eggTrayKg) || eggTrayKg < 0) eggTrayKg = 0;
        pricePerKg = Math.max(0L, pricePerKg);
    }
}
