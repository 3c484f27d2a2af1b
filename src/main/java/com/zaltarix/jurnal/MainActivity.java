/*
 * Builds a single delivery note held in the data field, which every input writes into through a
 * Setter as the user types. buildForm recreates the inputs from data whenever the mode or the
 * number of items or sessions changes, and updateSummary recomputes the totals text after each
 * change. The customer comes from the first stored customer, the picker or a driver-report link.
 * applyCustomer sets the mode, so a buildForm call must follow it. Cashback, payment status,
 * signature and selfie are entered through dialogs whose listener classes receive this activity.
 * save validates the note, stamps its number and dates, stores it, may sync a shared file, opens
 * the preview and then starts a fresh note.
 */
package com.zaltarix.jurnal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The NOTA screen and the app's start: one note is filled in here, saved with SIMPAN and shown in
 * PreviewActivity. Opened with EXTRA_EDIT it edits that saved note, and a srhj-jurnal:// link
 * prefills it from a driver report.
 */
public class MainActivity extends Activity {
    /**
     * The value sent under this key must be a TransactionData; any other object starts a new note
     * instead.
     */
    public static final String EXTRA_EDIT = "edit_transaction_data";
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    private static final int REQ_SELFIE = 9101;
    /** Index 0 is no status; PaymentStatusClick and the optional-input Spinner pass these indexes. */
    private static final String[] PAYMENT_STATUS = {"", "LUNAS", "BELUM LUNAS"};
    /**
     * Parallel to PAYMENT_STATUS; the spinner position and the list index are used directly as
     * indexes into that array.
     */
    private static final String[] PAYMENT_LABELS = {"Tanpa status", "LUNAS", "BELUM LUNAS"};

    /**
     * Writes one text value into a field of the note.
     */
    private interface Setter { void set(String value); }

    /**
     * The note being built. It is replaced by a new object after each save, not cleared.
     */
    private TransactionData data;
    /** True while a saved note is edited, so SIMPAN keeps its number and updates its row. */
    private boolean editing;
    /**
     * Holds the mode-specific inputs and is emptied and refilled by buildForm.
     */
    private LinearLayout form;
    private Button customerButton;
    private TextView summary;
    private TextView optional;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);Ui.applyTheme(this);
        Object edit=getIntent().getSerializableExtra(EXTRA_EDIT);
        // An edited note is checked with ensureValid before any view reads it.
        if(edit instanceof TransactionData){data=(TransactionData)edit;data.ensureValid();editing=true;}else newNote();
        buildUi();
        // Runs after buildUi because it calls buildForm, which needs form, customerButton and the
        // summary views to exist.
        handleDriverLink(getIntent());
    }

    /**
     * setIntent makes getIntent return the new link, which is applied to the note that is already
     * open.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);handleDriverLink(intent);}

    /** Starts an empty note on the first customer, or on none when there is no customer. */
    private void newNote(){
        // Clearing editing ensures the next save stamps a fresh number and creation time.
        data=new TransactionData();editing=false;
        // firstCustomer may return null, which leaves the note without a customer or mode.
        Customer c=new DatabaseHelper(this).firstCustomer();
        if(c!=null)applyCustomer(c);
    }

    private void buildUi(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));root.setBackgroundColor(Ui.BG);
        root.addView(Ui.brandHeader(this,"NOTA",Ui.GREEN),fixed(56,5));
        ScrollView scroll=new ScrollView(this);LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);scroll.addView(content,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        customerButton=Ui.button(this,"",Ui.CYAN,false);customerButton.setOnClickListener(v->chooseCustomer());content.addView(customerButton,fixed(54,6));
        // The daily message is picked once for the moment the screen is built.
        TextView message=Ui.text(this,DailyMessages.messageFor(System.currentTimeMillis()),12,Ui.MUTED,false);message.setGravity(Gravity.CENTER);content.addView(message,wrap(6));
        form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);content.addView(form,wrap(0));
        LinearLayout sumCard=Ui.cardCompact(this,Ui.GREEN,10);summary=Ui.text(this,"",14,Ui.WHITE,true);sumCard.addView(summary);optional=Ui.text(this,"",12,Ui.MUTED,false);sumCard.addView(optional);content.addView(sumCard,wrap(6));
        LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);
        Button extra=Ui.button(this,"OPSIONAL",Ui.PURPLE,false),save=Ui.button(this,"SIMPAN",Ui.GREEN,true);
        row.addView(extra,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));row.addView(save,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));content.addView(row,fixed(58,6));
        extra.setOnClickListener(v->showOptionalMenu());save.setOnClickListener(v->save());
        root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        root.addView(buildBottomNav(),fixed(58,0));
        // buildForm comes last because it fills form and sets the text of customerButton and
        // summary.
        setContentView(root);Ui.installInsets(root);buildForm();
    }

    private LinearLayout.LayoutParams fixed(int h,int bm){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,h));lp.setMargins(0,0,0,Ui.dp(this,bm));return lp;}
    /**
     * Full width, a height that wraps the content and a bottom margin of bm dp.
     */
    private LinearLayout.LayoutParams wrap(int bm){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(0,0,0,Ui.dp(this,bm));return lp;}

    /** Rebuilds the inputs for the note's mode; typing only updates the summary. */
    private void buildForm(){
        // The old inputs and their watchers are dropped here; each new field starts from the
        // current value in data.
        form.removeAllViews();
        // With no customer, the button shows the select-customer prompt instead of the name and
        // mode.
        customerButton.setText(data.customer.isEmpty()?getString(R.string.select_customer_to_start):data.customer+" • "+data.mode);
        if("EGGTRAY".equals(data.mode)){
            LinearLayout card=Ui.cardCompact(this,Ui.PURPLE,8);card.addView(Ui.text(this,"EGGTRAY",14,Ui.PURPLE,true));
            // String.valueOf(0) is "0", which number turns into an empty field.
            card.addView(number(String.valueOf(data.eggTrayBundles),"Jumlah ikat",Ui.PURPLE,false,v->data.eggTrayBundles=FormatUtil.parseInt(v)),fixed(52,4));
            card.addView(number(FormatUtil.number(data.eggTrayPricePerBundle),"Harga per ikat",Ui.PURPLE,false,v->data.eggTrayPricePerBundle=FormatUtil.parseLong(v)),fixed(52,4));
            card.addView(number(FormatUtil.number(data.shippingCost),"Ongkir",Ui.PURPLE,false,v->data.shippingCost=FormatUtil.parseLong(v)),fixed(52,4));
            form.addView(card,wrap(6));
        }else{
            // Non-EGGTRAY modes always need at least one session for the loop and for the + ITEM
            // button.
            if(data.sessions.isEmpty())data.sessions.add(new EggSession());
            for(int n=0;n<data.sessions.size();n++){
                // Headings appear only when there are two or more sessions, numbered from 1.
                if(data.sessions.size()>1)form.addView(Ui.text(this,"TRANSAKSI "+(n+1),14,Ui.CYAN,true),wrap(4));
                List<EggItem>items=data.sessions.get(n).items;
                for(int i=0;i<items.size();i++)form.addView(itemCard(items.get(i),i),wrap(6));
            }
            // New items always go into the last session.
            EggSession s=data.sessions.get(data.sessions.size()-1);
            LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);
            Button addItem=Ui.button(this,"+ ITEM",Ui.CYAN,false);row.addView(addItem,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
            // Items only become visible through a rebuild, hence the buildForm call.
            addItem.setOnClickListener(v->{s.items.add(new EggItem());buildForm();});
            // Only GENERAL can add sessions, matching applyCustomer, which merges sessions for
            // every other mode.
            if("GENERAL".equals(data.mode)){
                Button addSession=Ui.button(this,"+ TRANSAKSI",Ui.PURPLE,false);row.addView(addSession,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
                addSession.setOnClickListener(v->{data.sessions.add(new EggSession());buildForm();});
            }
            form.addView(row,fixed(50,6));
            LinearLayout peti=Ui.cardCompact(this,Ui.GREEN,8);peti.setOrientation(LinearLayout.HORIZONTAL);
            peti.addView(Ui.crateIcon(this,28),new LinearLayout.LayoutParams(Ui.dp(this,28),Ui.dp(this,28)));
            peti.addView(number(String.valueOf(data.petiAvailable),"Peti tersedia",Ui.GREEN,false,v->data.petiAvailable=FormatUtil.parseInt(v)),new LinearLayout.LayoutParams(0,Ui.dp(this,52),1));
            peti.addView(number(FormatUtil.number(data.petiPrice),"Harga peti",Ui.GREEN,false,v->data.petiPrice=FormatUtil.parseLong(v)),new LinearLayout.LayoutParams(0,Ui.dp(this,52),1));
            form.addView(peti,wrap(6));
        }
        updateSummary();
    }

    private View itemCard(EggItem item,int index){
        LinearLayout card=Ui.cardCompact(this,Ui.CYAN,8);
        // Typing in the name field writes item.name and refreshes the summary.
        EditText name=Ui.textInput(this,item.name,"Nama telur",Ui.CYAN);watch(name,v->item.name=v);card.addView(name,fixed(52,4));
        LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(number(String.valueOf(item.qty10),"Peti 10 kg",Ui.CYAN,false,v->item.qty10=FormatUtil.parseInt(v)),new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        row.addView(number(String.valueOf(item.qty15),"Peti 15 kg",Ui.CYAN,false,v->item.qty15=FormatUtil.parseInt(v)),new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        card.addView(row,fixed(52,4));
        LinearLayout row2=new LinearLayout(this);row2.setOrientation(LinearLayout.HORIZONTAL);
        // Only this field accepts a decimal point, because the weight can be fractional.
        row2.addView(number(FormatUtil.number(item.eggTrayKg),"EggTray kg",Ui.CYAN,true,v->item.eggTrayKg=FormatUtil.parseDouble(v)),new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        // SPPG shows no price field; applyCustomer zeroes the prices for that mode.
        if(!"SPPG".equals(data.mode))row2.addView(number(FormatUtil.number(item.pricePerKg),"Harga / kg",Ui.CYAN,false,v->item.pricePerKg=FormatUtil.parseLong(v)),new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        card.addView(row2,fixed(52,0));
        return card;
    }

    /** A zero shows as an empty field, so the hint stays visible. */
    private EditText number(String value,String hint,int colour,boolean decimal,Setter setter){
        // A value of exactly "0" becomes empty so the hint shows instead.
        EditText e=Ui.numberInput(this,"0".equals(value)?"":value,colour);e.setHint(hint);
        // Only decimal fields change the input type; the others keep the one set by
        // Ui.numberInput.
        if(decimal)e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        watch(e,setter);return e;
    }

    /**
     * After every edit, including the first fill, the setter stores the text and then the summary
     * is recomputed, in that order.
     */
    private void watch(EditText e,Setter setter){
        e.addTextChangedListener(new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            @Override public void onTextChanged(CharSequence s,int a,int b,int c){}
            @Override public void afterTextChanged(Editable s){setter.set(s.toString());updateSummary();}
        });
    }

    /**
     * Counts the items across all sessions that have a positive weight. For example, three items
     * where one has no weight give 2.
     */
    private int itemKinds(){int n=0;for(EggSession s:data.sessions)for(EggItem i:s.items)if(i.totalWeightKg()>0)n++;return n;}

    /**
     * EGGTRAY needs at least one bundle; every other mode needs a positive total weight. Both the
     * summary and save use this check.
     */
    private boolean hasGoods(){return "EGGTRAY".equals(data.mode)?data.eggTrayBundles>0:data.totalWeightKg()>0;}

    private void updateSummary(){
        // Returns early when called before buildUi has created the summary view.
        if(summary==null)return;
        StringBuilder sb=new StringBuilder();
        // When there are no goods, this is replaced below by the money_zero string.
        String total=FormatUtil.rupiah(data.grandTotal());
        if("EGGTRAY".equals(data.mode)){
            // The plural form is chosen by the bundle count, which is also the first format
            // argument.
            if(!hasGoods()){sb.append(getString(R.string.no_eggtray_data));total=getString(R.string.money_zero);}
            else{sb.append(getResources().getQuantityString(R.plurals.eggtray_summary,data.eggTrayBundles,data.eggTrayBundles,FormatUtil.rupiah(data.eggTraySubtotal())));if(data.shippingCost>0)sb.append("\nOngkir ").append(FormatUtil.rupiah(data.shippingCost));}
        }else if(!hasGoods()){sb.append(getString(R.string.no_data));total=getString(R.string.money_zero);}
        else{
            // priced is false only for SPPG, which picks the templates without prices. kinds picks
            // the plural form.
            boolean priced=!"SPPG".equals(data.mode);int kinds=itemKinds();String kg=FormatUtil.number(data.totalWeightKg());
            // The egg amount is the sum of each session's payment, combined with
            // TransactionData.add.
            long eggs=0;for(EggSession s:data.sessions)eggs=TransactionData.add(eggs,s.payment());
            sb.append(priced?getResources().getQuantityString(R.plurals.egg_summary_with_price,kinds,kinds,kg,FormatUtil.rupiah(eggs)):getResources().getQuantityString(R.plurals.egg_summary_without_price,kinds,kinds,kg)).append('\n');
            sb.append(priced?getString(R.string.crate_summary_with_price,data.totalShipment(),data.petiAvailable,FormatUtil.rupiah(data.petiPrice)):getString(R.string.crate_summary_without_price,data.totalShipment(),data.petiAvailable)).append('\n');
            sb.append(priced?getString(R.string.crate_difference_with_price,FormatUtil.signed(data.crateDifference()),FormatUtil.rupiah(data.petiPrice),FormatUtil.rupiah(data.crateSettlementSignedFromCvPerspective())):getString(R.string.crate_difference_without_price,FormatUtil.signed(data.crateDifference())));
        }
        // The cashback line appears only in GENERAL, the only mode where saveOptionalInputs stores
        // a cashback.
        if("GENERAL".equals(data.mode))sb.append('\n').append(data.cashback>0?getString(R.string.cashback_value,FormatUtil.rupiah(data.cashback)):getString(R.string.cashback_not_used));
        // SPPG notes show no total line.
        if(!"SPPG".equals(data.mode))sb.append("\nTOTAL ").append(total);
        summary.setText(sb.toString());
        // An empty value shows as "-"; the signature and selfie show only whether they are
        // present.
        optional.setText("Status: "+(data.paymentStatus.isEmpty()?"-":data.paymentStatus)+" • Tanda tangan: "+(data.signatureBase64.isEmpty()?"-":"ada")+" • Selfie: "+(data.selfieBase64.isEmpty()?"-":"ada"));
    }

    private void chooseCustomer(){
        // The list is kept so that the tapped index maps back to the same Customer.
        final List<Customer>list=new DatabaseHelper(this).getCustomers(false);
        String[]names=new String[list.size()];for(int i=0;i<list.size();i++)names[i]=list.get(i).name+"\n"+list.get(i).displayType();
        // applyCustomer may change the mode, so the form is rebuilt after it.
        new AlertDialog.Builder(this).setTitle("Pilih Pelanggan").setItems(names,(d,i)->{applyCustomer(list.get(i));buildForm();}).setNegativeButton("Batal",null).show();
    }

    private void applyCustomer(Customer c){
        data.customer=c.name;data.customerUuid=c.uuid;data.customerId=c.id;data.customerPhones=c.whatsappNumbers;data.petiPrice=c.petiPrice;
        // The customer type selects the mode: SPPG, EGGTRAY or, for any other type, GENERAL.
        data.mode=Customer.TYPE_SPPG.equals(c.type)?"SPPG":Customer.TYPE_EGGTRAY.equals(c.type)?"EGGTRAY":"GENERAL";
        // Only GENERAL shows several sessions, and the SPPG form hides the egg price.
        if(!"GENERAL".equals(data.mode))while(data.sessions.size()>1)data.sessions.get(0).items.addAll(data.sessions.remove(1).items);
        // This prevents a price entered in another mode from staying hidden in an SPPG note.
        if("SPPG".equals(data.mode))for(EggSession s:data.sessions)for(EggItem i:s.items)i.pricePerKg=0;
    }

    /** Only a srhj-jurnal link is read; a bad token leaves the note as it is. */
    private void handleDriverLink(Intent intent){
        Uri uri=intent==null?null:intent.getData();
        // The scheme is compared without regard to case; any other link is ignored silently.
        if(uri==null||!"srhj-jurnal".equalsIgnoreCase(uri.getScheme()))return;
        DriverReportImporter.Result r=DriverReportImporter.fromIntent(intent);
        // A null result from the importer counts as an invalid link and changes nothing.
        if(r==null){Toast.makeText(this,"Link laporan driver tidak valid.",Toast.LENGTH_LONG).show();return;}
        Customer match=null;
        // Names are matched without regard to case, and the first match is used.
        for(Customer c:new DatabaseHelper(this).getCustomers(false))if(c.name.equalsIgnoreCase(r.customer)){match=c;break;}
        // Without a match, the note takes the report's name with no stored id, phones or crate
        // price, in GENERAL mode.
        if(match!=null)applyCustomer(match);
        else{data.customer=r.customer;data.customerUuid="";data.customerId=0;data.customerPhones="";data.petiPrice=0;data.mode="GENERAL";}
        if(data.sessions.isEmpty())data.sessions.add(new EggSession());
        // Only the first item of the first session gets the report's quantities; any other items
        // are kept as they are.
        EggItem first=data.sessions.get(0).items.get(0);first.qty10=r.qty10;first.qty15=r.qty15;data.petiAvailable=r.peti;
        buildForm();
        Toast.makeText(this,"Laporan driver dimuat: "+data.customer,Toast.LENGTH_LONG).show();
    }

    private void showOptionalMenu(){
        // The order of these entries is the order of the branches in onOptionalInputSelected.
        String[]items={"Cashback, Status & Tanda Tangan","Status Pembayaran","Tanda Tangan + Selfie","Hapus Tanda Tangan & Selfie","Hapus Semua Input Opsional"};
        new AlertDialog.Builder(this).setTitle("Input Opsional").setItems(items,new OptionalInputMenuClick(this)).setNegativeButton("Batal",null).show();
    }

    /**
     * Index 0 opens the combined dialog, and 1 to 3 open the single actions. Any other index,
     * including 4, asks before clearing all optional inputs.
     */
    public void onOptionalInputSelected(int which){
        if(which==0){
            LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(Ui.dp(this,18),Ui.dp(this,8),Ui.dp(this,18),Ui.dp(this,8));
            EditText amount=Ui.numberInput(this,data.cashback>0?String.valueOf(data.cashback):"",Ui.GREEN);amount.setHint(R.string.cashback_prompt);box.addView(amount,fixed(52,6));
            // The spinner starts on the note's current payment status.
            Spinner payment=new Spinner(this);payment.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,PAYMENT_LABELS));payment.setSelection(statusIndex());box.addView(payment,fixed(48,6));
            GestureOverlayView pad=signaturePad();box.addView(pad,fixed(160,0));
            new AlertDialog.Builder(this).setTitle("Input Opsional").setView(box).setNegativeButton("Batal",null).setPositiveButton("Simpan",new OptionalInputSaveClick(this,amount,payment,pad)).show();
        }else if(which==1){
            // The labels share their indexes with PAYMENT_STATUS.
            new AlertDialog.Builder(this).setTitle("Status Pembayaran").setItems(PAYMENT_LABELS,new PaymentStatusClick(this)).setNegativeButton("Batal",null).show();
        }else if(which==2){
            GestureOverlayView pad=signaturePad();
            new AlertDialog.Builder(this).setTitle("Tanda Tangan Penerima").setView(pad).setNegativeButton("Batal",null).setPositiveButton("Simpan & Selfie",new SignatureSaveClick(this,pad)).show();
        }else if(which==3){
            new AlertDialog.Builder(this).setTitle("Hapus tanda tangan dan selfie?").setNegativeButton("Batal",null).setPositiveButton("Hapus",new ClearSignatureSelfieClick(this)).show();
        }else{
            new AlertDialog.Builder(this).setTitle("Hapus semua input opsional?").setMessage("Cashback, status pembayaran, tanda tangan dan selfie dikosongkan.").setNegativeButton("Batal",null).setPositiveButton("Hapus",new ClearOptionalInputsClick(this)).show();
        }
    }

    /**
     * Returns 0, meaning no status, when the stored value is not in the list.
     */
    private int statusIndex(){for(int i=0;i<PAYMENT_STATUS.length;i++)if(PAYMENT_STATUS[i].equals(data.paymentStatus))return i;return 0;}

    /** Every stroke stays in one gesture: the fade offset, after which the pad starts a new gesture, never passes. */
    private GestureOverlayView signaturePad(){
        // The black ink on a white pad matches the black colour signaturePng renders with.
        GestureOverlayView pad=new GestureOverlayView(this);pad.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);pad.setFadeEnabled(false);pad.setFadeOffset(Long.MAX_VALUE/2);pad.setGestureColor(Color.BLACK);pad.setBackgroundColor(Color.WHITE);
        return pad;
    }

    public void setPaymentStatus(int which){
        // An index outside the array clears the status. For example, a spinner with nothing
        // selected reports -1, which gives "".
        data.paymentStatus=which>=0&&which<PAYMENT_STATUS.length?PAYMENT_STATUS[which]:"";updateSummary();
    }

    /** Cashback counts in GENERAL only; a drawn signature replaces the stored one. */
    public void saveOptionalInputs(EditText amount,Spinner payment,GestureOverlayView signature){
        long value=FormatUtil.parseLong(amount.getText().toString());
        // In other modes a positive amount only produces a toast, and the stored cashback is left
        // unchanged.
        if("GENERAL".equals(data.mode))data.cashback=value;
        else if(value>0)Toast.makeText(this,R.string.not_used_in_this_mode,Toast.LENGTH_LONG).show();
        setPaymentStatus(payment.getSelectedItemPosition());
        // An empty pad returns null and keeps the existing signature.
        String png=signaturePng(signature);if(png!=null)data.signatureBase64=png;
        updateSummary();
    }

    public void saveSignatureAndRequestSelfie(GestureOverlayView pad){
        String png=signaturePng(pad);
        if(png==null){Toast.makeText(this,"Tanda tangan masih kosong.",Toast.LENGTH_LONG).show();return;}
        // The signature is stored before the camera opens, so a cancelled selfie keeps it.
        data.signatureBase64=png;updateSummary();
        // Without an output Uri the camera app returns only a small thumbnail, which arrives in
        // the "data" extra.
        try{startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),REQ_SELFIE);}
        catch(ActivityNotFoundException e){Toast.makeText(this,"Kamera tidak tersedia.",Toast.LENGTH_LONG).show();}
    }

    private static String signaturePng(GestureOverlayView pad){
        Gesture g=pad==null?null:pad.getGesture();
        // Returns null when there is no pad or gesture, or when no stroke was drawn.
        if(g==null||g.getStrokesCount()==0)return null;
        // Renders a 384 by 160 pixel image with an 8 pixel inset, drawn in black.
        return base64(g.toBitmap(384,160,8,Color.BLACK),Bitmap.CompressFormat.PNG);
    }

    private static String base64(Bitmap bitmap,Bitmap.CompressFormat format){
        // PNG compression ignores the quality of 85, while JPEG uses it. NO_WRAP keeps the Base64
        // text on one line.
        ByteArrayOutputStream out=new ByteArrayOutputStream();bitmap.compress(format,85,out);
        return Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);
    }

    @Override protected void onActivityResult(int request,int result,Intent intent){
        super.onActivityResult(request,result,intent);
        // Results for other requests, a cancelled camera or a result without extras are ignored.
        if(request!=REQ_SELFIE||result!=RESULT_OK||intent==null||intent.getExtras()==null)return;
        Object thumb=intent.getExtras().get("data");
        // The thumbnail is stored as JPEG, unlike the signature, which is stored as PNG.
        if(thumb instanceof Bitmap){data.selfieBase64=base64((Bitmap)thumb,Bitmap.CompressFormat.JPEG);updateSummary();}
    }

    public void clearSignatureAndSelfie(){data.signatureBase64="";data.selfieBase64="";updateSummary();}

    /**
     * Clearing the signature and selfie last also refreshes the summary once.
     */
    public void clearOptionalInputs(){data.cashback=0;data.paymentStatus="";clearSignatureAndSelfie();}

    private void save(){
        // A customer name is required, but any typed name is accepted even without a stored
        // customer.
        if(data.customer.trim().isEmpty()){Toast.makeText(this,"Pilih pelanggan terlebih dahulu.",Toast.LENGTH_LONG).show();return;}
        if(!hasGoods()){Toast.makeText(this,"EGGTRAY".equals(data.mode)?"Isi jumlah ikat EggTray terlebih dahulu.":"Isi data telur terlebih dahulu.",Toast.LENGTH_LONG).show();return;}
        // Only a new note gets a creation time and a number, so an edited note keeps both. For
        // example, an SPPG note created at 14:05:09 gets "KRM-", the date, then "-140509".
        if(!editing){
            data.createdAt=System.currentTimeMillis();
            data.transactionNo=("SPPG".equals(data.mode)?"KRM-":"NOTA-")+new SimpleDateFormat("yyyyMMdd-HHmmss",Locale.US).format(new Date(data.createdAt));
        }
        // The date text and message are always recomputed from createdAt, so an edited note keeps
        // the date and message of its original day.
        data.dateText=new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.forLanguageTag("id-ID")).format(new Date(data.createdAt));
        data.dailyMessage=DailyMessages.messageFor(data.createdAt);
        new DatabaseHelper(this).insertTransaction(data);
        SharedPreferences prefs=getSharedPreferences(SettingsActivity.PREFS,MODE_PRIVATE);String shared=prefs.getString(SettingsActivity.KEY_SHARED_URI,"");
        // Auto-sync defaults to on, but needs a stored shared Uri. The toast is posted with
        // runOnUiThread in case the callback arrives on another thread.
        if(prefs.getBoolean(SettingsActivity.KEY_AUTO_SYNC,true)&&!shared.isEmpty())SharedFileSync.sync(this,Uri.parse(shared),(ok,msg)->runOnUiThread(()->Toast.makeText(this,msg,Toast.LENGTH_LONG).show()));
        // The preview receives this note, and newNote then assigns a new object rather than
        // clearing this one.
        Intent preview=new Intent(this,PreviewActivity.class);preview.putExtra(PreviewActivity.EXTRA_DATA,data);startActivity(preview);
        // The rebuild shows the empty note, starting again on the first stored customer.
        newNote();buildForm();
    }

    /**
     * PELANGGAN, RIWAYAT and PENGATURAN open on top of this screen, leaving it in the back stack.
     */
    private View buildBottomNav(){
        LinearLayout n=new LinearLayout(this);n.setOrientation(LinearLayout.HORIZONTAL);
        Button m=Ui.button(this,"NOTA",Ui.GREEN,false),p=Ui.button(this,"PELANGGAN",Ui.CYAN,false),h=Ui.button(this,"RIWAYAT",Ui.PURPLE,false),s=Ui.button(this,"PENGATURAN",Ui.PURPLE,false);
        m.setTextSize(10);p.setTextSize(10);h.setTextSize(10);s.setTextSize(10);n.addView(m,navLp());n.addView(p,navLp());n.addView(h,navLp());n.addView(s,navLp());
        // NOTA is this screen and gets no handler.
        p.setOnClickListener(v->startActivity(new Intent(this,CustomersActivity.class)));h.setOnClickListener(v->startActivity(new Intent(this,HistoryActivity.class)));s.setOnClickListener(v->startActivity(new Intent(this,SettingsActivity.class)));
        return n;
    }
    /**
     * Width 0 with weight 1 splits the bar equally, with 2dp margins between the buttons.
     */
    private LinearLayout.LayoutParams navLp(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);lp.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);return lp;}
}
