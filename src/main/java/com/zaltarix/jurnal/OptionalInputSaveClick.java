/*
 * Dialog button listener that keeps the amount field, payment spinner and signature overlay from
 * the optional-input dialog and passes all three to MainActivity.saveOptionalInputs when pressed.
 * The button index is ignored.
 */
package com.zaltarix.jurnal;

import android.content.DialogInterface;
import android.gesture.GestureOverlayView;
import android.widget.EditText;
import android.widget.Spinner;

public final class OptionalInputSaveClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final EditText amount;
    private final Spinner payment;
    private final GestureOverlayView signature;
    public OptionalInputSaveClick(MainActivity activity, EditText amount, Spinner payment, GestureOverlayView signature) {
        this.activity = activity;
        this.amount = amount;
        this.payment = payment;
        this.signature = signature;
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        activity.saveOptionalInputs(amount, payment, signature);
    }
}
