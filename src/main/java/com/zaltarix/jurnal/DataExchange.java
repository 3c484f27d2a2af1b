/*
 * Copies customers and transactions between the app database and a user-chosen document reached
 * through a content Uri, either as CSV or as a JSON backup. CSV export writes a header and then
 * one row per record returned by the database's list methods. CSV import parses records with
 * readCsvRecord, skips blank lines and a detected header, and picks a column layout by field count
 * before handing each row to the database merge method. The JSON backup holds a customers array
 * and a transactions array built with PayloadCodec, and mergeJsonIntoDatabase reads them back in
 * that same order. Every stream is opened through the content resolver as UTF-8.
 */
package com.zaltarix.jurnal;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods; the private constructor stops instances from being created.
 */
public final class DataExchange {
    private DataExchange() {
    }

    /**
     * Column order here must match the indexes read by the eight-column branch of
     * importCustomersCsv. Text columns are quoted by csv, while the numbers and the 1/0 deleted
     * flag are written bare.
     */
    public static void exportCustomersCsv(Context context, Uri uri) throws Exception {
        DatabaseHelper db = new DatabaseHelper(context);
        // Try-with-resources closes the writer, which flushes its buffer to the underlying stream;
        // without that the file could end up truncated.
        try (BufferedWriter writer = writer(context, uri)) {
            writer.write("uuid,name,whatsapp_numbers,peti_price,customer_type,status,updated_at,deleted\n");
            for (Customer c : db.getCustomers(true)) {
                writer.write(csv(c.uuid) + "," + csv(c.name) + "," + csv(c.whatsappNumbers) + ","
                        + c.petiPrice + "," + csv(c.type) + "," + csv(c.status) + "," + c.updatedAt + ","
                        + (c.deleted ? 1 : 0) + "\n");
            }
        }
    }

    /**
     * Returns only the number of rows passed to mergeCustomer. A header row, a blank row, a row
     * with too few fields or a row with no name is not counted.
     */
    public static int importCustomersCsv(Context context, Uri uri) throws Exception {
        DatabaseHelper db = new DatabaseHelper(context);
        int count = 0;
        try (BufferedReader reader = reader(context, uri)) {
            boolean first = true;
            List<String> parts;
            while ((parts = readCsvRecord(reader)) != null) {
                // A blank line parses as one empty field. Skipping it before the header check
                // keeps leading blank lines from using up the single header test.
                if (parts.size() == 1 && parts.get(0).trim().isEmpty()) {
                    continue;
                }
                // Only the first non-blank record is tested as a header, so a file with no header
                // has its first row imported as data.
                if (first) {
                    first = false;
                    if (isCustomerHeader(parts)) {
                        continue;
                    }
                }

                Customer c = new Customer();
                // The layout is chosen by field count: eight or more is the current export, seven
                // is the older layout without status, and three to six is name, numbers, price.
                // For example, "Budi,0812,50000" has 3 fields, so petiPrice becomes 50000. Any
                // extra trailing fields are ignored.
                if (parts.size() >= 8) {
                    // An empty uuid keeps whatever value the Customer constructor assigned.
                    c.uuid = parts.get(0).trim().isEmpty() ? c.uuid : parts.get(0).trim();
                    c.name = parts.get(1).trim();
                    c.whatsappNumbers = parts.get(2).trim();
                    c.petiPrice = parseLong(parts.get(3));
                    c.type = parts.get(4).trim().isEmpty() ? "GENERAL" : parts.get(4).trim();
                    c.status = parts.get(5).trim().isEmpty() ? "Pelanggan Tetap" : parts.get(5).trim();
                    c.updatedAt = parseLong(parts.get(6));
                    // Only "1", or "true" in any case, marks the row deleted; any other text means
                    // not deleted.
                    c.deleted = "1".equals(parts.get(7).trim()) || "true".equalsIgnoreCase(parts.get(7).trim());
                } else if (parts.size() >= 7) {
                    // Older export without the status column
                    c.uuid = parts.get(0).trim().isEmpty() ? c.uuid : parts.get(0).trim();
                    c.name = parts.get(1).trim();
                    c.whatsappNumbers = parts.get(2).trim();
                    c.petiPrice = parseLong(parts.get(3));
                    c.type = parts.get(4).trim().isEmpty() ? "GENERAL" : parts.get(4).trim();
                    c.status = "Pelanggan Tetap";
                    c.updatedAt = parseLong(parts.get(5));
                    c.deleted = "1".equals(parts.get(6).trim()) || "true".equalsIgnoreCase(parts.get(6).trim());
                } else if (parts.size() >= 3) {
                    // Simple format: name, whatsapp numbers, peti price
                    c.name = parts.get(0).trim();
                    c.whatsappNumbers = parts.get(1).trim();
                    c.petiPrice = parseLong(parts.get(2));
                    c.type = "GENERAL";
                    c.status = "Pelanggan Tetap";
                } else {
                    continue;
                }
                // A row with an empty name is skipped and not counted.
                if (c.name.isEmpty()) {
                    continue;
                }
                // A missing, zero or unparsable timestamp becomes the current time before the
                // merge.
                if (c.updatedAt <= 0L) {
                    c.updatedAt = System.currentTimeMillis();
                }
                db.mergeCustomer(c);
                count++;
            }
        }
        return count;
    }

    /**
     * The payload_json column holds the PayloadCodec serialization, and the other columns are
     * written from the object's fields. On import those columns override what the payload decodes
     * to.
     */
    public static void exportTransactionsCsv(Context context, Uri uri) throws Exception {
        DatabaseHelper db = new DatabaseHelper(context);
        try (BufferedWriter writer = writer(context, uri)) {
            writer.write("uuid,updated_at,transaction_no,date_text,customer_uuid,customer,customer_phones,mode,payload_json,deleted\n");
            for (TransactionData t : db.getTransactions(true)) {
                writer.write(csv(t.uuid) + "," + t.updatedAt + "," + csv(t.transactionNo) + "," + csv(t.dateText) + ","
                        + csv(t.customerUuid) + "," + csv(t.customer) + "," + csv(t.customerPhones) + ","
                        + csv(t.mode) + "," + csv(PayloadCodec.transactionPayload(t)) + "," + (t.deleted ? 1 : 0) + "\n");
            }
        }
    }

    public static int importTransactionsCsv(Context context, Uri uri) throws Exception {
        DatabaseHelper db = new DatabaseHelper(context);
        int count = 0;
        try (BufferedReader reader = reader(context, uri)) {
            boolean first = true;
            List<String> parts;
            while ((parts = readCsvRecord(reader)) != null) {
                if (parts.size() == 1 && parts.get(0).trim().isEmpty()) {
                    continue;
                }
                if (first) {
                    first = false;
                    // The first record counts as a header if any field contains "transaction_no"
                    // in any case.
                    if (String.join(",", parts).toLowerCase(Locale.ROOT).contains("transaction_no")) {
                        continue;
                    }
                }

                TransactionData t = null;
                // The payload is decoded first and the plain columns are applied after it, so
                // values in the columns take precedence over the same fields in the payload.
                if (parts.size() >= 10) {
                    t = PayloadCodec.transactionFromPayload(parts.get(8));
                    // If the payload does not decode, a fresh object is used and only the column
                    // values are filled in.
                    if (t == null) {
                        t = new TransactionData();
                    }
                    t.uuid = parts.get(0).trim().isEmpty() ? t.uuid : parts.get(0).trim();
                    t.updatedAt = parseLong(parts.get(1));
                    t.transactionNo = parts.get(2).trim();
                    t.dateText = parts.get(3).trim();
                    t.customerUuid = parts.get(4).trim();
                    t.customer = parts.get(5).trim();
                    t.customerPhones = parts.get(6).trim();
                    t.mode = parts.get(7).trim().isEmpty() ? "GENERAL" : parts.get(7).trim();
                    t.deleted = "1".equals(parts.get(9).trim()) || "true".equalsIgnoreCase(parts.get(9).trim());
                } else if (parts.size() >= 9) {
                    // Legacy flat format with a single item
                    t = new TransactionData();
                    t.transactionNo = parts.get(0).trim();
                    t.dateText = parts.get(1).trim();
                    t.customer = parts.get(2).trim();
                    EggItem item = t.sessions.get(0).items.get(0);
                    // The cast to int keeps only the low 32 bits of values outside the int range.
                    item.qty10 = (int) parseLong(parts.get(3));
                    item.qty15 = (int) parseLong(parts.get(4));
                    item.pricePerKg = parseLong(parts.get(5));
                    t.petiAvailable = (int) parseLong(parts.get(6));
                    t.petiPrice = parseLong(parts.get(7));
                    t.createdAt = parseLong(parts.get(8));
                }

                // A row with fewer than nine fields leaves t null and is skipped, as is any row
                // without a transaction number.
                if (t == null || t.transactionNo == null || t.transactionNo.trim().isEmpty()) {
                    continue;
                }
                // updatedAt is fixed before createdAt so that createdAt can copy it. For a legacy
                // row with createdAt 0, updatedAt becomes the current time and createdAt then
                // copies that time.
                if (t.updatedAt <= 0L) {
                    t.updatedAt = t.createdAt > 0L ? t.createdAt : System.currentTimeMillis();
                }
                if (t.createdAt <= 0L) {
                    t.createdAt = t.updatedAt;
                }
                // Runs before the merge, so the database only ever receives objects that have
                // passed ensureValid.
                t.ensureValid();
                db.mergeTransaction(t);
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the backup in memory only; writeJson is what stores it. Customers come before
     * transactions, the same order mergeJsonIntoDatabase uses.
     */
    public static JSONObject fullBackup(DatabaseHelper db) throws Exception {
        JSONObject root = new JSONObject();
        root.put("schema", 3);
        root.put("generatedAt", System.currentTimeMillis());
        JSONArray customers = new JSONArray();
        for (Customer customer : db.getCustomers(true)) {
            customers.put(customerJson(customer));
        }
        JSONArray transactions = new JSONArray();
        for (TransactionData transaction : db.getTransactions(true)) {
            transactions.put(transactionJson(transaction));
        }
        root.put("customers", customers);
        root.put("transactions", transactions);
        return root;
    }

    public static void writeJson(Context context, Uri uri, JSONObject root) throws Exception {
        // Mode "wt" truncates the target, so a shorter backup leaves no trailing bytes from an
        // older file.
        OutputStream os = context.getContentResolver().openOutputStream(uri, "wt");
        if (os == null) {
            throw new IllegalStateException("Tidak dapat membuka file untuk ditulis.");
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
            // Pretty-prints the JSON with a two-space indent.
            writer.write(root.toString(2));
        }
    }

    /**
     * A null stream or an empty file returns an empty object, which mergeJsonIntoDatabase treats
     * as having nothing to merge.
     */
    public static JSONObject readJson(Context context, Uri uri) throws Exception {
        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null) {
            return new JSONObject();
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            // Line breaks are dropped when lines are joined. org.json escapes newlines inside
            // strings, so in its output only whitespace between tokens is lost.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        if (sb.length() == 0) {
            return new JSONObject();
        }
        return new JSONObject(sb.toString());
    }

    /**
     * Customers are merged before transactions. Missing arrays are ignored, and array entries that
     * are not objects are skipped.
     */
    public static void mergeJsonIntoDatabase(DatabaseHelper db, JSONObject root) throws Exception {
        JSONArray customers = root.optJSONArray("customers");
        if (customers != null) {
            for (int i = 0; i < customers.length(); i++) {
                JSONObject obj = customers.optJSONObject(i);
                if (obj != null) {
                    db.mergeCustomer(customerFromJson(obj));
                }
            }
        }
        JSONArray transactions = root.optJSONArray("transactions");
        if (transactions != null) {
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject obj = transactions.optJSONObject(i);
                if (obj != null) {
                    db.mergeTransaction(transactionFromJson(obj));
                }
            }
        }
    }

    /**
     * Delegates to PayloadCodec; fullBackup and mergeJsonIntoDatabase reach the codec through this
     * and the three methods that follow.
     */
    public static JSONObject customerJson(Customer customer) {
        return PayloadCodec.customerToJson(customer);
    }

    public static Customer customerFromJson(JSONObject obj) {
        return PayloadCodec.customerFromJson(obj);
    }

    public static JSONObject transactionJson(TransactionData transaction) {
        return PayloadCodec.transactionToJson(transaction);
    }

    public static TransactionData transactionFromJson(JSONObject obj) {
        return PayloadCodec.transactionFromJson(obj);
    }

    /**
     * Throws when the resolver returns no stream. Mode "wt" truncates any earlier content.
     */
    private static BufferedWriter writer(Context context, Uri uri) throws Exception {
        OutputStream os = context.getContentResolver().openOutputStream(uri, "wt");
        if (os == null) {
            throw new IllegalStateException("Tidak dapat membuka file.");
        }
        return new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

    /**
     * Throws on a null stream, unlike readJson, which returns an empty object.
     */
    private static BufferedReader reader(Context context, Uri uri) throws Exception {
        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IllegalStateException("Tidak dapat membaca file.");
        }
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /**
     * Always quotes the value and doubles any embedded quotes, and null becomes an empty quoted
     * field. For example, He said "hi" becomes "He said ""hi""".
     */
    private static String csv(String raw) {
        String value = raw == null ? "" : raw;
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    // Reads one CSV record (quoted fields may span lines); returns null at end of input.
    static List<String> readCsvRecord(BufferedReader reader) throws Exception {
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        boolean readAnyChar = false;
        int code;
        // Reads one character at a time, using inQuotes to decide whether commas and line breaks
        // separate fields or belong to the field text.
        while ((code = reader.read()) != -1) {
            readAnyChar = true;
            char c = (char) code;
            if (c == '"') {
                if (inQuotes) {
                    // mark(1) and reset allow a one-character peek. Inside quotes, a doubled quote
                    // adds one literal quote; any other character ends the quoted section and is
                    // pushed back to be read again.
                    reader.mark(1);
                    int next = reader.read();
                    if (next == '"') {
                        field.append('"');
                    } else {
                        if (next != -1) {
                            reader.reset();
                        }
                        inQuotes = false;
                    }
                } else if (field.length() == 0) {
                    inQuotes = true;
                } else {
                    field.append(c);
                }
            } else if (c == ',' && !inQuotes) {
                fields.add(field.toString());
                field.setLength(0);
            } else if ((c == '\n' || c == '\r') && !inQuotes) {
                if (c == '\r') {
                    reader.mark(1);
                    int next = reader.read();
                    if (next != '\n' && next != -1) {
                        reader.reset();
                    }
                }
                fields.add(field.toString());
                return fields;
            } else {
                field.append(c);
            }
        }
        // Returns null only when nothing at all was read, so a last line with no trailing newline
        // still yields its fields.
        if (!readAnyChar && fields.isEmpty() && field.length() == 0) {
            return null;
        }
        // An unclosed quote at end of input throws and ends the import, but rows merged before
        // that point stay merged.
        if (inQuotes) {
            throw new IllegalArgumentException("CSV tidak valid: tanda kutip tidak ditutup.");
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * Returns true when the first field is "uuid", or when the first field is "name" or "nama" and
     * the row also mentions whatsapp plus peti, price or harga. For example, "Nama,WhatsApp,Harga"
     * is treated as a header.
     */
    static boolean isCustomerHeader(List<String> parts) {
        if (parts == null || parts.isEmpty()) {
            return false;
        }
        String first = parts.get(0).trim().toLowerCase(Locale.ROOT);
        if ("uuid".equals(first)) {
            return true;
        }
        String joined = String.join(",", parts).toLowerCase(Locale.ROOT);
        return ("name".equals(first) || "nama".equals(first))
                && joined.contains("whatsapp")
                && (joined.contains("peti") || joined.contains("price") || joined.contains("harga"));
    }

    /**
     * The value is trimmed first. Null, empty, decimal text such as "1.5" or a number beyond the
     * long range all give 0.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value == null ? "0" : value.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
