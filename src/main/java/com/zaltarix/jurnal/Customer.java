/*
 * Serializable customer record with public fields, default values and string constants for type
 * and status. Contacts live in the single whatsappNumbers string as lines of "name|phone";
 * contacts() parses it into a new list and encodeContacts builds it back, so editing Contact
 * objects changes nothing until the result is re-encoded and assigned. normalizePhone reduces a
 * number to digits with a 62 prefix.
 */
package com.zaltarix.jurnal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Customer implements Serializable {
    private static final long serialVersionUID = 4L;
    public static final String TYPE_SPPG = "SPPG";
    public static final String TYPE_EGGTRAY = "EGGTRAY";
    public static final String TYPE_GENERAL = "GENERAL";
    public static final String STATUS_PERMANENT = "Pelanggan Tetap";
    public static final String STATUS_INACTIVE = "Nonaktif";
    public static final String STATUS_NEW = "Pelanggan Baru";

    public long id;
    /**
     * Each new instance gets a fresh random uuid and updatedAt; Java deserialization skips these
     * initializers, so restored objects keep their stored values.
     */
    public String uuid = UUID.randomUUID().toString();
    public String name = "";
    public String whatsappNumbers = "";
    public String type = TYPE_GENERAL;
    public String status = STATUS_PERMANENT;
    public long petiPrice;
    public boolean deleted;
    public long updatedAt = System.currentTimeMillis();

    public static final class Contact implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String phone;

        public Contact(String name, String phone) {
            this.name = name == null ? "" : name;
            this.phone = phone == null ? "" : phone;
        }

        /**
         * Trims the name but not the phone; with an empty name only the phone is shown.
         */
        public String label() {
            return name.trim().isEmpty() ? phone : name.trim() + " - " + phone;
        }
    }

    public String phoneSummary() {
        List<Contact> contacts = contacts();
        if (contacts.isEmpty()) return "WhatsApp: belum diisi";
        Contact first = contacts.get(0);
        // Shows the first contact and counts the rest, e.g. three contacts give "WhatsApp: Ani -
        // 0812 +2".
        return "WhatsApp: " + (first.name.isEmpty() ? first.phone : first.name + " - " + first.phone) + (contacts.size() > 1 ? " +" + (contacts.size() - 1) : "");
    }

    public String displayType() {
        if (TYPE_SPPG.equals(type)) return "Pelanggan SPPG";
        if (TYPE_EGGTRAY.equals(type)) return "Pelanggan EggTray";
        // null and unknown types also end up here.
        return "Pelanggan Umum";
    }

    public List<Contact> contacts() {
        List<Contact> list = new ArrayList<Contact>();
        if (whatsappNumbers == null || whatsappNumbers.trim().isEmpty()) return list;
        // ';' counts as a line break too, so "Budi|0812; 0813" yields Budi with 0812 and an
        // unnamed 0813.
        String[] lines = whatsappNumbers.replace(';', '\n').split("\n");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            String name = "";
            String phone = line;
            // Splits at the first bar; a line without one is a phone only, and entries whose phone
            // is empty are dropped.
            int bar = line.indexOf('|');
            if (bar >= 0) {
                name = line.substring(0, bar).trim();
                phone = line.substring(bar + 1).trim();
            }
            if (!phone.isEmpty()) list.add(new Contact(name, phone));
        }
        return list;
    }

    public static String encodeContacts(List<Contact> contacts) {
        StringBuilder out = new StringBuilder();
        if (contacts == null) return "";
        for (Contact c : contacts) {
            if (c == null || c.phone == null || c.phone.trim().isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            // Bars in names become spaces so contacts() splits at the right bar; an empty name
            // still writes "|0812", which parses back with an empty name.
            out.append(c.name == null ? "" : c.name.trim().replace("|", " ")).append('|').append(c.phone.trim());
        }
        return out.toString();
    }

    /**
     * Strips non-digits, then applies at most one prefix rule after removing a leading "00":
     * "0812-345" gives "62812345", "812" gives "62812", "0062 0812" gives "620812" then "62812",
     * "+62 812" stays "62812", and null gives "".
     */
    public static String normalizePhone(String raw) {
        if (raw == null) return "";
        String n = raw.replaceAll("[^0-9]", "");
        if (n.startsWith("00")) n = n.substring(2);
        if (n.startsWith("0")) n = "62" + n.substring(1);
        else if (n.startsWith("8")) n = "62" + n;
        else if (n.startsWith("620")) n = "62" + n.substring(3);
        return n;
    }
}
