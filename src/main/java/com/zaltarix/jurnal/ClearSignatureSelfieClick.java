/*
 * Dialog button listener that calls clearSignatureAndSelfie on the held MainActivity, whichever
 * button fired.
 */
package com.zaltarix.jurnal;

import android.content.DialogInterface;

public final class ClearSignatureSelfieClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    public ClearSignatureSelfieClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        activity.clearSignatureAndSelfie();
    }
}
