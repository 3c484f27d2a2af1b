package com.zaltarix.jurnal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

/** View look-ups shared by the screen tests; trees are walked depth first, a view before its children. */
final class TestViews {
    private TestViews() {}

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Every view of the given type under v, v included. */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(v, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** The first view of the given type, or null. */
    static <T extends View> T first(View v, Class<T> type) {
        List<T> found = all(v, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first view of the given type whose text equals text, or null. */
    static <T extends TextView> T find(View v, Class<T> type, String text) {
        for (T t : all(v, type)) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    static TextView find(View v, String text) { return find(v, TextView.class, text); }

    /** The view showing text, or its nearest parent, that has a click listener. */
    static View clickable(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    static AlertDialog dialog() { shadowOf(Looper.getMainLooper()).idle(); return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static void positive(AlertDialog d) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
}
