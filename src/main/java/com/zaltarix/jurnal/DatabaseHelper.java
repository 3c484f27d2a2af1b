/*
 * Keeps customers and sales transactions in a local SQLite database: it builds and migrates the
 * schema, seeds a fixed customer list, and offers saving, merging, listing and soft deletion of
 * rows. Both tables are keyed by a uuid column. Saves look up the uuid and either update that row
 * or insert a new one. Merges apply an incoming record only when its updated_at is not older than
 * the stored one. Transactions are stored both as a JSON payload and as flat columns; reading
 * decodes the payload and then overlays the column values. clearAndImport swaps in a whole data
 * set inside one database transaction.
 */
package com.zaltarix.jurnal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "jurnal_penjualan.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs; new installs
     * go through onCreate only.
     */
    private static final int DB_VERSION = 8;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Customers come first because the seed step at the end writes into the customers table.
        createCustomers(db);
        createTransactions(db);
        seedProvidedCustomers(db);
    }

    private void createCustomers(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this on a database where the table may already exist.
        // uuid is the upsert and merge key. deleted is a 0/1 soft-delete flag, and updated_at is
        // the timestamp that merges compare.
        db.execSQL("CREATE TABLE IF NOT EXISTS customers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uuid TEXT NOT NULL UNIQUE," +
                "name TEXT NOT NULL," +
                "whatsapp_numbers TEXT NOT NULL DEFAULT ''," +
                "peti_price INTEGER NOT NULL DEFAULT 0," +
                "customer_type TEXT NOT NULL DEFAULT 'GENERAL'," +
                "status TEXT NOT NULL DEFAULT 'Pelanggan Tetap'," +
                "updated_at INTEGER NOT NULL," +
                "deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_customers_name ON customers(name)");
    }

    private void createTransactions(SQLiteDatabase db) {
        // customer_id and customer_uuid link a sale to its customer row. payload_json holds the
        // full transaction, and qty10, qty15 and egg_price hold a flat copy of one item.
        db.execSQL("CREATE TABLE IF NOT EXISTS transactions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uuid TEXT NOT NULL UNIQUE," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL," +
                "transaction_no TEXT NOT NULL," +
                "date_text TEXT NOT NULL," +
                "customer_id INTEGER NOT NULL DEFAULT 0," +
                "customer_uuid TEXT NOT NULL DEFAULT ''," +
                "customer TEXT NOT NULL," +
                "customer_phones TEXT NOT NULL DEFAULT ''," +
                "mode TEXT NOT NULL DEFAULT 'GENERAL'," +
                "payload_json TEXT NOT NULL DEFAULT ''," +
                "qty10 INTEGER NOT NULL DEFAULT 0," +
                "qty15 INTEGER NOT NULL DEFAULT 0," +
                "egg_price INTEGER NOT NULL DEFAULT 0," +
                "peti_available INTEGER NOT NULL DEFAULT 0," +
                "peti_price INTEGER NOT NULL DEFAULT 0," +
                "cashback INTEGER NOT NULL DEFAULT 0," +
                "shipping_cost INTEGER NOT NULL DEFAULT 0," +
                "daily_message TEXT NOT NULL DEFAULT ''," +
                "deleted INTEGER NOT NULL DEFAULT 0)");
        // Matches the created_at DESC order that getTransactions uses for its listing.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_transactions_created ON transactions(created_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_transactions_customer ON transactions(customer_uuid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are created before any ALTER so a table missing from an older schema exists
        // first. For a freshly created table, the ALTERs below hit existing columns and are
        // swallowed. customer_uuid alone is added first: createTransactions indexes it.
        createCustomers(db);
        addColumn(db, "transactions", "customer_uuid", "TEXT NOT NULL DEFAULT ''");
        createTransactions(db);
        addColumn(db, "customers", "customer_type", "TEXT NOT NULL DEFAULT 'GENERAL'");
        addColumn(db, "customers", "status", "TEXT NOT NULL DEFAULT 'Pelanggan Tetap'");
        addColumn(db, "transactions", "uuid", "TEXT NOT NULL DEFAULT ''");
        addColumn(db, "transactions", "updated_at", "INTEGER NOT NULL DEFAULT 0");
        addColumn(db, "transactions", "customer_id", "INTEGER NOT NULL DEFAULT 0");
        addColumn(db, "transactions", "customer_phones", "TEXT NOT NULL DEFAULT ''");
        addColumn(db, "transactions", "mode", "TEXT NOT NULL DEFAULT 'GENERAL'");
        addColumn(db, "transactions", "payload_json", "TEXT NOT NULL DEFAULT ''");
        addColumn(db, "transactions", "cashback", "INTEGER NOT NULL DEFAULT 0");
        addColumn(db, "transactions", "shipping_cost", "INTEGER NOT NULL DEFAULT 0");
        addColumn(db, "transactions", "daily_message", "TEXT NOT NULL DEFAULT ''");
        addColumn(db, "transactions", "deleted", "INTEGER NOT NULL DEFAULT 0");
        // Columns added by ALTER start as '', so each such row gets a distinct key from its own
        // id: row 12 becomes "legacy-12". Without this, every old row would share the same empty
        // uuid, and uuid lookups could not tell them apart.
        try { db.execSQL("UPDATE transactions SET uuid='legacy-' || id WHERE uuid='' OR uuid IS NULL"); } catch (Exception ignored) { }
        // ALTER gives old rows updated_at 0. Copying created_at there gives merges a real
        // timestamp to compare; a created_at of 1700 yields updated_at 1700.
        try { db.execSQL("UPDATE transactions SET updated_at=created_at WHERE updated_at=0"); } catch (Exception ignored) { }
        // Runs on every upgrade as well as on create. The by-name check inside skips customers
        // that are already present.
        seedProvidedCustomers(db);
    }

    private void seedProvidedCustomers(SQLiteDatabase db) {
        // Each row holds name, customer type, WhatsApp contacts as newline-separated
        // "label|number" lines, and peti price as a decimal string.
        String[][] seeds = new String[][]{
                {"Warung Melati", "GENERAL", "Andi|081200000001\nBima|081200000002\nKontak Tambahan|081200000003", "7500"},
                {"Warung Anggrek", "GENERAL", "Candra|081200000004", "8000"},
                {"Warung Kenanga", "GENERAL", "Dimas Putra|081200000005\nNomor Toko|081200000006", "7500"},
                {"Warung Cempaka", "GENERAL", "Eko Santoso|081200000007\nFajar|081200000008", "8000"},
                {"Warung Dahlia", "GENERAL", "Nomor Toko|081200000009", "8000"},
                {"Warung Flamboyan", "GENERAL", "Gita Lestari|081200000010\nHadi|081200000011", "8000"},
                {"Warung Kamboja", "GENERAL", "Hadi Wibowo|081200000012", "8000"},
                {"Warung Teratai", "GENERAL", "Indra|081200000013\nJihan|081200000014", "7000"},
                {"Warung Seroja", "GENERAL", "Kartika|081200000015", "8000"},
                {"Warung Tulip", "GENERAL", "Lukman|081200000016", "8000"},
                {"Warung Lili", "GENERAL", "Mahmud|081200000017", "8000"},
                {"Warung Sakura", "GENERAL", "Nanda|081200000018", "8000"},
                {"Warung Kemuning", "GENERAL", "Oki Pratama|081200000019", "8000"},
                {"Warung Bougenvil", "GENERAL", "Prasetyo|081200000020", "8000"},
                {"Warung Asoka", "GENERAL", "Ratna Sari|081200000021", "8000"},
                {"Dapur Gizi Utara", "SPPG", "Kontak Utama|081200000003", "8000"},
                {"Dapur Gizi Selatan", "SPPG", "Kontak Utama|081200000003", "8000"},
                {"Dapur Gizi Timur", "SPPG", "Kontak Utama|081200000003", "8000"},
                {"Dapur Gizi Barat", "SPPG", "Kontak Utama|081200000003", "8000"},
                {"Dapur Gizi Tengah", "SPPG", "Kontak Utama|081200000003", "8000"},
                {"Yayasan Contoh Sejahtera", "SPPG", "Kontak Utama|081200000003\nSurya|081200000022", "8000"}
        };
        // One timestamp is shared by every seeded row inserted in this pass.
        long now = System.currentTimeMillis();
        for (String[] s : seeds) {
            // Skip customers that already exist by name; a failed lookup still attempts the insert.
            try (Cursor c = db.query("customers", new String[]{"id"}, "name=?", new String[]{s[0]}, null, null, null)) {
                // The lookup has no deleted filter, so a seeded customer that was soft-deleted is
                // not inserted again.
                if (c.moveToFirst()) continue;
            } catch (Exception ignored) { }
            ContentValues cv = new ContentValues();
            // Each insert draws a new random UUID, so the same seeded name gets a different uuid
            // in each database it is created in.
            cv.put("uuid", UUID.randomUUID().toString());
            cv.put("name", s[0]);
            cv.put("whatsapp_numbers", s[2]);
            // Long.parseLong would throw on a non-numeric price. That exception is outside any try
            // block and would abort the seeding.
            cv.put("peti_price", Long.parseLong(s[3]));
            cv.put("customer_type", s[1]);
            cv.put("status", "Pelanggan Tetap");
            cv.put("updated_at", now);
            cv.put("deleted", 0);
            try { db.insert("customers", null, cv); } catch (Exception ignored) { }
        }
    }

    private void addColumn(SQLiteDatabase db, String table, String column, String definition) {
        // Any failure is ignored, most commonly a column that already exists. This lets onUpgrade
        // list every column without knowing the old schema version.
        try { db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition); } catch (Exception ignored) { }
    }

    public Customer firstCustomer() {
        List<Customer> customers = getCustomers(false);
        // The first non-deleted customer in name order, or null when there are none.
        return customers.isEmpty() ? null : customers.get(0);
    }

    public long upsertCustomer(Customer customer) {
        // Blank names are rejected before any write. The rest of the method normalizes the passed
        // object in place, so the caller sees the trimmed name, a generated uuid and fallback type
        // and status.
        if (customer.name == null || customer.name.trim().isEmpty()) throw new IllegalArgumentException("Nama pelanggan tidak boleh kosong.");
        customer.name = customer.name.trim();
        if (customer.uuid == null || customer.uuid.trim().isEmpty()) customer.uuid = UUID.randomUUID().toString();
        // Types other than GENERAL, SPPG and EGGTRAY are replaced with GENERAL; a null type also
        // becomes GENERAL.
        if (!"GENERAL".equals(customer.type) && !"SPPG".equals(customer.type) && !"EGGTRAY".equals(customer.type)) customer.type = "GENERAL";
        if (!"Pelanggan Tetap".equals(customer.status) && !"Pelanggan Baru".equals(customer.status) && !"Nonaktif".equals(customer.status)) customer.status = "Pelanggan Tetap";
        // updatedAt is stamped only when unset. mergeCustomer relies on this to keep the remote
        // timestamp, whereas deleteCustomer sets it explicitly first.
        if (customer.updatedAt <= 0) customer.updatedAt = System.currentTimeMillis();
        ContentValues cv = customerValues(customer);
        SQLiteDatabase db = getWritableDatabase();
        long id;
        // The row is chosen by uuid, not by customer.id, because customerValues never writes id.
        // An update keeps the existing row id, while an insert returns the new row id, or -1 if
        // SQLite rejects it.
        try (Cursor cursor = db.query("customers", new String[]{"id"}, "uuid=?", new String[]{customer.uuid}, null, null, null)) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                db.update("customers", cv, "uuid=?", new String[]{customer.uuid});
            } else {
                id = db.insert("customers", null, cv);
            }
        }
        customer.id = id;
        return id;
    }

    public void mergeCustomer(Customer remote) {
        Customer local = getCustomerByUuid(remote.uuid, true);
        // Last writer wins. The lookup includes deleted rows, so a newer local deletion is not
        // undone by an older remote copy. Local 2000 against remote 1500 keeps the local row;
        // remote 2000 or later overwrites it. A remote with no uuid finds nothing here, so
        // upsertCustomer gives it a new uuid and inserts it.
        if (local != null && remote.updatedAt < local.updatedAt) return;
        upsertCustomer(remote);
    }

    public Customer getCustomer(long id) {
        // Unlike the uuid lookup, this has no deleted filter, so soft-deleted customers are
        // returned too.
        try (Cursor c = getReadableDatabase().query("customers", null, "id=?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? readCustomer(c) : null;
        }
    }

    public Customer getCustomerByUuid(String uuid, boolean includeDeleted) {
        if (uuid == null || uuid.isEmpty()) return null;
        String selection = includeDeleted ? "uuid=?" : "uuid=? AND deleted=0";
        try (Cursor c = getReadableDatabase().query("customers", null, selection, new String[]{uuid}, null, null, null)) {
            return c.moveToFirst() ? readCustomer(c) : null;
        }
    }

    public List<Customer> getCustomers(boolean includeDeleted) {
        List<Customer> list = new ArrayList<>();
        String selection = includeDeleted ? null : "deleted=0";
        // When deleted rows are included, "deleted ASC" lists active customers (0) before deleted
        // ones (1). Names then sort without regard to case.
        try (Cursor c = getReadableDatabase().query("customers", null, selection, null, null, null, "deleted ASC, name COLLATE NOCASE ASC")) {
            while (c.moveToNext()) list.add(readCustomer(c));
        }
        return list;
    }

    public void deleteCustomer(Customer customer) {
        // Soft delete: the row stays and is flagged. The fresh timestamp makes this version win
        // later merges against older copies.
        customer.deleted = true;
        customer.updatedAt = System.currentTimeMillis();
        upsertCustomer(customer);
    }

    /**
     * Always re-stamps updatedAt to now, so any local save counts as the newest edit.
     */
    public long insertTransaction(TransactionData tx) { return upsertTransaction(tx, true); }

    private long upsertTransaction(TransactionData tx, boolean touchUpdatedAt) {
        // ensureValid runs before the uuid and timestamps are filled in. transactionValues calls
        // it again when building the row.
        tx.ensureValid();
        if (tx.uuid == null || tx.uuid.trim().isEmpty()) tx.uuid = UUID.randomUUID().toString();
        if (tx.createdAt <= 0) tx.createdAt = System.currentTimeMillis();
        // When touchUpdatedAt is false, as in a merge, an existing positive timestamp is kept so
        // the stored row carries the remote's time.
        if (touchUpdatedAt || tx.updatedAt <= 0) tx.updatedAt = System.currentTimeMillis();
        ContentValues cv = transactionValues(tx);
        SQLiteDatabase db = getWritableDatabase();
        long id;
        // As with customers, the uuid decides between update and insert, and tx.id receives the
        // row id, or -1 from a rejected insert.
        try (Cursor cursor = db.query("transactions", new String[]{"id"}, "uuid=?", new String[]{tx.uuid}, null, null, null)) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                db.update("transactions", cv, "uuid=?", new String[]{tx.uuid});
            } else {
                id = db.insert("transactions", null, cv);
            }
        }
        tx.id = id;
        return id;
    }

    public void mergeTransaction(TransactionData remote) {
        TransactionData local = getTransactionByUuid(remote.uuid, true);
        // Same rule as mergeCustomer: a strictly older remote is dropped, and an equal timestamp
        // is applied. Passing false keeps remote.updatedAt instead of stamping now.
        if (local != null && remote.updatedAt < local.updatedAt) return;
        upsertTransaction(remote, false);
    }

    public TransactionData getTransactionByUuid(String uuid, boolean includeDeleted) {
        if (uuid == null || uuid.isEmpty()) return null;
        String selection = includeDeleted ? "uuid=?" : "uuid=? AND deleted=0";
        try (Cursor c = getReadableDatabase().query("transactions", null, selection, new String[]{uuid}, null, null, null)) {
            return c.moveToFirst() ? readTransaction(c) : null;
        }
    }

    public List<TransactionData> getTransactions(boolean includeDeleted) {
        List<TransactionData> list = new ArrayList<>();
        String selection = includeDeleted ? null : "deleted=0";
        try (Cursor c = getReadableDatabase().query("transactions", null, selection, null, null, null, "created_at DESC")) {
            while (c.moveToNext()) list.add(readTransaction(c));
        }
        return list;
    }

    public void deleteTransaction(TransactionData tx) {
        tx.deleted = true;
        tx.updatedAt = System.currentTimeMillis();
        // Goes through insertTransaction, which stamps updatedAt with the current time again; the
        // flagged row is then stored like any other save.
        insertTransaction(tx);
    }

    public void clearAndImport(List<Customer> customers, List<TransactionData> transactions) {
        SQLiteDatabase db = getWritableDatabase();
        // Both deletes and all inserts run in one database transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old data stays.
        db.beginTransaction();
        try {
            db.delete("customers", null, null);
            db.delete("transactions", null, null);
            // Rows are written as given, without the defaults that upsertCustomer and
            // upsertTransaction fill in. Row ids are assigned anew because the value builders omit
            // id. A row that SQLite rejects makes insert return -1 and is left out while the rest
            // still commit.
            for (Customer customer : customers) db.insert("customers", null, customerValues(customer));
            for (TransactionData tx : transactions) db.insert("transactions", null, transactionValues(tx));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ContentValues customerValues(Customer customer) {
        ContentValues cv = new ContentValues();
        cv.put("uuid", customer.uuid);
        cv.put("name", customer.name == null ? "" : customer.name.trim());
        cv.put("whatsapp_numbers", customer.whatsappNumbers == null ? "" : customer.whatsappNumbers.trim());
        // Negative prices are stored as 0: -500 becomes 0, and 7500 stays 7500.
        cv.put("peti_price", Math.max(0L, customer.petiPrice));
        cv.put("customer_type", customer.type == null ? "GENERAL" : customer.type);
        cv.put("status", customer.status == null ? "Pelanggan Tetap" : customer.status);
        cv.put("updated_at", customer.updatedAt);
        cv.put("deleted", customer.deleted ? 1 : 0);
        return cv;
    }

    private ContentValues transactionValues(TransactionData tx) {
        tx.ensureValid();
        ContentValues cv = new ContentValues();
        cv.put("uuid", tx.uuid);
        cv.put("created_at", tx.createdAt);
        cv.put("updated_at", tx.updatedAt);
        cv.put("transaction_no", tx.transactionNo == null ? "" : tx.transactionNo);
        cv.put("date_text", tx.dateText == null ? "" : tx.dateText);
        cv.put("customer_id", tx.customerId);
        cv.put("customer_uuid", tx.customerUuid);
        cv.put("customer", tx.customer);
        cv.put("customer_phones", tx.customerPhones);
        cv.put("mode", tx.mode);
        // The payload carries the full transaction, and readTransaction decodes it first. The flat
        // columns below are written alongside it.
        cv.put("payload_json", PayloadCodec.transactionPayload(tx));
        // The legacy flat columns mirror the first item of the first session.
        EggItem first = !tx.sessions.isEmpty() && !tx.sessions.get(0).items.isEmpty() ? tx.sessions.get(0).items.get(0) : new EggItem();
        cv.put("qty10", first.qty10);
        cv.put("qty15", first.qty15);
        cv.put("egg_price", first.pricePerKg);
        cv.put("peti_available", tx.petiAvailable);
        cv.put("peti_price", tx.petiPrice);
        cv.put("cashback", tx.cashback);
        cv.put("shipping_cost", tx.shippingCost);
        cv.put("daily_message", tx.dailyMessage);
        cv.put("deleted", tx.deleted ? 1 : 0);
        return cv;
    }

    private Customer readCustomer(Cursor c) {
        Customer customer = new Customer();
        customer.id = getLong(c, "id", 0);
        // A missing or NULL column falls back to the value the new Customer already holds.
        customer.uuid = getString(c, "uuid", customer.uuid);
        customer.name = getString(c, "name", "");
        customer.whatsappNumbers = getString(c, "whatsapp_numbers", "");
        customer.petiPrice = getLong(c, "peti_price", 0);
        customer.type = getString(c, "customer_type", "GENERAL");
        customer.status = getString(c, "status", "Pelanggan Tetap");
        // A missing or NULL updated_at is read as the current time, which makes such a row look
        // newest in a merge.
        customer.updatedAt = getLong(c, "updated_at", System.currentTimeMillis());
        customer.deleted = getInt(c, "deleted", 0) != 0;
        return customer;
    }

    private TransactionData readTransaction(Cursor c) {
        // Decoding an empty or unusable payload yields null here, which selects the legacy rebuild
        // below.
        TransactionData tx = PayloadCodec.transactionFromPayload(getString(c, "payload_json", ""));
        // Rows without a usable payload are rebuilt from the legacy flat columns.
        if (tx == null) {
            tx = new TransactionData();
            // Clearing first leaves exactly one session holding exactly one item built from the
            // flat columns, whatever defaults the constructors add.
            tx.sessions.clear();
            EggSession s = new EggSession();
            s.items.clear();
            EggItem item = new EggItem();
            item.qty10 = getInt(c, "qty10", 0);
            item.qty15 = getInt(c, "qty15", 0);
            item.pricePerKg = getLong(c, "egg_price", 0);
            s.items.add(item);
            tx.sessions.add(s);
        }
        // The column values override the matching payload fields, so the row's columns win
        // wherever both exist. Passing the payload value as the default keeps it when a column is
        // missing or NULL.
        tx.id = getLong(c, "id", tx.id);
        tx.uuid = getString(c, "uuid", tx.uuid);
        tx.createdAt = getLong(c, "created_at", tx.createdAt);
        tx.updatedAt = getLong(c, "updated_at", tx.updatedAt);
        tx.transactionNo = getString(c, "transaction_no", tx.transactionNo);
        tx.dateText = getString(c, "date_text", tx.dateText);
        tx.customerId = getLong(c, "customer_id", tx.customerId);
        tx.customerUuid = getString(c, "customer_uuid", tx.customerUuid);
        tx.customer = getString(c, "customer", tx.customer);
        tx.customerPhones = getString(c, "customer_phones", tx.customerPhones);
        tx.mode = getString(c, "mode", tx.mode);
        tx.petiAvailable = getInt(c, "peti_available", tx.petiAvailable);
        tx.petiPrice = getLong(c, "peti_price", tx.petiPrice);
        tx.cashback = getLong(c, "cashback", tx.cashback);
        tx.shippingCost = getLong(c, "shipping_cost", tx.shippingCost);
        tx.dailyMessage = getString(c, "daily_message", tx.dailyMessage);
        tx.deleted = getInt(c, "deleted", tx.deleted ? 1 : 0) != 0;
        // Runs after the overlay so the object is checked with its final field values.
        tx.ensureValid();
        return tx;
    }

    private static int index(Cursor c, String name) {
        // getColumnIndex returns -1 for an absent column; an exception is mapped to -1 as well, so
        // callers handle both the same way.
        try { return c.getColumnIndex(name); } catch (Exception e) { return -1; }
    }

    private static String getString(Cursor c, String name, String def) {
        int i = index(c, name);
        // Returns def when the column is absent or its value is NULL, so schemas missing newer
        // columns still read.
        return i >= 0 && !c.isNull(i) ? c.getString(i) : def;
    }

    private static int getInt(Cursor c, String name, int def) {
        int i = index(c, name);
        // Same fallback rule as getString, reading the value as an int.
        return i >= 0 && !c.isNull(i) ? c.getInt(i) : def;
    }

    private static long getLong(Cursor c, String name, long def) {
        int i = index(c, name);
        // Same fallback rule as getString, reading the value as a long.
        return i >= 0 && !c.isNull(i) ? c.getLong(i) : def;
    }
}
