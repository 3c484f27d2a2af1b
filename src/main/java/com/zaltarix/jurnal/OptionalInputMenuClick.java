/*
 * Dialog click listener that forwards the index of the tapped optional-input menu entry to
 * MainActivity.onOptionalInputSelected.
 */
package com.zaltarix.jurnal;

import android.content.DialogInterface;

public final class OptionalInputMenuClick implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    public OptionalInputMenuClick(MainActivity activity) { this.activity = activity; }
    @Override public void onClick(DialogInterface dialog, int which) { activity.onOptionalInputSelected(which); }
}
