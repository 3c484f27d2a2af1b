/*
 * Shows a rendered receipt image for a transaction passed in the launching Intent, with two
 * buttons that hand the same transaction to ReceiptRenderer for WhatsApp sharing and to
 * BluetoothPrinter for printing. onCreate reads the extra and, when it is absent or of another
 * type, shows a toast and finishes before any layout is built. The bitmap rendered in buildUi is
 * kept in a field so onDestroy can recycle it, and a Bluetooth-connect permission result either
 * reruns printing or opens permission settings.
 */
package com.zaltarix.jurnal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

public class PreviewActivity extends Activity {
    /**
     * Callers must put a Serializable TransactionData under this key in the Intent.
     */
    public static final String EXTRA_DATA = "transaction_data";
    private TransactionData data;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.applyTheme(this);
        data = transactionFrom(getIntent(), EXTRA_DATA);
        if (data == null) { Toast.makeText(this, "Data transaksi tidak tersedia.", Toast.LENGTH_LONG).show(); finish(); return; }
        buildUi();
    }

    @SuppressWarnings("deprecation")
    private static TransactionData transactionFrom(Intent source, String key) {
        // API 33 and above use the typed overload; older versions use the deprecated untyped call
        // plus a type check, so any value that is not a TransactionData yields null.
        if (Build.VERSION.SDK_INT >= 33) return source.getSerializableExtra(key, TransactionData.class);
        Object value = source.getSerializableExtra(key);
        return value instanceof TransactionData ? (TransactionData) value : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from another app, so ReceiptRenderer gets a
        // chance to finish a share it started earlier.
        ReceiptRenderer.continuePendingShare(this);
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 18));
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Only a mode of exactly "SPPG" picks the delivery title. Any other value, including null,
        // picks the receipt title, because equals is called on the literal.
        root.addView(Ui.brandHeader(this, "SPPG".equals(data.mode) ? "PREVIEW PENGIRIMAN" : "PREVIEW NOTA", Ui.GREEN), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)));
        bitmap = ReceiptRenderer.render(this, data);
        ImageView image = new ImageView(this); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(Color.WHITE); image.setImageBitmap(bitmap);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); ip.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0); root.addView(image, ip);
        root.addView(Ui.spacer(this, 10));
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        Button share = Ui.button(this, "WhatsApp Business", Ui.GREEN, true); Button print = Ui.button(this, "PRINT", Ui.CYAN, false);
        // Both buttons have width 0 and weight 1, so they split the row equally. Their 6dp margins
        // on the facing sides leave a 12dp gap.
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, Ui.dp(this, 60), 1); p1.setMargins(0,0,Ui.dp(this,6),0); row.addView(share, p1);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, Ui.dp(this, 60), 1); p2.setMargins(Ui.dp(this,6),0,0,0); row.addView(print, p2); root.addView(row);
        share.setOnClickListener(v -> ReceiptRenderer.shareToWhatsApp(this, data));
        print.setOnClickListener(v -> BluetoothPrinter.selectAndPrint(this, data));
        setContentView(scroll); Ui.installInsets(scroll);
    }

    @Override
    protected void onDestroy() { super.onDestroy(); if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); }
    /**
     * Only the BluetoothPrinter request code is handled. The permission is checked again rather
     * than read from the result array.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) { super.onRequestPermissionsResult(code, p, r); if (code == BluetoothPrinter.REQUEST_BLUETOOTH_CONNECT) { if (BluetoothPrinter.hasPermission(this)) BluetoothPrinter.selectAndPrint(this, data); else BluetoothPrinter.showPermissionSettings(this); } }
}
