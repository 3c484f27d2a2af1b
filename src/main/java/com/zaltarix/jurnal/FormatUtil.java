/*
 * Formats and parses numbers in Indonesian style, with '.' grouping thousands and ',' marking
 * decimals. DecimalFormat is not thread-safe, so each use locks on the shared instance it uses.
 * Parsing keeps only digits, commas and dots and decides which separator is the decimal. Results
 * are clamped to non-negative and saturate at the type's maximum instead of wrapping.
 */
package com.zaltarix.jurnal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class FormatUtil {
    private static final DecimalFormat INTEGER;
    private static final DecimalFormat DECIMAL;

    static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.forLanguageTag("id-ID"));
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        INTEGER = new DecimalFormat("#,##0", symbols);
        // Shows up to two fraction digits and drops trailing zeros, so 1234.5 becomes "1.234,5".
        DECIMAL = new DecimalFormat("#,##0.##", symbols);
    }

    private FormatUtil() {
    }

    public static String number(long value) {
        synchronized (INTEGER) {
            return INTEGER.format(value);
        }
    }

    public static String number(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        // Values within 0.000001 of an integer use the integer format, so 12.0000001 prints "12".
        if (Math.abs(value - Math.rint(value)) < 0.000001d) return number(Math.round(value));
        synchronized (DECIMAL) {
            return DECIMAL.format(value);
        }
    }

    /**
     * -1500000 gives "-Rp1.500.000". The sign is placed before the prefix, not after it.
     */
    public static String rupiah(long value) {
        // BigInteger agar nilai absolut Long.MIN_VALUE tetap benar.
        BigInteger big = BigInteger.valueOf(value).abs();
        synchronized (INTEGER) {
            String result = INTEGER.format(big);
            return value < 0 ? "-Rp" + result : "Rp" + result;
        }
    }

    public static String signed(int value) {
        // Zero and negatives already carry their own form, such as "0" or "-2".
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * Zero, unparseable or negative text gives 0. Fractions are truncated, so "12,9" gives 12, and
     * values at or above Integer.MAX_VALUE saturate.
     */
    public static int parseInt(String raw) {
        BigDecimal value = parseDecimal(raw);
        if (value.signum() <= 0) return 0;
        if (value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) >= 0) return Integer.MAX_VALUE;
        return value.setScale(0, RoundingMode.DOWN).intValue();
    }

    public static long parseLong(String raw) {
        BigDecimal value = parseDecimal(raw);
        if (value.signum() <= 0) return 0L;
        // Tidak pakai overflow otomatis agar tidak diam-diam menjadi angka negatif.
        if (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) >= 0) return Long.MAX_VALUE;
        return value.setScale(0, RoundingMode.DOWN).longValue();
    }

    public static double parseDouble(String raw) {
        double value = parseDecimal(raw).doubleValue();
        return Double.isNaN(value) || Double.isInfinite(value) || value < 0d ? 0d : value;
    }

    /**
     * '-' is stripped with the other non-numeric characters, so "-5" reads as 5. Some examples:
     * "1.500" (one dot, three digits after it) gives 1500. "1.5" gives 1.5. "1.250.000" gives
     * 1250000. "Rp 2.500,75" gives 2500.75.
     */
    private static BigDecimal parseDecimal(String raw) {
        if (raw == null) return BigDecimal.ZERO;

        // Hapus semua karakter selain 0-9, koma, dan titik.
        String s = raw.trim().replaceAll("[^0-9,.]", "");
        if (s.contains(",")) {
            // Koma dianggap desimal Indonesia; titik dianggap pemisah ribuan.
            s = s.replace(".", "").replace(',', '.');
        } else if (s.indexOf('.') == s.lastIndexOf('.') && s.contains(".")) {
            // Satu titik: lebih dari 2 digit di belakangnya berarti pemisah ribuan, selain itu desimal.
            if (s.length() - s.indexOf('.') - 1 > 2) s = s.replace(".", "");
        } else {
            // Beberapa titik dianggap pemisah ribuan.
            s = s.replace(".", "");
        }

        // Input that is still malformed, such as "1,2,3" becoming "1.2.3", makes BigDecimal throw,
        // and the result is zero.
        try {
            if (s.isEmpty()) return BigDecimal.ZERO;
            return new BigDecimal(s).max(BigDecimal.ZERO);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
