/*
 * Turns a srhj-jurnal URL into a Result holding a customer and quantity counts, or null when
 * anything is missing or malformed. fromIntent checks the scheme and takes the data query
 * parameter. parse checks the SRHJDRV1. prefix and the length, then Base64-decodes the rest as
 * UTF-8 text. parseDecodedJson reads that text as JSON. Every failure, including exceptions,
 * becomes null rather than being thrown.
 */
package com.zaltarix.jurnal;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser for the driver handoff token carried in the "data" query parameter of a
 * srhj-jurnal:// URL.
 */
final class DriverReportImporter {
    private static final String PREFIX = "SRHJDRV1.";
    /**
     * Tokens longer than this are refused before any decoding.
     */
    private static final int MAX_TOKEN_LENGTH = 65536;

    static final class Result {
        final String reportId;
        final String customer;
        final int qty10;
        final int qty15;
        final int peti;

        Result(String reportId, String customer, int qty10, int qty15, int peti) {
            this.reportId = reportId == null ? "" : reportId;
            this.customer = customer;
            this.qty10 = qty10;
            this.qty15 = qty15;
            this.peti = peti;
        }
    }

    private DriverReportImporter() { }

    static Result fromIntent(Intent intent) {
        if (intent == null) return null;
        Uri uri = intent.getData();
        if (uri == null || !"srhj-jurnal".equalsIgnoreCase(uri.getScheme())) return null;
        return parse(uri.getQueryParameter("data"));
    }

    static Result parse(String token) {
        try {
            if (token == null || !token.startsWith(PREFIX) || token.length() > MAX_TOKEN_LENGTH) return null;
            String payload = token.substring(PREFIX.length());
            // URL_SAFE with NO_PADDING accepts the - and _ alphabet without trailing = characters.
            byte[] bytes = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return parseDecodedJson(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    static Result parseDecodedJson(String decoded) {
        try {
            JSONObject root = new JSONObject(decoded);
            String customer = root.optString("customer", "").trim();
            JSONObject values = root.optJSONObject("shipment");
            // Values are taken from shipment, or from totals when shipment is absent.
            if (values == null) values = root.optJSONObject("totals");
            if (customer.isEmpty() || values == null) {
                JSONArray items = root.optJSONArray("items");
                // If customer or values is still missing, the first element of items fills only
                // what is missing. For example {"customer":"A","items":[{"p10":2}]} yields
                // customer A with items[0] as values, giving qty10 2, qty15 0 and peti 0.
                if (items != null && items.length() > 0) {
                    JSONObject first = items.optJSONObject(0);
                    if (first != null) {
                        if (customer.isEmpty()) customer = first.optString("customer", "").trim();
                        if (values == null) values = first;
                    }
                }
            }
            if (customer.isEmpty() || values == null) return null;
            int qty10 = safeNonNegative(values.optLong("p10", 0));
            int qty15 = safeNonNegative(values.optLong("p15", 0));
            int peti = safeNonNegative(values.optLong("peti", 0));
            // At least one of p10 or p15 must be above zero; a nonzero peti alone is not enough.
            if (qty10 == 0 && qty15 == 0) return null;
            return new Result(root.optString("reportId", ""), customer, qty10, qty15, peti);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Clamps into the non-negative int range: -5 gives 0, and 3000000000 gives Integer.MAX_VALUE.
     */
    private static int safeNonNegative(long value) {
        if (value <= 0) return 0;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) value;
    }
}
