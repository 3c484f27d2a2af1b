/*
 * Builds the settings screen as a column of tappable cards backed by one SharedPreferences file.
 * Dialogs write theme, glow and account values and then call recreate(), so the whole screen is
 * rebuilt from the stored values. Shared-file and backup actions launch system document pickers
 * with distinct request codes; onActivityResult matches the code and hands the chosen URI to
 * DataExchange or SharedFileSync. SharedFileSync also reads PREFS and KEY_LAST_SYNC, and renaming
 * any key string here orphans values already saved under the old one.
 */
package com.zaltarix.jurnal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity implements View.OnClickListener {
    /**
     * All keys and values below live in this one preferences file; a missing or unknown stored
     * value falls back to a default in the display and chooser methods.
     */
    public static final String PREFS = "jurnal_prefs";
    public static final String KEY_THEME = "app_theme";
    public static final String THEME_DEFAULT = "DEFAULT";
    public static final String THEME_BW = "BLACK_WHITE";
    /**
     * This is the same string as GLOW_DARK_NEON. chooseTheme does not offer it, and
     * migrateLegacyTheme rewrites a stored theme with this value.
     */
    public static final String THEME_DARK_NEON = "DARK_NEON";
    public static final String THEME_GLOW = "GLOW";
    public static final String KEY_GLOW_MODEL = "glow_model";
    public static final String GLOW_DARK_NEON = "DARK_NEON";
    public static final String GLOW_CYBER = "CYBER_NEON";
    public static final String GLOW_AURORA = "AURORA_GALAXY";
    public static final String GLOW_FIRE_GOLD = "FIRE_GOLD";
    public static final String GLOW_RAINBOW = "RAINBOW_RUNNING";
    public static final String GLOW_OCEAN = "OCEAN_WAVE";
    public static final String GLOW_MATRIX = "MATRIX_DIGITAL";
    public static final String KEY_GLOW_SPEED = "glow_speed";
    public static final String GLOW_SPEED_SLOW = "SLOW";
    public static final String GLOW_SPEED_MEDIUM = "MEDIUM";
    public static final String GLOW_SPEED_FAST = "FAST";
    public static final String KEY_AUTO_SYNC = "auto_sync";
    public static final String KEY_ACCOUNT_EMAIL = "google_account_email";
    public static final String KEY_LAST_SYNC = "last_sync";
    public static final String KEY_SHARED_URI = "shared_file_uri";
    /**
     * These codes let onActivityResult tell the four document picker results apart, so they only
     * need to differ from each other within this activity.
     */
    private static final int REQ_CREATE_SHARED = 8301;
    private static final int REQ_OPEN_SHARED = 8302;
    private static final int REQ_BACKUP = 8303;
    private static final int REQ_RESTORE = 8304;
    /**
     * Assigned in onCreate before anything reads it; every dialog and display method reads and
     * writes through it.
     */
    private SharedPreferences prefs;
    private LinearLayout root;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // This must run before buildUi, which adds the glow rows only when the stored theme equals
        // GLOW.
        migrateLegacyTheme();
        Ui.applyTheme(this);
        buildUi();
    }

    /**
     * Rewrites a stored DARK_NEON theme into the GLOW theme with the DARK_NEON glow model in one
     * apply(), so later reads see both values together. Any other stored theme is left untouched.
     */
    private void migrateLegacyTheme() {
        if (THEME_DARK_NEON.equals(prefs.getString(KEY_THEME, THEME_DEFAULT))) {
            prefs.edit().putString(KEY_THEME, THEME_GLOW).putString(KEY_GLOW_MODEL, GLOW_DARK_NEON).apply();
        }
    }

    /**
     * A 56 dp header comes first, then menu rows that split the remaining height equally by
     * weight, then a 58 dp bottom bar. With the GLOW theme there are nine rows instead of seven,
     * so each row gets a smaller share.
     */
    private void buildUi() {
        Ui.applyTheme(this);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8)); root.setBackgroundColor(Ui.BG);
        root.addView(Ui.brandHeader(this,"PENGATURAN",Ui.GREEN), fixed(56,5));
        root.addView(menuRow("🎨","Tema Aplikasi",themeDisplay(),Ui.CYAN,v->chooseTheme()), weighted());
        // The model and speed rows matter only for GLOW, so they are added only then. A theme
        // change calls recreate(), which rebuilds this list.
        if (THEME_GLOW.equals(prefs.getString(KEY_THEME,THEME_DEFAULT))) {
            root.addView(menuRow("✨","Model Glow",glowDisplay(),Ui.PURPLE,v->chooseGlowModel()), weighted());
            root.addView(menuRow("↝","Kecepatan Glow",speedDisplay(),Ui.GREEN,v->chooseGlowSpeed()), weighted());
        }
        root.addView(menuRow("SR","Welcome Animation","Aktif • ±2 detik",Ui.GREEN,v->Toast.makeText(this,"Welcome Animation merupakan fitur tetap.",Toast.LENGTH_SHORT).show()), weighted());
        root.addView(menuRow("☁","Akun & Sinkronisasi",accountSummary(),Ui.CYAN,v->showAccountSync()), weighted());
        root.addView(menuRow("▣","Printer Thermal","Bluetooth • 58 mm",Ui.PURPLE,v->Toast.makeText(this,"Printer dipilih saat tombol PRINT ditekan.",Toast.LENGTH_LONG).show()), weighted());
        root.addView(menuRow("💾","Backup & Restore","Data pelanggan dan riwayat",Ui.GREEN,v->showBackupMenu()), weighted());
        // The activity itself is passed as the listener, so onClick below only ever receives
        // clicks from this row.
        root.addView(menuRow("▤","Laporan & Dashboard","Harian • Mingguan • Bulanan • Tahunan",Ui.PURPLE,this), weighted());
        root.addView(menuRow("ⓘ","Tentang Aplikasi","Versi 4.5.3 • Android 6+",Ui.CYAN,v->showAbout()), weighted());
        root.addView(buildBottomNav(), fixed(58,0)); setContentView(root); Ui.installInsets(root);
    }

    /**
     * The width fills the parent. Height and bottom margin are given in dp and converted with
     * Ui.dp.
     */
    private LinearLayout.LayoutParams fixed(int dp, int bottom){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,dp));p.setMargins(0,0,0,Ui.dp(this,bottom));return p;}
    /**
     * Height 0 with weight 1 gives each row an equal share of the space left after the
     * fixed-height children.
     */
    private LinearLayout.LayoutParams weighted(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,0,1f);p.setMargins(0,0,0,Ui.dp(this,5));return p;}

    /**
     * Lays out a horizontal card with a 42 dp icon column, a title and subtitle column taking the
     * remaining width, and a 30 dp arrow. The listener is set on the whole card, so a tap anywhere
     * on it triggers the action.
     */
    private View menuRow(String icon,String title,String sub,int color,View.OnClickListener click){
        LinearLayout row=Ui.cardCompact(this,color,10); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView ic=Ui.text(this,icon,20,color,true); ic.setGravity(Gravity.CENTER); row.addView(ic,new LinearLayout.LayoutParams(Ui.dp(this,42),MATCH_PARENT));
        LinearLayout texts=new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL); texts.setGravity(Gravity.CENTER_VERTICAL);
        texts.addView(Ui.text(this,title,14,Ui.WHITE,true)); texts.addView(Ui.text(this,sub,11,Ui.MUTED,false));
        row.addView(texts,new LinearLayout.LayoutParams(0,MATCH_PARENT,1f));
        TextView arrow=Ui.text(this,"›",26,color,true); arrow.setGravity(Gravity.CENTER); row.addView(arrow,new LinearLayout.LayoutParams(Ui.dp(this,30),MATCH_PARENT));
        row.setOnClickListener(click); return row;
    }

    private void chooseTheme(){
        String[] items={"Default","Hitam Putih","Glow"}; String[] vals={THEME_DEFAULT,THEME_BW,THEME_GLOW};
        // Maps the stored value to a radio index. Anything other than BLACK_WHITE or GLOW,
        // including a missing key, preselects Default (0).
        String current=prefs.getString(KEY_THEME,THEME_DEFAULT); int checked=THEME_BW.equals(current)?1:(THEME_GLOW.equals(current)?2:0);
        // Picking an item stores its value, closes the dialog and recreates the activity so the
        // new theme is applied. Batal changes nothing.
        new AlertDialog.Builder(this).setTitle("Tema Aplikasi").setSingleChoiceItems(items,checked,(d,w)->{prefs.edit().putString(KEY_THEME,vals[w]).apply();d.dismiss();recreate();}).setNegativeButton("Batal",null).show();
    }

    private void chooseGlowModel(){
        String[] items={"Dark Neon","Cyber Neon","Aurora Galaxy","Fire Gold Luxury","Rainbow Running","Ocean Wave Running","Matrix Digital Running"};
        String[] vals={GLOW_DARK_NEON,GLOW_CYBER,GLOW_AURORA,GLOW_FIRE_GOLD,GLOW_RAINBOW,GLOW_OCEAN,GLOW_MATRIX};
        // Keeps the index of the matching value; an unknown or missing model leaves 0, which is
        // Dark Neon. Example: a stored OCEAN_WAVE gives checked 5.
        String current=prefs.getString(KEY_GLOW_MODEL,GLOW_DARK_NEON); int checked=0; for(int i=0;i<vals.length;i++) if(vals[i].equals(current)) checked=i;
        new AlertDialog.Builder(this).setTitle("Model Glow").setSingleChoiceItems(items,checked,(d,w)->{prefs.edit().putString(KEY_GLOW_MODEL,vals[w]).apply();d.dismiss();recreate();}).setNegativeButton("Batal",null).show();
    }

    private void chooseGlowSpeed(){
        String[] items={"Lambat","Sedang","Cepat"}; String[] vals={GLOW_SPEED_SLOW,GLOW_SPEED_MEDIUM,GLOW_SPEED_FAST};
        // A missing or unknown speed preselects Lambat (SLOW, index 0), the same fallback
        // speedDisplay uses.
        String current=prefs.getString(KEY_GLOW_SPEED,GLOW_SPEED_SLOW); int checked=GLOW_SPEED_MEDIUM.equals(current)?1:(GLOW_SPEED_FAST.equals(current)?2:0);
        new AlertDialog.Builder(this).setTitle("Kecepatan Glow").setSingleChoiceItems(items,checked,(d,w)->{prefs.edit().putString(KEY_GLOW_SPEED,vals[w]).apply();d.dismiss();recreate();}).setNegativeButton("Batal",null).show();
    }

    /**
     * Shows a dialog for the account email, the auto-sync flag (checked when unset) and the
     * shared-file status. Tutup discards edits, while both other buttons first save the trimmed
     * email and the flag.
     */
    private void showAccountSync(){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this,18),Ui.dp(this,8),Ui.dp(this,18),Ui.dp(this,8));
        box.addView(Ui.text(this,"Email akun aktif",14,Ui.WHITE,true));
        EditText email=Ui.textInput(this,prefs.getString(KEY_ACCOUNT_EMAIL,""),"nama@gmail.com",Ui.GREEN); box.addView(email,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,52)));
        CheckBox auto=new CheckBox(this); auto.setText(R.string.auto_sync); auto.setTextColor(Ui.WHITE); auto.setChecked(prefs.getBoolean(KEY_AUTO_SYNC,true)); box.addView(auto);
        // The URI is read only once here, so the status line, the neutral button label and that
        // button's action all reflect the state when the dialog opened.
        String uri=prefs.getString(KEY_SHARED_URI,""); box.addView(Ui.text(this,uri.isEmpty()?"File bersama belum terhubung":"File bersama sudah terhubung",13,uri.isEmpty()?Ui.MUTED:Ui.GREEN,true));
        // With no shared file, the neutral button leads to chooseSharedFileAction to create or
        // pick one; otherwise it runs syncNow. Simpan saves and recreates, so the account row
        // shows the new email.
        new AlertDialog.Builder(this).setTitle("Akun & Sinkronisasi").setView(box).setNegativeButton("Tutup",null)
            .setNeutralButton(uri.isEmpty()?"Hubungkan":"Sinkronkan",(d,w)->{prefs.edit().putString(KEY_ACCOUNT_EMAIL,email.getText().toString().trim()).putBoolean(KEY_AUTO_SYNC,auto.isChecked()).apply();if(uri.isEmpty())chooseSharedFileAction();else syncNow();})
            .setPositiveButton("Simpan",(d,w)->{prefs.edit().putString(KEY_ACCOUNT_EMAIL,email.getText().toString().trim()).putBoolean(KEY_AUTO_SYNC,auto.isChecked()).apply();recreate();}).show();
    }

    /**
     * Item 0 creates a backup; any other index restores one.
     */
    private void showBackupMenu(){String[] items={"Buat Backup Lengkap","Pulihkan dari Backup"};new AlertDialog.Builder(this).setTitle("Backup & Restore").setItems(items,(d,w)->{if(w==0)createBackup();else restoreBackup();}).setNegativeButton("Batal",null).show();}
    private void showAbout(){new AlertDialog.Builder(this).setTitle("Jurnal Penjualan").setMessage("TOKO CONTOH MAKMUR\nVersi 4.5.3\nBerjalan di Android 6.0 ke atas\n\nTema hanya mengubah tampilan. Data, hitungan dan preview tetap sama. PRINT kini teks ESC/POS (DantSu).").setPositiveButton("Tutup",null).show();}

    /**
     * Uses the same fallbacks as the chooser dialogs, so any unrecognised stored theme is shown as
     * Default.
     */
    private String themeDisplay(){String t=prefs.getString(KEY_THEME,THEME_DEFAULT);if(THEME_BW.equals(t))return"Hitam Putih";if(THEME_GLOW.equals(t))return"Glow";return"Default";}
    /**
     * Any unrecognised model falls through to Dark Neon, and so does DARK_NEON itself.
     */
    private String glowDisplay(){String m=prefs.getString(KEY_GLOW_MODEL,GLOW_DARK_NEON);if(GLOW_CYBER.equals(m))return"Cyber Neon";if(GLOW_AURORA.equals(m))return"Aurora Galaxy";if(GLOW_FIRE_GOLD.equals(m))return"Fire Gold Luxury";if(GLOW_RAINBOW.equals(m))return"Rainbow Running";if(GLOW_OCEAN.equals(m))return"Ocean Wave Running";if(GLOW_MATRIX.equals(m))return"Matrix Digital Running";return"Dark Neon";}
    private String speedDisplay(){String s=prefs.getString(KEY_GLOW_SPEED,GLOW_SPEED_SLOW);if(GLOW_SPEED_FAST.equals(s))return"Cepat";if(GLOW_SPEED_MEDIUM.equals(s))return"Sedang";return"Lambat";}
    /**
     * An email that is blank after trimming shows the not-connected label instead.
     */
    private String accountSummary(){String e=prefs.getString(KEY_ACCOUNT_EMAIL,"").trim();return e.isEmpty()?"Belum terhubung":e;}

    /**
     * Builds four equally weighted buttons. NOTA opens MainActivity and finishes this screen,
     * while PELANGGAN and RIWAYAT open their screens on top of it. PENGATURAN gets no listener
     * because this is already that screen.
     */
    private View buildBottomNav(){LinearLayout n=new LinearLayout(this);n.setOrientation(LinearLayout.HORIZONTAL);Button b=Ui.button(this,"NOTA",Ui.CYAN,false),p=Ui.button(this,"PELANGGAN",Ui.CYAN,false),r=Ui.button(this,"RIWAYAT",Ui.PURPLE,false),s=Ui.button(this,"PENGATURAN",Ui.GREEN,false);b.setTextSize(10);p.setTextSize(10);r.setTextSize(10);s.setTextSize(10);n.addView(b,navLp());n.addView(p,navLp());n.addView(r,navLp());n.addView(s,navLp());b.setOnClickListener(v->{startActivity(new Intent(this,MainActivity.class));finish();});p.setOnClickListener(v->startActivity(new Intent(this,CustomersActivity.class)));r.setOnClickListener(v->startActivity(new Intent(this,HistoryActivity.class)));return n;}
    private LinearLayout.LayoutParams navLp(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1f);lp.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);return lp;}

    /**
     * Handles the results of the four pickers, and a cancelled picker or one without a data URI
     * returns silently. Any exception from permissions, file I/O or the database is caught and
     * shown as a toast with its message.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        if(result!=RESULT_OK||data==null||data.getData()==null)return;
        Uri uri=data.getData();
        try{
            if(request==REQ_CREATE_SHARED||request==REQ_OPEN_SHARED){
                // Keeps only the read and write grant bits that the picker actually returned.
                int flags=data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Persists access so the URI keeps working after a restart. This happens only when
                // the persistable bit and at least one grant are present, and it requests exactly
                // the grants held. Example: read only gives READ; read plus write gives both.
                if((data.getFlags()&Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)!=0&&flags!=0)getContentResolver().takePersistableUriPermission(uri,(flags&Intent.FLAG_GRANT_READ_URI_PERMISSION)!=0&&(flags&Intent.FLAG_GRANT_WRITE_URI_PERMISSION)!=0?Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION:((flags&Intent.FLAG_GRANT_READ_URI_PERMISSION)!=0?Intent.FLAG_GRANT_READ_URI_PERMISSION:Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                // showAccountSync and syncNow later read this stored string to decide whether a
                // shared file is connected.
                prefs.edit().putString(KEY_SHARED_URI,uri.toString()).apply();
                // A newly created shared file is filled with a full export of the local database.
                // An existing file that was opened is instead handed to SharedFileSync on a
                // background thread, and the result toast is posted back to the UI thread.
                if(request==REQ_CREATE_SHARED){DataExchange.writeJson(this,uri,DataExchange.fullBackup(new DatabaseHelper(this)));Toast.makeText(this,"File bersama berhasil dibuat.",Toast.LENGTH_LONG).show();}
                else SharedFileSync.sync(this,uri,(ok,msg)->runOnUiThread(()->Toast.makeText(this,msg,Toast.LENGTH_LONG).show()));
                // recreate() runs right away and does not wait for the background sync to finish.
                recreate();return;
            }
            // A plain backup writes the same full export to the chosen file, but no persistable
            // permission is taken and the URI is not stored.
            if(request==REQ_BACKUP){DataExchange.writeJson(this,uri,DataExchange.fullBackup(new DatabaseHelper(this)));Toast.makeText(this,"Backup berhasil dibuat.",Toast.LENGTH_LONG).show();return;}
            // Restore reads the chosen file and passes its contents to mergeJsonIntoDatabase;
            // nothing in this method clears the database first.
            if(request==REQ_RESTORE){DataExchange.mergeJsonIntoDatabase(new DatabaseHelper(this),DataExchange.readJson(this,uri));Toast.makeText(this,"Backup berhasil dipulihkan.",Toast.LENGTH_LONG).show();}
        }catch(Exception e){Toast.makeText(this,"Gagal: "+e.getMessage(),Toast.LENGTH_LONG).show();}
    }
    /**
     * Asks for a new JSON document with read, write and persistable grant flags, which
     * onActivityResult relies on to keep long-term access. The suggested title is only a default
     * that the user can change.
     */
    private void createSharedFile(){Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);i.putExtra(Intent.EXTRA_TITLE,"jurnal_toko_contoh_makmur_bersama.json");startActivityForResult(i,REQ_CREATE_SHARED);}
    private void chooseSharedFileAction(){String[] items={"Buat File Bersama Baru","Pilih File Bersama yang Ada"};new AlertDialog.Builder(this).setTitle("Hubungkan File Bersama").setItems(items,(d,w)->{if(w==0)createSharedFile();else connectSharedFile();}).setNegativeButton("Batal",null).show();}
    /**
     * Uses the same flags as createSharedFile but picks an existing JSON document, which
     * onActivityResult then syncs.
     */
    private void connectSharedFile(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);startActivityForResult(i,REQ_OPEN_SHARED);}
    /**
     * Reads the stored URI again rather than using the dialog's copy; if it is empty, a toast is
     * shown and nothing else happens.
     */
    private void syncNow(){String u=prefs.getString(KEY_SHARED_URI,"");if(u.isEmpty()){Toast.makeText(this,"File bersama belum dipilih.",Toast.LENGTH_LONG).show();return;}SharedFileSync.sync(this,Uri.parse(u),(ok,msg)->runOnUiThread(()->Toast.makeText(this,msg,Toast.LENGTH_LONG).show()));}
    /**
     * Backup and restore pickers request no grant flags, since their URIs are used once in
     * onActivityResult and never stored.
     */
    private void createBackup(){Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");i.putExtra(Intent.EXTRA_TITLE,"backup_jurnal_toko_contoh_makmur.json");startActivityForResult(i,REQ_BACKUP);}
    private void restoreBackup(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");startActivityForResult(i,REQ_RESTORE);}
    /**
     * Only the reports row registers this listener, so any click here opens ReportsActivity.
     */
    @Override public void onClick(View v){startActivity(new Intent(this,ReportsActivity.class));}
}
