/*
 * Dialog click listener that passes the tapped list index straight to
 * MainActivity.setPaymentStatus.
 */
package com.zaltarix.jurnal;

import android.content.DialogInterface;

public final class PaymentStatusClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    public PaymentStatusClick(MainActivity activity) { this.activity = activity; }
    @Override public void onClick(DialogInterface dialog, int which) { activity.setPaymentStatus(which); }
}
