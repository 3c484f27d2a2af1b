/*
 * Lets a driver record shipments, store them as pipe-delimited strings in the jurnal_prefs shared
 * preferences, and share the whole history as plain text. Records live under keys driver_record_0
 * up to driver_count minus one. Saving either appends at driver_count or overwrites the index
 * loaded for editing, and no path here removes a record. Every dialog reports back to the same
 * DialogInterface listener, so each dialog opener sets dialogKind first and that method branches
 * on it. Customers are read from DatabaseHelper, and new ones are written back through it.
 */
package com.zaltarix.jurnal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the listener for its own buttons, dispatched by their String tags, and for every
 * dialog it opens.
 */
public class DriverActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Dialog identifiers stored in dialogKind; only their distinctness matters, because the
     * listener just compares against them.
     */
    private static final int D_VEHICLE = 3;
    private static final int D_CUSTOMER = 1;
    private static final int D_EDIT = 2;
    private static final int D_ADD = 4;
    private static final int D_GROUP = 5;

    private Button vehicleButton;
    private Button customerButton;
    private EditText goods;
    private EditText sent;
    private EditText returned;
    private EditText remark;
    private TextView result;
    /**
     * Holds the list whose names were shown in the last customer dialog, so the tapped position
     * maps back to the same Customer.
     */
    private List<Customer> customers;
    private String[] vehicleOptions;
    /**
     * Stays set across saves, because clearInputs resets customer and phone but not the vehicle.
     */
    private String selectedVehicle = "GRANMAX";
    private String selectedCustomer = "";
    private String selectedPhone = "";
    /**
     * -1 means the next save appends a new record; a value of 0 or more means the save overwrites
     * that record index.
     */
    private int editingIndex = -1;
    /**
     * Each dialog opener sets this just before showing its dialog, and the shared dialog listener
     * reads it to decide how to treat the click.
     */
    private int dialogKind;
    /**
     * The add-customer dialog and the group dialog both put their text field here, and the
     * listener reads whichever field was assigned last.
     */
    private EditText addName;
    private EditText addPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.applyTheme(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 12);
        root.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 8));
        root.setBackgroundColor(Ui.BG);
        addViewFixed(root, Ui.brandHeader(this, "DRIVER • PELAPORAN PENGIRIMAN", Ui.CYAN), 80);
        addViewFixed(root, Ui.text(this, "Data tersimpan lokal • Driver tidak memiliki fitur hapus",
                12, Ui.MUTED, false), 52);

        vehicleButton = Ui.button(this, "KENDARAAN", Ui.PURPLE, false);
        vehicleButton.setTag("VEHICLE");
        vehicleButton.setOnClickListener(this);
        addViewFixed(root, vehicleButton, 56);

        customerButton = Ui.button(this, "PELANGGAN", Ui.CYAN, false);
        customerButton.setTag("CUSTOMER");
        customerButton.setOnClickListener(this);
        addViewFixed(root, customerButton, 56);

        goods = Ui.textInput(this, "", "Barang / muatan", Ui.GREEN);
        addViewFixed(root, goods, 56);
        sent = Ui.numberInput(this, "", Ui.PURPLE);
        sent.setHint("Peti dikirim");
        addViewFixed(root, sent, 56);
        returned = Ui.numberInput(this, "", Ui.CYAN);
        returned.setHint("Peti kembali");
        addViewFixed(root, returned, 56);
        remark = Ui.textInput(this, "", "Remark", Ui.PURPLE);
        addViewFixed(root, remark, 56);

        Button save = Ui.button(this, "SIMPAN PENGIRIMAN", Ui.GREEN, true);
        save.setTag("SAVE");
        save.setOnClickListener(this);
        addViewFixed(root, save, 60);
        Button edit = Ui.button(this, "EDIT DATA TERSIMPAN", Ui.PURPLE, true);
        edit.setTag("EDIT");
        edit.setOnClickListener(this);
        addViewFixed(root, edit, 60);
        Button add = Ui.button(this, "TAMBAHKAN PELANGGAN", Ui.CYAN, true);
        add.setTag("ADD_CUSTOMER");
        add.setOnClickListener(this);
        addViewFixed(root, add, 60);
        Button share = Ui.button(this, "BAGIKAN LAPORAN KE WHATSAPP BUSINESS", Ui.GREEN, true);
        share.setTag("SHARE");
        share.setOnClickListener(this);
        addViewFixed(root, share, 60);
        Button group = Ui.button(this, "ATUR GRUP WHATSAPP", Ui.CYAN, true);
        group.setTag("GROUP");
        group.setOnClickListener(this);
        addViewFixed(root, group, 60);

        result = Ui.text(this, "RIWAYAT PENGIRIMAN", 13, Ui.WHITE, false);
        result.setGravity(Gravity.LEFT);
        int outer = Ui.dp(this, 8);
        result.setPadding(outer, outer, outer, outer);
        // The history text view sits below the buttons at a fixed 368 dp height.
        addViewFixed(root, result, 368);
        scroll.addView(root);
        setContentView(scroll);
        Ui.installInsets(scroll);
        // Runs last because it writes into result, which must already exist; it replaces the
        // heading text set above with the stored history.
        refreshList();
    }

    /**
     * Gives each child full width, a fixed height converted from dp through Ui.dp, and a 5 dp gap
     * below it.
     */
    private void addViewFixed(LinearLayout parent, View child, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, heightDp));
        params.setMargins(0, 0, 0, Ui.dp(this, 5));
        parent.addView(child, params);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Views without a String tag are ignored.
        if (!(tag instanceof String)) {
            return;
        }
        String action = (String) tag;
        if ("VEHICLE".equals(action)) {
            chooseVehicle();
        } else if ("CUSTOMER".equals(action)) {
            chooseCustomer();
        } else if ("ADD_CUSTOMER".equals(action)) {
            showAddCustomer();
        } else if ("SAVE".equals(action)) {
            saveShipment();
        } else if ("EDIT".equals(action)) {
            chooseEdit();
        } else if ("SHARE".equals(action)) {
            shareReport();
        } else if ("GROUP".equals(action)) {
            showGroup();
        }
    }

    private void chooseVehicle() {
        dialogKind = D_VEHICLE;
        // The tapped row comes back as which and indexes this same array, so the order here is the
        // order shown.
        vehicleOptions = new String[]{"GRANMAX", "TRAGA", "L300"};
        new AlertDialog.Builder(this)
                .setTitle("Pilih Kendaraan")
                .setItems(vehicleOptions, this)
                .setNegativeButton("Batal", null)
                .show();
    }

    private void chooseCustomer() {
        dialogKind = D_CUSTOMER;
        // Reloaded on every open so that customers added since the last open appear; the list is
        // kept in the field for the listener.
        customers = new DatabaseHelper(this).getCustomers(false);
        String[] labels = new String[customers.size()];
        for (int i = 0; i < customers.size(); i++) {
            labels[i] = customers.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle("Pilih Pelanggan")
                .setItems(labels, this)
                .setNegativeButton("Batal", null)
                .show();
    }

    private void chooseEdit() {
        dialogKind = D_EDIT;
        SharedPreferences prefs = getSharedPreferences("jurnal_prefs", MODE_PRIVATE);
        int count = prefs.getInt("driver_count", 0);
        // With no saved record the method stops before showing any dialog, leaving dialogKind at
        // D_EDIT with nothing pending.
        if (count <= 0) {
            Toast.makeText(this, "Belum ada data pengiriman untuk diedit.", Toast.LENGTH_LONG).show();
            return;
        }
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            // Labels are numbered from 1 but the tapped position is zero-based, so tapping label 1
            // loads driver_record_0.
            labels[i] = (i + 1) + ". " + prefs.getString(recordKey(i), "");
        }
        new AlertDialog.Builder(this)
                .setTitle("Pilih Data untuk Diedit")
                .setItems(labels, this)
                .setNegativeButton("Batal", null)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int kind = dialogKind;
        // List dialogs report the tapped row as which, 0 or more; the which >= 0 checks keep
        // button codes out of the list branches.
        if (kind == D_VEHICLE && which >= 0) {
            selectedVehicle = vehicleOptions[which];
            vehicleButton.setText(selectedVehicle);
        } else if (kind == D_CUSTOMER && which >= 0) {
            Customer customer = customers.get(which);
            selectedCustomer = customer.name;
            selectedPhone = customer.whatsappNumbers;
            customerButton.setText(customer.name);
        } else if (kind == D_EDIT && which >= 0) {
            loadRecord(which);
        } else if (kind == D_ADD && which == DialogInterface.BUTTON_POSITIVE) {
            String name = addName.getText().toString().trim();
            // A blank name saves nothing, and the dialog still closes because AlertDialog buttons
            // dismiss it.
            if (name.isEmpty()) {
                return;
            }
            Customer customer = new Customer();
            customer.name = name;
            // The phone number is optional and is stored without trimming.
            customer.whatsappNumbers = addPhone.getText().toString();
            new DatabaseHelper(this).upsertCustomer(customer);
            selectedCustomer = customer.name;
            selectedPhone = customer.whatsappNumbers;
            customerButton.setText(customer.name);
            Toast.makeText(this, "Pelanggan tersimpan lokal.", Toast.LENGTH_LONG).show();
        } else if (kind == D_GROUP && which == DialogInterface.BUTTON_POSITIVE) {
            // Saved as typed, including an empty value; buildReport reads this key.
            getSharedPreferences("jurnal_prefs", MODE_PRIVATE)
                    .edit()
                    .putString("daily_group_name", addName.getText().toString())
                    .apply();
        }
    }

    private void loadRecord(int index) {
        String record = getSharedPreferences("jurnal_prefs", MODE_PRIVATE)
                .getString(recordKey(index), "");
        // The -1 limit keeps trailing empty fields, so a record ending in an empty remark, such as
        // ...|12|3|, still splits into 8 parts; without it the empty remark would be dropped and
        // the record rejected below.
        String[] parts = record.split("\\|", -1);
        // A record with fewer than 8 parts leaves the form and editingIndex untouched.
        if (parts.length < 8) {
            return;
        }
        // From here the next save overwrites this index instead of appending.
        editingIndex = index;
        result.setText("Edit mode aktif • Data lama tidak dihapus");
        selectedVehicle = parts[1];
        vehicleButton.setText(selectedVehicle);
        selectedCustomer = parts[2];
        customerButton.setText(selectedCustomer);
        selectedPhone = parts[3];
        goods.setText(parts[4]);
        sent.setText(parts[5]);
        returned.setText(parts[6]);
        // parts[0], the old timestamp, is not restored; saving writes the current time in its
        // place.
        remark.setText("Diedit: " + parts[7]);
    }

    private void clearInputs() {
        goods.setText("");
        sent.setText("");
        returned.setText("");
        remark.setText("");
        // The vehicle selection is kept for the next shipment.
        selectedCustomer = "";
        selectedPhone = "";
    }

    private void saveShipment() {
        // Customer and goods are required; each failure shows a toast and returns before anything
        // is written.
        String customer = selectedCustomer.trim();
        if (customer.isEmpty()) {
            Toast.makeText(this, "Pilih pelanggan terlebih dahulu.", Toast.LENGTH_LONG).show();
            return;
        }
        String goodsValue = goods.getText().toString().trim();
        if (goodsValue.isEmpty()) {
            Toast.makeText(this, "Barang / muatan wajib diisi.", Toast.LENGTH_LONG).show();
            return;
        }
        // Both counts come from number inputs and are parsed by FormatUtil.parseLong before being
        // written as digits.
        long sentValue = FormatUtil.parseLong(sent.getText().toString());
        long returnedValue = FormatUtil.parseLong(returned.getText().toString());
        String remarkValue = remark.getText().toString();

        // The field order is timestamp, vehicle, customer, phone, goods, sent, returned, remark,
        // which loadRecord reads back as parts[0] to parts[7]; the free-text fields go through
        // safe so they cannot add separators.
        String record = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                .format(new Date()) + "|"
                + selectedVehicle + "|"
                + safe(customer) + "|"
                + safe(selectedPhone) + "|"
                + safe(goodsValue) + "|"
                + sentValue + "|"
                + returnedValue + "|"
                + safe(remarkValue);

        SharedPreferences prefs = getSharedPreferences("jurnal_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (editingIndex >= 0) {
            // Edit mode replaces the record in place, so its position in the history stays the
            // same.
            editor.putString(recordKey(editingIndex), record);
        } else {
            int count = prefs.getInt("driver_count", 0);
            // Appends at the old count: with driver_count 3 the record goes to driver_record_3 and
            // the count becomes 4, and both writes share one editor so they are applied together.
            editor.putString(recordKey(count), record).putInt("driver_count", count + 1);
        }
        editor.apply();
        // Leaving edit mode here makes the following save append again.
        editingIndex = -1;
        clearInputs();
        refreshList();
    }

    private String safe(String value) {
        if (value == null) {
            value = "";
        }
        // Replacing | with / and newlines with spaces keeps each record on one line with exactly 8
        // fields; for example a remark a|b is stored as a/b.
        return value.replace("|", "/").replace("\n", " ");
    }

    /**
     * Builds the per-index key, so index 0 gives driver_record_0; saving, editing, listing and
     * reporting all go through it.
     */
    private String recordKey(int index) {
        return "driver_record_" + index;
    }

    private void refreshList() {
        SharedPreferences prefs = getSharedPreferences("jurnal_prefs", MODE_PRIVATE);
        int count = prefs.getInt("driver_count", 0);
        StringBuilder values = new StringBuilder("RIWAYAT PENGIRIMAN LOKAL\n------------------------------\n");
        // Lists every stored record in index order, numbered from 1.
        for (int i = 0; i < count; i++) {
            String record = prefs.getString(recordKey(i), "");
            values.append(i + 1).append(". ").append(record).append("\n");
        }
        result.setText(values.toString());
    }

    private void shareReport() {
        String report = buildReport();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, report);
        // WhatsApp Business is tried first, then WhatsApp; startActivity throws
        // ActivityNotFoundException when no app in that package handles the intent, which moves on
        // to the next attempt.
        try {
            intent.setPackage("com.whatsapp.w4b");
            startActivity(intent);
            return;
        } catch (ActivityNotFoundException businessMissing) {
            // Fallback to WhatsApp or any available share target below.
        }
        try {
            intent.setPackage("com.whatsapp");
            startActivity(intent);
            return;
        } catch (ActivityNotFoundException whatsAppMissing) {
            // Fallback to share chooser.
        }
        // Clearing the package lets the chooser offer every app that accepts a plain-text
        // ACTION_SEND.
        intent.setPackage(null);
        Intent chooser = Intent.createChooser(intent, "Bagikan laporan driver");
        try {
            startActivity(chooser);
        } catch (Exception error) {
            Toast.makeText(this, "WhatsApp atau aplikasi berbagi belum tersedia.", Toast.LENGTH_LONG).show();
        }
    }

    private String buildReport() {
        SharedPreferences prefs = getSharedPreferences("jurnal_prefs", MODE_PRIVATE);
        int count = prefs.getInt("driver_count", 0);
        // Falls back to the placeholder text when no group name has been saved.
        String group = prefs.getString("daily_group_name", "Belum diatur");
        StringBuilder builder = new StringBuilder();
        builder.append("LAPORAN PENGIRIMAN CV. SRI REJEKI HORN JEMBER\n");
        builder.append("Tujuan grup WhatsApp: ").append(group).append("\n");
        builder.append("------------------------------\n");
        for (int i = 0; i < count; i++) {
            // Records are written raw, without numbering, one per line.
            builder.append(prefs.getString(recordKey(i), "")).append("\n");
        }
        return builder.toString();
    }

    private void showAddCustomer() {
        dialogKind = D_ADD;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 12);
        form.setPadding(pad, pad, pad, pad);
        // New fields are created on each open and assigned to the fields the listener reads when
        // Simpan is pressed.
        addName = Ui.textInput(this, "", "Nama pelanggan", Ui.CYAN);
        addPhone = Ui.textInput(this, "", "Nomor WhatsApp (opsional)", Ui.GREEN);
        addViewFixed(form, addName, 56);
        addViewFixed(form, addPhone, 56);
        new AlertDialog.Builder(this)
                .setTitle("Tambah Pelanggan Lokal")
                .setView(form)
                .setPositiveButton("Simpan", this)
                .setNegativeButton("Batal", null)
                .show();
    }

    private void showGroup() {
        dialogKind = D_GROUP;
        // Prefilled with the stored group name, or empty when none is stored.
        addName = Ui.textInput(this, getSharedPreferences("jurnal_prefs", MODE_PRIVATE)
                .getString("daily_group_name", ""), "Nama grup WhatsApp", Ui.CYAN);
        new AlertDialog.Builder(this)
                .setTitle("Tujuan Grup")
                .setView(addName)
                .setPositiveButton("Simpan", this)
                .setNegativeButton("Batal", null)
                .show();
    }
}
