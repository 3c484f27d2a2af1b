/*
 * Runs the transaction history screen. It loads transactions from DatabaseHelper into the shared
 * data list and shows the first three as compact cards. Customer and month searches filter that
 * same in-memory list into a scrolling dialog. Tapping any card opens actions for preview, edit,
 * WhatsApp sharing, Bluetooth printing or deletion. The list reloads on every resume and after a
 * delete, and the transaction chosen for printing is kept so the print can resume after the
 * Bluetooth permission result.
 */
package com.zaltarix.jurnal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryActivity extends Activity {
    /**
     * Snapshot from the last refresh(); rendering and both searches read only this list, never the
     * database directly.
     */
    private final List<TransactionData> data=new ArrayList<>();
    private LinearLayout recentBox;
    /**
     * Transaction from the last PRINT choice, kept so onRequestPermissionsResult can retry the
     * print once permission is granted.
     */
    private TransactionData pendingPrint;

    protected void onCreate(Bundle b){super.onCreate(b);Ui.applyTheme(this);buildUi();}
    /**
     * Runs on every return to the screen and reloads the list, so changes made in other screens
     * show up. On first launch refresh() therefore runs twice, once from buildUi() and once here.
     */
    protected void onResume(){super.onResume();Ui.applyTheme(this);ReceiptRenderer.continuePendingShare(this);refresh();}

    private void buildUi(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));root.setBackgroundColor(Ui.BG);
        root.addView(Ui.brandHeader(this,"RIWAYAT",Ui.PURPLE),fixed(56,5));

        LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);
        Button customer=Ui.button(this,"CARI PELANGGAN",Ui.CYAN,false);
        Button bulan=Ui.button(this,"CARI TANGGAL",Ui.PURPLE,false);
        row.addView(customer,half(false));row.addView(bulan,half(true));
        root.addView(row,fixed(54,7));

        LinearLayout header=Ui.cardCompact(this,Ui.GREEN,8);
        TextView h=Ui.text(this,"TRANSAKSI TERBARU",14,Ui.GREEN,true);h.setGravity(Gravity.CENTER);header.addView(h,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        root.addView(header,fixed(42,6));

        recentBox=new LinearLayout(this);recentBox.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the recent box take whatever height the fixed rows above
        // and the nav bar below leave over.
        root.addView(recentBox,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        root.addView(buildBottomNav(),fixed(58,0));

        customer.setOnClickListener(v->searchByCustomer());
        bulan.setOnClickListener(v->searchByMonth());
        setContentView(root);Ui.installInsets(root);refresh();
    }

    /**
     * Full-width params with a height of h dp and a bottom margin of bm dp; fixed(56,5) gives a
     * 56dp header with a 5dp gap below.
     */
    private LinearLayout.LayoutParams fixed(int h,int bm){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,h));lp.setMargins(0,0,0,Ui.dp(this,bm));return lp;}
    /**
     * Equal-weight half of a row: the left half gets a 5dp right margin and the right half a 5dp
     * left margin, leaving 10dp between the buttons.
     */
    private LinearLayout.LayoutParams half(boolean right){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);if(right)lp.setMargins(Ui.dp(this,5),0,0,0);else lp.setMargins(0,0,Ui.dp(this,5),0);return lp;}

    private void refresh(){data.clear();data.addAll(new DatabaseHelper(this).getTransactions(false));renderRecent();}

    private void renderRecent(){
        if(recentBox==null)return;
        recentBox.removeAllViews();
        if(data.isEmpty()){TextView empty=Ui.text(this,"Belum ada riwayat transaksi.",16,Ui.MUTED,false);empty.setGravity(Gravity.CENTER);recentBox.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));return;}
        // Shows at most the first three transactions in the order the database returned them; five
        // transactions give three cards, one gives one.
        int count=Math.min(3,data.size());
        for(int i=0;i<count;i++){
            // Each card gets equal weight, and all but the last get a 6dp bottom gap, so three
            // cards have margins of 6, 6 and 0.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,0,1);lp.setMargins(0,0,0,i==count-1?0:Ui.dp(this,6));
            recentBox.addView(compactCard(data.get(i)),lp);
        }
    }

    private View compactCard(TransactionData t){
        // SPPG is cyan, EGGTRAY purple, and any other mode, including null, green.
        int color="SPPG".equals(t.mode)?Ui.CYAN:("EGGTRAY".equals(t.mode)?Ui.PURPLE:Ui.GREEN);
        LinearLayout card=Ui.cardCompact(this,color,9);
        LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.HORIZONTAL);
        TextView customer=Ui.text(this,t.customer,15,Ui.WHITE,true);top.addView(customer,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        TextView date=Ui.text(this,t.dateText,11,Ui.MUTED,false);date.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);top.addView(date,new LinearLayout.LayoutParams(Ui.dp(this,85),MATCH_PARENT));
        // The weights .45, .48 and .38 split the card height between the name/date row, the amount
        // row and the detail row.
        card.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,0,.45f));
        TextView money=Ui.text(this,summary(t),14,color,true);card.addView(money,new LinearLayout.LayoutParams(MATCH_PARENT,0,.48f));
        LinearLayout bottom=new LinearLayout(this);bottom.setOrientation(LinearLayout.HORIZONTAL);bottom.setGravity(Gravity.CENTER_VERTICAL);
        if(!"EGGTRAY".equals(t.mode))bottom.addView(Ui.crateIcon(this,24),new LinearLayout.LayoutParams(Ui.dp(this,24),Ui.dp(this,24)));
        TextView detail=Ui.text(this,detailSummary(t)+"   ›",11,Ui.MUTED,false);detail.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);bottom.addView(detail,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        card.addView(bottom,new LinearLayout.LayoutParams(MATCH_PARENT,0,.38f));
        card.setOnClickListener(v->showTransactionActions(t));
        return card;
    }

    private String summary(TransactionData t){
        // SPPG transactions show their total weight instead of money; every other mode shows the
        // grand total in rupiah.
        if("SPPG".equals(t.mode))return "Pengiriman • "+FormatUtil.number(t.totalWeightKg())+" kg";
        return FormatUtil.rupiah(t.grandTotal());
    }

    private String detailSummary(TransactionData t){
        if("EGGTRAY".equals(t.mode))return "EggTray "+t.eggTrayBundles+" ikat";
        if("SPPG".equals(t.mode))return t.totalShipment()+" peti • Selisih "+FormatUtil.signed(t.crateDifference());
        // Counts items with positive weight across all sessions, so items weighing 3.2, 0 and 1.5
        // kg give 2 jenis.
        int jenis=0;
        for(EggSession s:t.sessions)for(EggItem i:s.items)if(i.totalWeightKg()>0)jenis++;
        return jenis+" jenis • "+FormatUtil.number(t.totalWeightKg())+" kg • "+t.totalShipment()+" peti";
    }

    private void searchByCustomer(){
        final List<Customer>list=new DatabaseHelper(this).getCustomers(false);
        String[]names=new String[list.size()];for(int i=0;i<list.size();i++)names[i]=list.get(i).name+"\n"+list.get(i).status;
        new AlertDialog.Builder(this).setTitle("Cari Pelanggan").setItems(names,(d,i)->{
            Customer c=list.get(i);List<TransactionData>filtered=new ArrayList<>();
            // A transaction matches on customer UUID, or else on name ignoring case, so one with a
            // different stored UUID still matches by name. Only the loaded snapshot is searched.
            for(TransactionData t:data)if(c.uuid.equals(t.customerUuid)||c.name.equalsIgnoreCase(t.customer))filtered.add(t);
            showSearchResults("Riwayat • "+c.name,filtered);
        }).setNegativeButton("Batal",null).show();
    }

    private void searchByMonth(){
        // Insertion-ordered map from yyyy-MM key to a timestamp in that month, so months keep the
        // position of the first transaction met. Later transactions overwrite the timestamp, not
        // the position.
        final Map<String,Long>months=new LinkedHashMap<>();
        final SimpleDateFormat key=new SimpleDateFormat("yyyy-MM",Locale.getDefault());
        // Labels use Indonesian month names. The key format only has to be consistent, because the
        // same formatter both builds the keys and filters.
        final SimpleDateFormat label=new SimpleDateFormat("MMMM yyyy",Locale.forLanguageTag("id-ID"));
        for(TransactionData t:data){Date d=new Date(t.createdAt);months.put(key.format(d),d.getTime());}
        if(months.isEmpty()){Toast.makeText(this,"Belum ada bulan yang bisa ditampilkan.",Toast.LENGTH_SHORT).show();return;}
        final List<String>keys=new ArrayList<>(months.keySet());String[]labels=new String[keys.size()];
        for(int i=0;i<keys.size();i++)labels[i]=label.format(new Date(months.get(keys.get(i))));
        new AlertDialog.Builder(this).setTitle("Pilih Bulan").setItems(labels,(d,i)->{
            List<TransactionData>filtered=new ArrayList<>();
            for(TransactionData t:data)if(key.format(new Date(t.createdAt)).equals(keys.get(i)))filtered.add(t);
            showSearchResults(labels[i],filtered);
        }).setNegativeButton("Batal",null).show();
    }

    private void showSearchResults(String title,List<TransactionData>filtered){
        ScrollView scroll=new ScrollView(this);LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));scroll.addView(box,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Unlike the recent box, results give each card a fixed 118dp inside a ScrollView, so any
        // number of matches can be scrolled through.
        if(filtered.isEmpty()){TextView empty=Ui.text(this,"Tidak ada riwayat.",16,Ui.MUTED,false);empty.setGravity(Gravity.CENTER);box.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,140)));}
        else for(TransactionData t:filtered){View card=compactCard(t);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,118));lp.setMargins(0,0,0,Ui.dp(this,8));box.addView(card,lp);}
        new AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton("Tutup",null).show();
    }

    private void showTransactionActions(TransactionData t){
        String[]items={"Preview Nota","Edit Transaksi","Bagikan WhatsApp Business","PRINT","Hapus"};
        new AlertDialog.Builder(this).setTitle(t.customer+"\n"+t.transactionNo).setItems(items,(d,i)->{
            // Indexes follow items: 0 preview, 1 edit in MainActivity with the transaction as an
            // extra, 2 WhatsApp, 3 print, and 4 falls through to delete.
            if(i==0)openPreview(t);
            else if(i==1){Intent intent=new Intent(this,MainActivity.class);intent.putExtra("edit_transaction_data",t);startActivity(intent);}
            else if(i==2)ReceiptRenderer.shareToWhatsApp(this,t);
            else if(i==3){pendingPrint=t;BluetoothPrinter.selectAndPrint(this,t);}
            else confirmDelete(t);
        }).setNegativeButton("Batal",null).show();
    }

    private void confirmDelete(TransactionData t){
        new AlertDialog.Builder(this).setTitle("Hapus transaksi?").setMessage(t.transactionNo+" akan disembunyikan dari riwayat.").setNegativeButton("Batal",null).setPositiveButton("Hapus",(d,w)->{new DatabaseHelper(this).deleteTransaction(t);refresh();}).show();
    }

    private void openPreview(TransactionData t){Intent intent=new Intent(this,PreviewActivity.class);intent.putExtra("transaction_data",t);startActivity(intent);}

    private View buildBottomNav(){
        LinearLayout n=new LinearLayout(this);n.setOrientation(LinearLayout.HORIZONTAL);
        Button m=Ui.button(this,"NOTA",Ui.CYAN,false),p=Ui.button(this,"PELANGGAN",Ui.CYAN,false),h=Ui.button(this,"RIWAYAT",Ui.GREEN,false),s=Ui.button(this,"PENGATURAN",Ui.PURPLE,false);
        m.setTextSize(10);p.setTextSize(10);h.setTextSize(10);s.setTextSize(10);n.addView(m,navLp());n.addView(p,navLp());n.addView(h,navLp());n.addView(s,navLp());
        // NOTA finishes this activity after starting MainActivity, while PELANGGAN and PENGATURAN
        // open on top of it; the RIWAYAT button has no listener.
        m.setOnClickListener(v->{startActivity(new Intent(this,MainActivity.class));finish();});p.setOnClickListener(v->startActivity(new Intent(this,CustomersActivity.class)));s.setOnClickListener(v->startActivity(new Intent(this,SettingsActivity.class)));
        return n;
    }
    private LinearLayout.LayoutParams navLp(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);lp.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);return lp;}

    @Override public void onRequestPermissionsResult(int requestCode,String[]permissions,int[]grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode==BluetoothPrinter.REQUEST_BLUETOOTH_CONNECT){
            // Retries the stored print only when permission is now granted and a print is pending.
            // Any other outcome for this request code opens the permission settings instead.
            if(BluetoothPrinter.hasPermission(this)&&pendingPrint!=null)BluetoothPrinter.selectAndPrint(this,pendingPrint);
            else BluetoothPrinter.showPermissionSettings(this);
        }
    }
}
