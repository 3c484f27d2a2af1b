package com.zaltarix.jurnal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One sale note or delivery proof. Money totals saturate instead of wrapping, as in EggItem and
 * EggSession.
 */
public class TransactionData implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String uuid = UUID.randomUUID().toString();
    public long createdAt = System.currentTimeMillis();
    public long updatedAt = createdAt;
    public String transactionNo = "";
    public String dateText = "";
    public long customerId;
    public String customerUuid = "";
    public String customer = "";
    public String customerPhones = "";
    public String mode = "GENERAL";
    public int petiAvailable;
    public long petiPrice;
    public long cashback;
    public int eggTrayBundles;
    public long eggTrayPricePerBundle;
    public long shippingCost;
    public String dailyMessage = "";
    public String paymentStatus = "";
    public String signatureBase64 = "";
    public String selfieBase64 = "";
    public boolean deleted;
    public List<EggSession> sessions = new ArrayList<EggSession>();

    /**
     * A new note starts with one session holding one item.
     */
    public TransactionData() {
        sessions.add(new EggSession());
    }

    public int totalShipment() {
        long total = 0;
        for (EggSession s : sessions) {
            total += s.totalShipment();
            if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) total;
    }

    public double totalWeightKg() {
        double total = 0;
        for (EggSession s : sessions) total += s.totalWeightKg();
        return total;
    }

    /**
     * Positive when the customer hands back more crates than this delivery brought.
     */
    public int crateDifference() {
        return (int) Math.max(Integer.MIN_VALUE, (long) petiAvailable - totalShipment());
    }

    /**
     * Crate money seen from the seller: positive when the customer pays for crates kept.
     */
    public long crateSettlementSignedFromCvPerspective() {
        return multiply(-(long) crateDifference(), petiPrice);
    }

    public long eggTraySubtotal() {
        return multiply(eggTrayBundles, eggTrayPricePerBundle);
    }

    public long grandTotal() {
        if ("EGGTRAY".equals(mode)) return add(eggTraySubtotal(), shippingCost);
        long eggs = 0;
        for (EggSession s : sessions) eggs = add(eggs, s.payment());
        if ("SPPG".equals(mode)) return eggs;
        return add(add(eggs, crateSettlementSignedFromCvPerspective()), -cashback);
    }

    public String documentLabel() {
        return "SPPG".equals(mode) ? "No. Pengiriman" : "No. Nota";
    }

    /**
     * Brings the data into a usable state without throwing.
     */
    public void ensureValid() {
        if (uuid == null) uuid = "";
        if (transactionNo == null) transactionNo = "";
        if (dateText == null) dateText = "";
        if (customerUuid == null) customerUuid = "";
        if (customer == null) customer = "";
        if (customerPhones == null) customerPhones = "";
        if (dailyMessage == null) dailyMessage = "";
        if (paymentStatus == null) paymentStatus = "";
        if (signatureBase64 == null) signatureBase64 = "";
        if (selfieBase64 == null) selfieBase64 = "";
        if (mode == null || mode.trim().isEmpty()) mode = "GENERAL";
        if (sessions == null) sessions = new ArrayList<EggSession>();
        for (EggSession s : sessions) for (EggItem item : s.items) item.sanitize();
        petiAvailable = Math.max(0, petiAvailable);
        petiPrice = Math.max(0L, petiPrice);
        cashback = Math.max(0L, cashback);
        eggTrayBundles = Math.max(0, eggTrayBundles);
        eggTrayPricePerBundle = Math.max(0L, eggTrayPricePerBundle);
        shippingCost = Math.max(0L, shippingCost);
    }

    /** Stops at Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping; ReportsActivity sums with it too. */
    static long add(long a, long b) {
        long r = a + b;
        // Overflow only when both operands share a sign that the result lost.
        if (((a ^ r) & (b ^ r)) < 0) return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        return r;
    }

    private static long multiply(long a, long b) {
        if (a == 0 || b == 0) return 0;
        long r = a * b;
        // The division check catches wrap-around; MIN_VALUE times -1 is the one case it misses.
        if (r / b != a || (a == -1 && b == Long.MIN_VALUE) || (b == -1 && a == Long.MIN_VALUE)) {
            return (a < 0) == (b < 0) ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        return r;
    }
}
