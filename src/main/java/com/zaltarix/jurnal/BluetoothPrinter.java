/*
 * Sends a transaction receipt to a paired Bluetooth thermal printer. selectAndPrint checks the
 * runtime permission, the adapter and the bonded devices. It then either picks a printer itself
 * (the last-used address, the only bonded device, or the only printer-like name) or shows a
 * chooser, stores the chosen address in the "thermal_printer" preferences and hands the device to
 * EscPosReceiptPrinter.print. printReceipt is a complete print path of its own: it connects
 * through a chain of RFCOMM fallbacks, each bounded by a timeout thread, renders the receipt to a
 * bitmap and streams it as ESC/POS raster bands. Helpers turn SecurityException and null results
 * into fallback text or null.
 */
package com.zaltarix.jurnal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.ParcelUuid;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BluetoothPrinter {
    /**
     * Request code passed to requestPermissions, so a permission-result handler can tell that this
     * request came back.
     */
    public static final int REQUEST_BLUETOOTH_CONNECT = 7021;
    /**
     * Service UUID tried first, secure and then insecure, and left out of the advertised-UUID loop
     * so it is not attempted twice.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Bound on each single connect attempt; across the fallback chain these waits add up.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 10L;
    /**
     * Rows per GS v 0 command; a 250-row image goes out as bands of 96, 96 and 58 rows.
     */
    private static final int RASTER_BAND_HEIGHT = 96;

    private BluetoothPrinter() {
    }

    /**
     * Below Android 12 BLUETOOTH_CONNECT is not a runtime permission, so the check passes
     * unconditionally; from 12 on only BLUETOOTH_CONNECT is checked, though requestPermission also
     * asks for BLUETOOTH_SCAN.
     */
    public static boolean hasPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing below Android 12; the result arrives asynchronously, so printing only happens
     * if selectAndPrint is called again after the grant.
     */
    public static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, REQUEST_BLUETOOTH_CONNECT);
        }
    }

    /**
     * Each failed precondition ends with a Toast or a permission request and nothing printed,
     * checked in this order: permission, adapter present, adapter enabled, bonded devices readable
     * and non-empty.
     */
    public static void selectAndPrint(final Activity activity, final TransactionData data) {
        if (!hasPermission(activity)) {
            requestPermission(activity);
            return;
        }
        BluetoothAdapter adapter = bluetoothAdapter(activity);
        if (adapter == null) {
            Toast.makeText(activity, "HP ini tidak memiliki Bluetooth.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!adapter.isEnabled()) {
            Toast.makeText(activity, "Aktifkan Bluetooth terlebih dahulu.", Toast.LENGTH_LONG).show();
            return;
        }
        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            requestPermission(activity);
            return;
        }
        if (bonded == null || bonded.isEmpty()) {
            Toast.makeText(activity, "Belum ada printer Bluetooth yang dipasangkan. Pasangkan printer dari Setelan Bluetooth HP ini terlebih dahulu.", Toast.LENGTH_LONG).show();
            return;
        }
        // Copying the set into a list fixes one order, so the dialog index which maps to the same
        // device that produced labels[which].
        final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(bonded);
        String[] labels = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            BluetoothDevice device = devices.get(i);
            labels[i] = safeName(device) + "\n" + safeAddress(device);
        }

        // Printer yang bisa dipilih otomatis langsung dicetak, tanpa menu.
        BluetoothDevice auto = autoPickPrinter(activity, devices);
        // When autoPickPrinter finds a match the chooser is skipped; labels only feed the dialog
        // below.
        if (auto != null) {
            connectAndPrint(activity, auto, data);
            return;
        }

        new AlertDialog.Builder(activity)
            .setTitle("Pilih printer thermal")
            .setItems(labels, (dialog, which) -> connectAndPrint(activity, devices.get(which), data))
            .setNegativeButton("Batal", null)
            .show();
    }

    /**
     * The address is saved before the print call, so the next selectAndPrint auto-picks this
     * device whatever the print outcome.
     */
    private static void connectAndPrint(Activity activity, BluetoothDevice device, TransactionData data) {
        Toast.makeText(activity, "Menghubungkan ke " + safeName(device), Toast.LENGTH_SHORT).show();
        rememberPrinter(activity, device);
        EscPosReceiptPrinter.print(activity, device, data);
    }

    /**
     * Blocks through the connect attempts, rendering and band pauses; Toasts go through
     * runOnUiThread so this can run on a worker thread. The finally block recycles the rendered
     * bitmap and closes the socket on success and failure alike.
     */
    private static void printReceipt(final Activity activity, final BluetoothDevice device, final TransactionData data) {
        BluetoothSocket socket = null;
        Bitmap bitmap = null;
        try {
            BluetoothAdapter adapter = bluetoothAdapter(activity);
            if (adapter != null) {
                // A running discovery scan slows RFCOMM connects, so it is cancelled first; a
                // SecurityException here is ignored and printing still proceeds.
                try { adapter.cancelDiscovery(); } catch (SecurityException ignored) { }
            }
            socket = connectWithFallbacks(device);
            OutputStream out = socket.getOutputStream();
            bitmap = ReceiptRenderer.render(activity, data);
            writeReceipt(out, bitmap);
            activity.runOnUiThread(() -> Toast.makeText(activity, "Nota berhasil dikirim ke " + safeName(device) + ".", Toast.LENGTH_LONG).show());
        } catch (final Exception e) {
            final String message = readableError(e);
            activity.runOnUiThread(() -> Toast.makeText(activity, "Gagal PRINT: " + message + "\n\nPastikan printer menyala, sudah dipasangkan, dan tidak sedang terhubung ke HP/aplikasi lain.", Toast.LENGTH_LONG).show());
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            closeQuietly(socket);
        }
    }

    /**
     * Null when there is no BluetoothManager or no adapter; selectAndPrint reports that as a phone
     * without Bluetooth.
     */
    private static BluetoothAdapter bluetoothAdapter(Activity activity) {
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Returns the first socket that connects, in fixed order: SPP_UUID secure then insecure, each
     * advertised UUID secure then insecure, then channel 1 via reflection. Each attempt may wait
     * up to CONNECT_TIMEOUT_SECONDS, so a device advertising two extra UUIDs can take 2 + 4 + 1 =
     * 7 attempts, about 70 s, before the IOException.
     */
    private static BluetoothSocket connectWithFallbacks(BluetoothDevice device) throws Exception {
        List<String> messages = new ArrayList<String>();

        BluetoothSocket socket = tryConnect(device, SPP_UUID, false, messages, "");
        if (socket != null) return socket;

        socket = tryConnect(device, SPP_UUID, true, messages, "SPP insecure");
        if (socket != null) return socket;

        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                // LinkedHashSet drops repeated UUIDs while keeping the advertised order.
                Set<UUID> unique = new LinkedHashSet<UUID>();
                for (ParcelUuid parcelUuid : uuids) {
                    if (parcelUuid != null && parcelUuid.getUuid() != null && !SPP_UUID.equals(parcelUuid.getUuid())) {
                        unique.add(parcelUuid.getUuid());
                    }
                }
                for (UUID uuid : unique) {
                    socket = tryConnect(device, uuid, false, messages, "UUID " + uuid);
                    if (socket != null) return socket;
                    socket = tryConnect(device, uuid, true, messages, "UUID insecure " + uuid);
                    if (socket != null) return socket;
                }
            }
        } catch (Exception e) {
            // tryConnect swallows its own errors, so this records failures such as a
            // SecurityException from reading the UUID list, then moves on to the last fallback.
            messages.add("UUID: " + shortMessage(e));
        }

        try {
            // Cadangan terakhir: RFCOMM channel 1 lewat metode tersembunyi createRfcommSocket.
            Method method = device.getClass().getMethod("createRfcommSocket", int.class);
            // If the method is absent or the call fails, the exception lands in the catch below
            // and the chain ends with the IOException.
            socket = (BluetoothSocket) method.invoke(device, 1);
            if (socket != null) {
                connectWithTimeout(socket);
                return socket;
            }
        } catch (Exception e) {
            messages.add("RFCOMM channel 1: " + shortMessage(e));
            // connectWithTimeout already closes the socket on timeout; closing again is harmless
            // since closeQuietly ignores errors.
            if (socket != null) closeQuietly(socket);
        }

        // Only the most recent failure reaches the message; earlier entries in messages are
        // dropped.
        String detail = messages.isEmpty() ? "tidak dapat membuka koneksi RFCOMM" : messages.get(messages.size() - 1);
        throw new IOException("Tidak dapat terhubung ke printer (" + detail + ")");
    }

    /**
     * Returns null instead of throwing so the caller can try the next fallback; on failure the
     * socket is closed and the error text is appended to messages under label.
     */
    private static BluetoothSocket tryConnect(BluetoothDevice device, UUID uuid, boolean insecure, List<String> messages, String label) {
        BluetoothSocket socket = null;
        try {
            socket = insecure
                ? device.createInsecureRfcommSocketToServiceRecord(uuid)
                : device.createRfcommSocketToServiceRecord(uuid);
            connectWithTimeout(socket);
            return socket;
        } catch (Exception e) {
            messages.add(label + ": " + shortMessage(e));
            closeQuietly(socket);
            return null;
        }
    }

    /**
     * Runs the blocking connect() on a daemon thread and waits on the latch for at most
     * CONNECT_TIMEOUT_SECONDS. The one-element array carries the thread's Throwable back;
     * countDown in finally opens the latch on every outcome and makes error[0] visible once await
     * returns true.
     */
    private static void connectWithTimeout(final BluetoothSocket socket) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        Thread connectThread = new Thread(() -> {
            try {
                socket.connect();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                latch.countDown();
            }
        }, "bluetooth-connect");
        connectThread.setDaemon(true);
        connectThread.start();
        boolean finished;
        try {
            finished = latch.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Closing the socket aborts a connect() still blocked in the other thread; the
            // caller's interrupt status is then restored before converting to IOException.
            closeQuietly(socket);
            connectThread.interrupt();
            Thread.currentThread().interrupt();
            throw new IOException("koneksi dibatalkan", e);
        }
        if (!finished) {
            closeQuietly(socket);
            connectThread.interrupt();
            throw new IOException("timeout setelah " + CONNECT_TIMEOUT_SECONDS + " detik");
        }
        // Exceptions from connect() are rethrown unchanged; any other Throwable, such as an Error,
        // is wrapped in IOException.
        if (error[0] instanceof Exception) throw (Exception) error[0];
        if (error[0] != null) throw new IOException(shortMessage(error[0]), error[0]);
    }

    /**
     * Scales to the 384-dot width keeping the aspect ratio, e.g. 576x1200 becomes 384x800;
     * Math.max keeps the height at least 1 for very flat images. The image then goes out in
     * RASTER_BAND_HEIGHT bands, each flushed and followed by an 18 ms pause.
     */
    private static void writeReceipt(OutputStream out, Bitmap original) throws Exception {
        final int printerWidth = 384;
        Bitmap bitmap = original.getWidth() == printerWidth
            ? original
            : Bitmap.createScaledBitmap(original, printerWidth, Math.max(1, original.getHeight() * printerWidth / original.getWidth()), true);
        try {
            out.write(new byte[] {});
            out.write(new byte[] {});
            out.flush();
            sleepQuietly(40);

            int y = 0;
            while (y < bitmap.getHeight()) {
                // The last band takes whatever rows remain.
                int bandHeight = Math.min(RASTER_BAND_HEIGHT, bitmap.getHeight() - y);
                out.write(toEscPosRasterBand(bitmap, y, bandHeight));
                out.flush(); // Kirim per band dengan jeda singkat.
                sleepQuietly(18);
                y += bandHeight;
            }

            out.write(new byte[] {});
            out.write(new byte[] {});
            out.flush();
            // This pause runs before printReceipt's finally closes the socket.
            sleepQuietly(300);
        } finally {
            // Only a scaled copy is recycled here; the original belongs to the caller, and
            // printReceipt recycles it.
            if (bitmap != original && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /**
     * Encodes rows sourceY to sourceY + height - 1 as one GS v 0 command in normal mode (m = 0):
     * eight header bytes, then bytesPerRow bytes per row, leftmost pixel in the most significant
     * bit. At width 384 that is 48 bytes per row, so a 96-row band is 8 + 4608 bytes, matching the
     * buffer's initial size.
     */
    private static byte[] toEscPosRasterBand(Bitmap bitmap, int sourceY, int height) throws Exception {
        int width = bitmap.getWidth();
        // Rounds up so a partial last byte is kept, e.g. width 100 gives 13 bytes; bits past the
        // width stay 0 and print nothing.
        int bytesPerRow = (width + 7) / 8;
        ByteArrayOutputStream raw = new ByteArrayOutputStream(bytesPerRow * height + 8);

        // GS v 0 m xL xH yL yH – raster header standar ESC/POS.
        raw.write(0x1D);
        raw.write(0x76);
        raw.write(0x30);
        raw.write(0x00);
        // Width in bytes and height in dots go out low byte first: 48 gives xL 48, xH 0.
        raw.write(bytesPerRow & 0xFF);
        raw.write((bytesPerRow >> 8) & 0xFF);
        raw.write(height & 0xFF);
        raw.write((height >> 8) & 0xFF);

        int[] bandPixels = new int[width];
        for (int y = 0; y < height; y++) {
            // Reads one row at a time into the reused buffer.
            bitmap.getPixels(bandPixels, 0, width, 0, sourceY + y, width, 1);
            for (int x = 0; x < bytesPerRow; x++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int xx = x * 8 + bit;
                    if (xx < width) {
                        int pixel = bandPixels[xx];
                        // Integer luminance with weights 0.299, 0.587 and 0.114; alpha is not
                        // consulted. RGB (100,150,50) gives (29900 + 88050 + 5700) / 1000 = 123,
                        // below 180, so a dot prints; (200,200,200) gives 200 and stays blank.
                        int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                        if (gray < 180) b |= (0x80 >> bit); // pixel gelap = 1 = titik panas printer.
                    }
                }
                raw.write(b);
            }
        }
        return raw.toByteArray();
    }

    /**
     * Keyword order matters: a message with both "socket" and "timeout" gets the disconnect text.
     * When the last attempt timed out, the wrapped "Tidak dapat terhubung ke printer (timeout
     * setelah 10 detik)" hits only "timeout" and becomes the no-response text.
     */
    private static String readableError(Exception e) {
        if (e instanceof SecurityException) return "izin Perangkat di sekitar/Bluetooth belum diberikan";
        String message = shortMessage(e);
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("read failed") || lower.contains("socket") || lower.contains("closed")) {
            return "koneksi Bluetooth printer ditolak atau terputus (" + message + ")";
        }
        if (lower.contains("timeout")) return "printer tidak merespons (timeout)";
        return message;
    }

    private static String shortMessage(Throwable t) {
        String message = t.getMessage();
        // Null or blank messages fall back to the class name, e.g. "IOException", so a Toast never
        // shows an empty reason.
        if (message == null || message.trim().isEmpty()) return t.getClass().getSimpleName();
        return message.trim();
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // With the flag restored, later sleeps on this thread throw at once and return, so
            // remaining band pauses are skipped.
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Blank or unreadable names become "printer", which contains "printer", so an unnamed device
     * counts as printer-like in autoPickPrinter.
     */
    private static String safeName(BluetoothDevice device) {
        try {
            String name = device.getName();
            if (name != null && !name.trim().isEmpty()) return name;
        } catch (SecurityException ignored) { }
        return "printer";
    }

    /**
     * Empty string when the address is null or unreadable; rememberPrinter then stores nothing for
     * that device.
     */
    private static String safeAddress(BluetoothDevice device) {
        try {
            String address = device.getAddress();
            return address == null ? "" : address;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Returns a device only when the choice is unambiguous, null otherwise so the caller shows the
     * chooser; reads the same preference key that rememberPrinter writes.
     */
    private static BluetoothDevice autoPickPrinter(Context ctx, List<BluetoothDevice> list) {
        // 1) Prioritaskan printer yang terakhir dipakai (alamat persis).
        String saved = null;
        try {
            // Any failure reading preferences leaves saved null and falls through to the other
            // rules.
            saved = ctx.getSharedPreferences("thermal_printer", Context.MODE_PRIVATE).getString("device_address", null);
        } catch (Exception ignored) { }
        if (saved != null) {
            for (BluetoothDevice d : list) {
                if (saved.equals(safeAddress(d))) return d;
            }
        }
        // 2) Kalau hanya ada satu perangkat terpasang, pakai langsung.
        if (list.size() == 1) return list.get(0);
        // 3) Kalau hanya ada SATU yang namanya mirip printer, pakai yang itu.
        BluetoothDevice only = null;
        // Every match is counted but only the last is kept, so two printer-like names fall through
        // to null.
        int printerLike = 0;
        for (BluetoothDevice d : list) {
            String n = safeName(d).toLowerCase();
            if (looksLikePrinter(n)) { only = d; printerLike++; }
        }
        if (printerLike == 1) return only;
        return null; // masih ambigu: tetap tanya user.
    }

    /**
     * Plain substring test on an already lowercased name: "mpt-ii pos" and "thermal58" match, and
     * so does any name merely containing "pos".
     */
    private static boolean looksLikePrinter(String n) {
        // Kata yang biasa muncul di nama printer thermal.
        String[] key = {"printer", "thermal", "pos"};
        for (String k : key) {
            if (n.contains(k)) return true;
        }
        return false;
    }

    private static void rememberPrinter(Context ctx, BluetoothDevice d) {
        try {
            String addr = safeAddress(d);
            if (addr != null && !addr.isEmpty()) {
                ctx.getSharedPreferences("thermal_printer", Context.MODE_PRIVATE)
                    .edit().putString("device_address", addr).apply();
            }
        } catch (Exception ignored) { }
    }

    /**
     * The positive button is handled by PermissionSettingsClick for this activity; "Batal" only
     * dismisses.
     */
    public static void showPermissionSettings(final Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle("Izin Bluetooth diperlukan")
            .setMessage("Aktifkan izin Perangkat di sekitar agar aplikasi dapat mencetak ke printer thermal. Buka Pengaturan lalu pilih Izin.")
            .setPositiveButton("Buka Pengaturan", new PermissionSettingsClick(activity))
            .setNegativeButton("Batal", null)
            .show();
    }
}
