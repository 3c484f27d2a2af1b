/*
 * Robolectric tests of the receipt preview. They save a note, start PreviewActivity with it as a
 * serialized extra, and check the rendered receipt bitmap, the handling of a missing extra, and
 * sharing to contacts. The share test moves the activity through pause and resume, and each return
 * from a share opens the next contact's share.
 */
package com.zaltarix.jurnal;

import static com.zaltarix.jurnal.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    @Test public void rendersTheReceiptOfTheExtra() {
        PreviewActivity a = open().get();
        // The receipt is the second ImageView in the view tree.
        ImageView receipt = all(root(a), ImageView.class).get(1);
        Drawable d = receipt.getDrawable();
        assertEquals(ReceiptRenderer.THERMAL_WIDTH, ((BitmapDrawable) d).getBitmap().getWidth());
    }

    /** Color.GRAY at alpha 56 over white gives 229: the payment status watermark lies inside the cropped receipt. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void paymentStatusWatermarkStaysOnTheReceipt() {
        // A status note must have more than 100 extra watermark-grey pixels than a note without a
        // status. This is only meaningful under native graphics, where the bitmap is actually
        // drawn.
        assertTrue(pixels(receipt(open("LUNAS").get()), 229) > pixels(receipt(open("").get()), 229) + 100);
    }

    private static Bitmap receipt(PreviewActivity a) {
        return ((BitmapDrawable) all(root(a), ImageView.class).get(1).getDrawable()).getBitmap();
    }

    private static int pixels(Bitmap b, int grey) {
        int n = 0;
        // Multiplying by 0x010101 puts the same grey in R, G and B, so 229 becomes 0xFFE5E5E5.
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == (0xFF000000 | grey * 0x010101)) n++;
        return n;
    }

    @Test public void withoutExtraToastsAndFinishes() {
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        assertEquals("Data transaksi tidak tersedia.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test public void shareSendsTheJpegToEachContactInTurn() throws Exception {
        ActivityController<PreviewActivity> c = open();
        PreviewActivity a = c.get();
        // The first button starts the share for the first contact only.
        first(root(a), Button.class).performClick();
        Intent first = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", first.getPackage());
        // The jid is expected to carry the country code in place of the leading 0 of the stored
        // number.
        assertEquals("6281200000001@s.whatsapp.net", first.getStringExtra("jid"));
        Uri uri = first.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name is built from the note number N-7, and the file is served through the
        // app's file provider.
        assertEquals("content://com.zaltarix.jurnal.fileprovider/nota_N-7.jpg", uri.toString());
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // The first two bytes are the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // Returning from a share moves on to the next contact. After the last contact no further
        // intent is started.
        c.pause().resume();
        assertEquals("6281200000002@s.whatsapp.net", shadowOf(a).getNextStartedActivity().getStringExtra("jid"));
        c.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static ActivityController<PreviewActivity> open() { return open(""); }

    private static ActivityController<PreviewActivity> open(String paymentStatus) {
        TransactionData t = new TransactionData();
        t.paymentStatus = paymentStatus;
        t.customer = "Warung Melati";
        t.transactionNo = "N-7";
        // Contacts are stored one per line as label|number. The second number has dashes, and the
        // test expects only its digits in the jid.
        t.customerPhones = "Andi|081200000001\nBima|0812-0000-0002";
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertTransaction(t);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra(PreviewActivity.EXTRA_DATA, t);
        return Robolectric.buildActivity(PreviewActivity.class, i).setup();
    }
}
