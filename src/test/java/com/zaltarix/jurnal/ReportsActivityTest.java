package com.zaltarix.jurnal;

import static com.zaltarix.jurnal.TestViews.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest {
    private static final String[] LABELS={"HARI INI","MINGGU INI","BULAN INI","TAHUN INI"};
    private final DatabaseHelper db=new DatabaseHelper(RuntimeEnvironment.getApplication());

    private static TransactionData tx(long createdAt,int qty10){
        TransactionData t=new TransactionData();t.createdAt=createdAt;t.transactionNo="N"+qty10;
        t.sessions.get(0).items.get(0).qty10=qty10;t.sessions.get(0).items.get(0).pricePerKg=1000;return t;
    }
    private static String figures(Activity a,String label,int child){LinearLayout c=root(a).findViewWithTag(label);return ((TextView)c.getChildAt(child)).getText().toString();}
    private static Intent click(Activity a,String text){find(root(a),text).performClick();return shadowOf(a).getNextStartedActivity();}

    @Test public void eachPeriodCountsFromItsStart(){
        Calendar day=Calendar.getInstance();day.set(Calendar.HOUR_OF_DAY,0);day.set(Calendar.MINUTE,0);day.set(Calendar.SECOND,0);day.set(Calendar.MILLISECOND,0);
        Calendar week=(Calendar)day.clone();week.set(Calendar.DAY_OF_WEEK,week.getFirstDayOfWeek());
        Calendar month=(Calendar)day.clone();month.set(Calendar.DAY_OF_MONTH,1);
        Calendar year=(Calendar)day.clone();year.set(Calendar.MONTH,Calendar.JANUARY);year.set(Calendar.DAY_OF_MONTH,1);
        long[] starts={day.getTimeInMillis(),week.getTimeInMillis(),month.getTimeInMillis(),year.getTimeInMillis()};
        // One note now, one on each period start and one a millisecond before it; qty10 = k+1.
        long[] times=new long[9];times[0]=System.currentTimeMillis();
        for(int i=0;i<4;i++){times[1+2*i]=starts[i];times[2+2*i]=starts[i]-1;}
        for(int k=0;k<9;k++)db.insertTransaction(tx(times[k],k+1));
        TransactionData gone=tx(times[0],50);db.insertTransaction(gone);db.deleteTransaction(gone);
        Activity a=Robolectric.buildActivity(ReportsActivity.class).setup().get();
        for(int i=0;i<4;i++){
            int n=0;long crates=0;
            for(int k=0;k<9;k++)if(times[k]>=starts[i]){n++;crates+=k+1;}
            assertEquals(LABELS[i],n+" transaksi • "+FormatUtil.number(crates*10)+" kg • "+FormatUtil.number(crates)+" peti",figures(a,LABELS[i],1));
            assertEquals(LABELS[i],FormatUtil.rupiah(crates*10000),figures(a,LABELS[i],2));
        }
    }

    @Test public void salesSaturateInsteadOfWrapping(){
        for(int k=1;k<=2;k++){TransactionData t=tx(System.currentTimeMillis(),k);t.mode="EGGTRAY";t.eggTrayBundles=1;t.eggTrayPricePerBundle=Long.MAX_VALUE;db.insertTransaction(t);}
        Activity a=Robolectric.buildActivity(ReportsActivity.class).setup().get();
        assertEquals(FormatUtil.rupiah(Long.MAX_VALUE),figures(a,"HARI INI",2));
    }

    @Test public void csvExportThenImportThroughTheScreen() throws Exception{
        db.insertTransaction(tx(System.currentTimeMillis(),1));db.insertTransaction(tx(System.currentTimeMillis(),2));
        ActivityController<ReportsActivity> c=Robolectric.buildActivity(ReportsActivity.class).setup();Activity a=c.get();
        File f=File.createTempFile("transaksi",".csv");Uri uri=Uri.fromFile(f);
        Intent pick=click(a,"EKSPOR CSV");assertEquals(Intent.ACTION_CREATE_DOCUMENT,pick.getAction());
        shadowOf(a).receiveResult(pick,Activity.RESULT_OK,new Intent().setData(uri));
        db.clearAndImport(new ArrayList<>(),new ArrayList<>());
        c.pause().resume();
        assertEquals("0 transaksi • 0 kg • 0 peti",figures(a,"HARI INI",1));
        pick=click(a,"IMPOR CSV");assertEquals(Intent.ACTION_OPEN_DOCUMENT,pick.getAction());
        shadowOf(a).receiveResult(pick,Activity.RESULT_OK,new Intent().setData(uri));
        assertEquals("2 transaksi berhasil diimpor.",ShadowToast.getTextOfLatestToast());
        assertEquals("2 transaksi • 30 kg • 3 peti",figures(a,"HARI INI",1));
        pick=click(a,"IMPOR CSV");
        shadowOf(a).receiveResult(pick,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(new File(f.getParent(),"tidak-ada/x.csv"))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal: "));
    }
}
