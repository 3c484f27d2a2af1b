/*
 * Stands in for the ESC/POS library com.dantsu.escposprinter, which no registry here serves. Only
 * what EscPosReceiptPrinter needs: an RFCOMM (Serial Port Profile) link to a paired printer that
 * bytes are written to.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    /** Opens the socket; on failure it is closed again and the error is thrown. */
    public void connect() throws IOException {
        if (out != null) return;
        BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            s.connect();
            out = s.getOutputStream();
        } catch (IOException e) {
            try { s.close(); } catch (IOException ignored) {}
            throw e;
        }
        socket = s;
    }

    public void write(byte[] bytes) throws IOException {
        if (out == null) throw new IOException("printer not connected");
        out.write(bytes);
        out.flush();
    }

    public void disconnect() throws IOException {
        BluetoothSocket s = socket;
        socket = null;
        out = null;
        if (s != null) s.close();
    }
}
