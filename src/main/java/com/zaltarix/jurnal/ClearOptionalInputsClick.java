/*
 * Dialog button listener that calls clearOptionalInputs on the held MainActivity, whichever button
 * fired.
 */
package com.zaltarix.jurnal;

import android.content.DialogInterface;

public final class ClearOptionalInputsClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    public ClearOptionalInputsClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        activity.clearOptionalInputs();
    }
}
