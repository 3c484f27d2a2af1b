/*
 * Lists customers from DatabaseHelper and lets the user add, edit or delete them and move them in
 * and out as CSV. The list is rebuilt by refresh on every resume, so changes made here or on other
 * screens show up when the screen comes back. Tapping a card opens an actions dialog that leads
 * either to the shared add/edit form or to a delete confirmation. Both paths write through
 * DatabaseHelper and then call refresh. Export and import go through the system document picker,
 * and onActivityResult hands the chosen Uri to DataExchange. listBox is the only view state that
 * buildUi and refresh share, so buildUi must run first; onCreate always comes before onResume.
 */
package com.zaltarix.jurnal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the customers that are not deleted, with add, edit, delete and CSV export/import.
 */
public class CustomersActivity extends Activity {
    /**
     * Request codes that tell the two picker results apart in onActivityResult, so the two values
     * must differ.
     */
    private static final int REQ_EXPORT = 8401;
    private static final int REQ_IMPORT = 8402;
    /**
     * TYPES and TYPE_LABELS are parallel: the checked radio position in the form is used directly
     * as an index into TYPES, so both arrays need the same order and length.
     */
    private static final String[] TYPES = {Customer.TYPE_GENERAL, Customer.TYPE_SPPG, Customer.TYPE_EGGTRAY};
    private static final String[] TYPE_LABELS = {"Umum", "SPPG", "EggTray"};
    /**
     * These values serve both as the radio labels and as the stored status, so the position in the
     * form maps straight back into this array.
     */
    private static final String[] STATUSES = {Customer.STATUS_PERMANENT, Customer.STATUS_NEW, Customer.STATUS_INACTIVE};
    /**
     * Created in buildUi and emptied and refilled by refresh.
     */
    private LinearLayout listBox;

    /**
     * Only the views are built here; the list itself is filled by refresh in onResume, which
     * always follows onCreate.
     */
    protected void onCreate(Bundle b){super.onCreate(b);Ui.applyTheme(this);buildUi();}
    /**
     * Reloading on each resume picks up customers changed on other screens.
     */
    protected void onResume(){super.onResume();refresh();}

    private void buildUi(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));root.setBackgroundColor(Ui.BG);
        // fixed(56,5) gives the header a height of 56dp and a bottom margin of 5dp.
        root.addView(Ui.brandHeader(this,"PELANGGAN",Ui.CYAN),fixed(56,5));

        LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);
        Button add=Ui.button(this,"TAMBAH",Ui.GREEN,true),export=Ui.button(this,"EKSPOR CSV",Ui.CYAN,false),imp=Ui.button(this,"IMPOR CSV",Ui.PURPLE,false);
        row.addView(add,navLp());row.addView(export,navLp());row.addView(imp,navLp());
        root.addView(row,fixed(54,7));

        ScrollView scroll=new ScrollView(this);listBox=new LinearLayout(this);listBox.setOrientation(LinearLayout.VERTICAL);scroll.addView(listBox,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // A height of 0 with weight 1 lets the list take whatever height is left after the header,
        // the button row and the bottom nav.
        root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        root.addView(buildBottomNav(),fixed(58,0));

        add.setOnClickListener(v->showForm(new Customer()));
        // ACTION_CREATE_DOCUMENT lets the user choose where the CSV is written; the title is only
        // a suggested file name.
        export.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("text/csv");i.putExtra(Intent.EXTRA_TITLE,"pelanggan_jurnal.csv");startActivityForResult(i,REQ_EXPORT);});
        imp.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("text/*");startActivityForResult(i,REQ_IMPORT);});
        setContentView(root);Ui.installInsets(root);
    }

    /**
     * Full width, a height of h dp and a bottom margin of bm dp.
     */
    private LinearLayout.LayoutParams fixed(int h,int bm){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,h));lp.setMargins(0,0,0,Ui.dp(this,bm));return lp;}

    /**
     * Every card is rebuilt on each call. The views are not reused, so this always reflects the
     * current database state.
     */
    private void refresh(){
        listBox.removeAllViews();
        List<Customer>list=new DatabaseHelper(this).getCustomers(false);
        // An empty list shows a centred 140dp placeholder and returns before the card loop.
        if(list.isEmpty()){TextView empty=Ui.text(this,"Belum ada pelanggan.",16,Ui.MUTED,false);empty.setGravity(Gravity.CENTER);listBox.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,140)));return;}
        for(Customer c:list){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(0,0,0,Ui.dp(this,6));listBox.addView(card(c),lp);}
    }

    private View card(Customer c){
        // The colour follows the type: SPPG is cyan, EggTray is purple and anything else,
        // including an unknown type, is green. The status line reuses the same colour.
        int color=Customer.TYPE_SPPG.equals(c.type)?Ui.CYAN:(Customer.TYPE_EGGTRAY.equals(c.type)?Ui.PURPLE:Ui.GREEN);
        LinearLayout card=Ui.cardCompact(this,color,9);
        card.addView(Ui.text(this,c.name,15,Ui.WHITE,true));
        card.addView(Ui.text(this,c.displayType()+" • "+c.status,12,color,true));
        card.addView(Ui.text(this,c.phoneSummary(),11,Ui.MUTED,false));
        card.addView(Ui.text(this,"Harga peti "+FormatUtil.rupiah(c.petiPrice),11,Ui.MUTED,false));
        // The listener captures this Customer object, and the form later writes its edits into the
        // same instance.
        card.setOnClickListener(v->showActions(c));
        return card;
    }

    /**
     * The title is the name followed by each contact's label on its own line. Item 0 opens the
     * form, and any other item opens the delete confirmation.
     */
    private void showActions(Customer c){
        StringBuilder title=new StringBuilder(c.name);
        for(Customer.Contact k:c.contacts())title.append('\n').append(k.label());
        new AlertDialog.Builder(this).setTitle(title).setItems(new String[]{"Edit Pelanggan","Hapus"},(d,i)->{if(i==0)showForm(c);else confirmDelete(c);}).setNegativeButton("Batal",null).show();
    }

    private void confirmDelete(Customer c){
        // Nothing is deleted until the positive button is pressed; refresh then removes the card.
        new AlertDialog.Builder(this).setTitle("Hapus pelanggan?").setMessage(c.name+" akan dihapus dari daftar pelanggan.").setNegativeButton("Batal",null).setPositiveButton("Hapus",(d,w)->{new DatabaseHelper(this).deleteCustomer(c);refresh();}).show();
    }

    /**
     * Serves both add and edit. Fields are copied into c only when Simpan is pressed, so Batal
     * leaves the object untouched. A positive id selects the edit title.
     */
    private void showForm(Customer c){
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(Ui.dp(this,18),Ui.dp(this,8),Ui.dp(this,18),Ui.dp(this,8));
        box.addView(Ui.text(this,"Nama pelanggan",13,Ui.WHITE,true));
        EditText name=Ui.textInput(this,c.name,"Nama pelanggan",Ui.GREEN);box.addView(name,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,52)));
        box.addView(Ui.text(this,"Kontak WhatsApp",13,Ui.WHITE,true));
        LinearLayout contacts=new LinearLayout(this);contacts.setOrientation(LinearLayout.VERTICAL);box.addView(contacts);
        List<Customer.Contact>existing=c.contacts();
        // A customer with no contacts still gets one blank row to type into.
        if(existing.isEmpty())addContactRow(contacts,new Customer.Contact("",""));
        for(Customer.Contact k:existing)addContactRow(contacts,k);
        Button more=Ui.button(this,"+ KONTAK",Ui.CYAN,false);more.setOnClickListener(v->addContactRow(contacts,new Customer.Contact("","")));box.addView(more,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,44)));
        box.addView(Ui.text(this,"Jenis pelanggan",13,Ui.WHITE,true));
        // indexOf returns 0 for a value that is not in the array, so a new or unrecognised type
        // preselects the first option.
        RadioGroup type=choices(TYPE_LABELS,indexOf(TYPES,c.type));box.addView(type);
        box.addView(Ui.text(this,"Status",13,Ui.WHITE,true));
        RadioGroup status=choices(STATUSES,indexOf(STATUSES,c.status));box.addView(status);
        box.addView(Ui.text(this,"Harga peti",13,Ui.WHITE,true));
        // A price of zero or less shows an empty field, so the hint stays visible.
        EditText price=Ui.numberInput(this,c.petiPrice>0?String.valueOf(c.petiPrice):"",Ui.GREEN);price.setHint("Harga peti");box.addView(price,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,52)));
        ScrollView scroll=new ScrollView(this);scroll.addView(box);
        new AlertDialog.Builder(this).setTitle(c.id>0?"Edit Pelanggan":"Tambah Pelanggan").setView(scroll).setNegativeButton("Batal",null).setPositiveButton("Simpan",(d,w)->{
            c.name=name.getText().toString();
            List<Customer.Contact>list=new ArrayList<>();
            // Each row's child 0 is the name and child 1 is the phone, in the order addContactRow
            // adds them. Blank rows are passed on as well.
            for(int i=0;i<contacts.getChildCount();i++){LinearLayout r=(LinearLayout)contacts.getChildAt(i);list.add(new Customer.Contact(((EditText)r.getChildAt(0)).getText().toString(),((EditText)r.getChildAt(1)).getText().toString()));}
            c.whatsappNumbers=Customer.encodeContacts(list);
            // The checked button's position in its group indexes TYPES. One button is always
            // checked because choices checks one when it builds the group.
            c.type=TYPES[type.indexOfChild(type.findViewById(type.getCheckedRadioButtonId()))];
            c.status=STATUSES[status.indexOfChild(status.findViewById(status.getCheckedRadioButtonId()))];
            c.petiPrice=FormatUtil.parseLong(price.getText().toString());
            // updatedAt is set to the current time on every save, whether the customer is new or
            // edited.
            c.updatedAt=System.currentTimeMillis();
            // A rejected save is shown as a toast with the exception's message, and refresh still
            // runs afterwards.
            try{new DatabaseHelper(this).upsertCustomer(c);}catch(IllegalArgumentException e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}
            refresh();
        }).show();
    }

    /**
     * The order of the two fields here is the order the save handler reads them back in.
     */
    private void addContactRow(LinearLayout contacts,Customer.Contact k){
        LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);
        EditText n=Ui.textInput(this,k.name,"Nama kontak",Ui.CYAN),p=Ui.textInput(this,k.phone,"Nomor WhatsApp",Ui.CYAN);p.setInputType(InputType.TYPE_CLASS_PHONE);
        r.addView(n,navLp());r.addView(p,navLp());contacts.addView(r,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,52)));
    }

    /**
     * checked must be a valid index; indexOf always returns one between 0 and values.length-1.
     */
    private RadioGroup choices(String[]labels,int checked){
        RadioGroup g=new RadioGroup(this);
        for(String s:labels){RadioButton b=new RadioButton(this);b.setText(s);b.setTextColor(Ui.WHITE);g.addView(b);}
        // RadioGroup gives each added button a generated id, which check needs in order to select
        // it.
        g.check(g.getChildAt(checked).getId());
        return g;
    }
    /**
     * Returns 0 when there is no match. For example, a status that is in none of the values
     * selects STATUS_PERMANENT, the first option.
     */
    private static int indexOf(String[]values,String v){for(int i=0;i<values.length;i++)if(values[i].equals(v))return i;return 0;}

    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // A cancelled picker, or a result without a Uri, leaves the screen as it is.
        if(result!=RESULT_OK||data==null||data.getData()==null)return;
        try{
            // Any exception from export or import is caught below and shown as a "Gagal:" toast
            // with its message.
            if(request==REQ_EXPORT){DataExchange.exportCustomersCsv(this,data.getData());Toast.makeText(this,"Data pelanggan berhasil diekspor.",Toast.LENGTH_LONG).show();}
            else if(request==REQ_IMPORT){int n=DataExchange.importCustomersCsv(this,data.getData());refresh();Toast.makeText(this,n+" pelanggan diimpor.",Toast.LENGTH_LONG).show();}
        }catch(Exception e){Toast.makeText(this,"Gagal: "+e.getMessage(),Toast.LENGTH_LONG).show();}
    }

    /**
     * NOTA starts MainActivity and finishes this screen. RIWAYAT and PENGATURAN open on top of it,
     * so Back returns here.
     */
    private View buildBottomNav(){
        LinearLayout n=new LinearLayout(this);n.setOrientation(LinearLayout.HORIZONTAL);
        Button m=Ui.button(this,"NOTA",Ui.CYAN,false),p=Ui.button(this,"PELANGGAN",Ui.GREEN,false),h=Ui.button(this,"RIWAYAT",Ui.PURPLE,false),s=Ui.button(this,"PENGATURAN",Ui.PURPLE,false);
        m.setTextSize(10);p.setTextSize(10);h.setTextSize(10);s.setTextSize(10);n.addView(m,navLp());n.addView(p,navLp());n.addView(h,navLp());n.addView(s,navLp());
        // PELANGGAN is this screen and gets no handler.
        m.setOnClickListener(v->{startActivity(new Intent(this,MainActivity.class));finish();});h.setOnClickListener(v->startActivity(new Intent(this,HistoryActivity.class)));s.setOnClickListener(v->startActivity(new Intent(this,SettingsActivity.class)));
        return n;
    }
    /**
     * Width 0 with weight 1 shares the row equally among its buttons, with 2dp margins on each
     * side.
     */
    private LinearLayout.LayoutParams navLp(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);lp.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);return lp;}
}
