/*
 * Holds the activity and gesture pad given at construction. On any dialog button press it ignores
 * which button was pressed and calls saveSignatureAndRequestSelfie with that pad.
 */
package com.zaltarix.jurnal;

import android.content.DialogInterface;
import android.gesture.GestureOverlayView;

/** Meneruskan klik tombol dialog tanda tangan ke MainActivity beserta pad-nya. */
public final class SignatureSaveClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final GestureOverlayView pad;

    public SignatureSaveClick(MainActivity activity, GestureOverlayView pad) {
        this.activity = activity; this.pad = pad;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        activity.saveSignatureAndRequestSelfie(pad);
    }
}
