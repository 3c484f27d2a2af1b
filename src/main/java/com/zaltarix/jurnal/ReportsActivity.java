package com.zaltarix.jurnal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Dashboard of today, this week, this month and this year, plus CSV export and import of the
 * transactions. A transaction belongs to a period when its createdAt falls inside it, in the
 * device time zone; the week starts on the first day of week of the device locale.
 */
public class ReportsActivity extends Activity {
    private static final int REQ_EXPORT=8401;
    private static final int REQ_IMPORT=8402;
    private static final String[] LABELS={"HARI INI","MINGGU INI","BULAN INI","TAHUN INI"};
    /**
     * One card per period, in LABELS order. Child 1 holds count, kg and crates, child 2 the sales.
     */
    private final LinearLayout[] cards=new LinearLayout[4];

    protected void onCreate(Bundle b){super.onCreate(b);Ui.applyTheme(this);buildUi();}
    /**
     * Reloads on every return so notes saved or deleted in other screens are counted.
     */
    protected void onResume(){super.onResume();refresh();}

    private void buildUi(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));root.setBackgroundColor(Ui.BG);
        root.addView(Ui.brandHeader(this,"LAPORAN",Ui.PURPLE),fixed(56,5));
        int[] colors={Ui.GREEN,Ui.CYAN,Ui.PURPLE,Ui.GREEN};
        for(int i=0;i<4;i++){
            LinearLayout card=Ui.cardCompact(this,colors[i],10);card.setGravity(Gravity.CENTER_VERTICAL);card.setTag(LABELS[i]);
            card.addView(Ui.text(this,LABELS[i],13,colors[i],true));card.addView(Ui.text(this,"",12,Ui.MUTED,false));card.addView(Ui.text(this,"",18,Ui.WHITE,true));
            cards[i]=card;root.addView(card,weighted());
        }
        LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);
        Button export=Ui.button(this,"EKSPOR CSV",Ui.CYAN,false),imp=Ui.button(this,"IMPOR CSV",Ui.PURPLE,false);
        row.addView(export,half(false));row.addView(imp,half(true));
        root.addView(row,fixed(54,7));
        root.addView(buildBottomNav(),fixed(58,0));
        export.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("text/csv");i.putExtra(Intent.EXTRA_TITLE,"transaksi_jurnal.csv");startActivityForResult(i,REQ_EXPORT);});
        imp.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("text/*");startActivityForResult(i,REQ_IMPORT);});
        setContentView(root);Ui.installInsets(root);
    }

    private LinearLayout.LayoutParams fixed(int h,int bm){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,h));lp.setMargins(0,0,0,Ui.dp(this,bm));return lp;}
    private LinearLayout.LayoutParams weighted(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,0,1f);lp.setMargins(0,0,0,Ui.dp(this,5));return lp;}
    private LinearLayout.LayoutParams half(boolean right){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);if(right)lp.setMargins(Ui.dp(this,5),0,0,0);else lp.setMargins(0,0,Ui.dp(this,5),0);return lp;}

    private void refresh(){
        // Each period is [start, start + one day/week/month/year), starting from today's midnight.
        Calendar day=Calendar.getInstance();day.set(Calendar.HOUR_OF_DAY,0);day.set(Calendar.MINUTE,0);day.set(Calendar.SECOND,0);day.set(Calendar.MILLISECOND,0);
        Calendar week=(Calendar)day.clone();while(week.get(Calendar.DAY_OF_WEEK)!=week.getFirstDayOfWeek())week.add(Calendar.DAY_OF_MONTH,-1);
        Calendar month=(Calendar)day.clone();month.set(Calendar.DAY_OF_MONTH,1);
        Calendar year=(Calendar)day.clone();year.set(Calendar.DAY_OF_YEAR,1);
        Calendar[] starts={day,week,month,year};int[] fields={Calendar.DAY_OF_MONTH,Calendar.WEEK_OF_YEAR,Calendar.MONTH,Calendar.YEAR};
        long[] from=new long[4],to=new long[4];
        for(int i=0;i<4;i++){from[i]=starts[i].getTimeInMillis();starts[i].add(fields[i],1);to[i]=starts[i].getTimeInMillis();}
        int[] count=new int[4];double[] kg=new double[4];long[] peti=new long[4],sales=new long[4];
        for(TransactionData t:new DatabaseHelper(this).getTransactions(false))for(int i=0;i<4;i++)if(t.createdAt>=from[i]&&t.createdAt<to[i]){count[i]++;kg[i]+=t.totalWeightKg();peti[i]+=t.totalShipment();sales[i]=TransactionData.add(sales[i],t.grandTotal());}
        for(int i=0;i<4;i++){
            ((TextView)cards[i].getChildAt(1)).setText(count[i]+" transaksi • "+FormatUtil.number(kg[i])+" kg • "+FormatUtil.number(peti[i])+" peti");
            ((TextView)cards[i].getChildAt(2)).setText(FormatUtil.rupiah(sales[i]));
        }
    }

    /**
     * None of the four buttons is this screen. PENGATURAN, which opened it, is reached by
     * finishing; NOTA finishes too, while PELANGGAN and RIWAYAT stack on top.
     */
    private View buildBottomNav(){
        LinearLayout n=new LinearLayout(this);n.setOrientation(LinearLayout.HORIZONTAL);
        Button m=Ui.button(this,"NOTA",Ui.CYAN,false),p=Ui.button(this,"PELANGGAN",Ui.CYAN,false),h=Ui.button(this,"RIWAYAT",Ui.PURPLE,false),s=Ui.button(this,"PENGATURAN",Ui.PURPLE,false);
        m.setTextSize(10);p.setTextSize(10);h.setTextSize(10);s.setTextSize(10);n.addView(m,navLp());n.addView(p,navLp());n.addView(h,navLp());n.addView(s,navLp());
        m.setOnClickListener(v->{startActivity(new Intent(this,MainActivity.class));finish();});p.setOnClickListener(v->startActivity(new Intent(this,CustomersActivity.class)));h.setOnClickListener(v->startActivity(new Intent(this,HistoryActivity.class)));s.setOnClickListener(v->finish());
        return n;
    }
    private LinearLayout.LayoutParams navLp(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);lp.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);return lp;}

    /**
     * A cancelled picker or one without a data URI returns silently. Import merges by uuid, then
     * the figures are reloaded.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        if(result!=RESULT_OK||data==null||data.getData()==null)return;
        try{
            if(request==REQ_EXPORT){DataExchange.exportTransactionsCsv(this,data.getData());Toast.makeText(this,"CSV transaksi berhasil diekspor.",Toast.LENGTH_LONG).show();}
            else if(request==REQ_IMPORT){int n=DataExchange.importTransactionsCsv(this,data.getData());refresh();Toast.makeText(this,n+" transaksi berhasil diimpor.",Toast.LENGTH_LONG).show();}
        }catch(Exception e){Toast.makeText(this,"Gagal: "+e.getMessage(),Toast.LENGTH_LONG).show();}
    }
}
