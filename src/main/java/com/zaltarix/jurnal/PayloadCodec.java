/*
 * Converts transactions and customers to and from org.json objects. A transaction is written as
 * flat fields plus a sessions array, where each session holds an items array, and decoding mirrors
 * that shape. Reads use opt* lookups with defaults, so missing or mistyped keys give default
 * values instead of errors. ensureValid() runs before writing and after reading.
 * transactionFromPayload is the string entry point and returns null rather than throwing.
 */
package com.zaltarix.jurnal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayloadCodec {
    private PayloadCodec(){}

    public static JSONObject transactionToJson(TransactionData t) {
        // Runs on the input before any field is read, so the JSON reflects the transaction after
        // its own validation.
        t.ensureValid();
        JSONObject o=new JSONObject();
        // JSONObject.put throws on NaN or infinite doubles such as eggTrayKg; any such failure is
        // rethrown unchecked with a user-facing message.
        try {
            // org.json drops a key whose value is null, so a null string field is left out here
            // and reads back as its default.
            o.put("id",t.id); o.put("uuid",t.uuid); o.put("paymentStatus",t.paymentStatus);
            o.put("signatureBase64",t.signatureBase64); o.put("selfieBase64",t.selfieBase64);
            o.put("createdAt",t.createdAt); o.put("updatedAt",t.updatedAt); o.put("transactionNo",t.transactionNo);
            o.put("dateText",t.dateText); o.put("customerId",t.customerId); o.put("customerUuid",t.customerUuid);
            o.put("customer",t.customer); o.put("customerPhones",t.customerPhones); o.put("mode",t.mode);
            o.put("petiAvailable",t.petiAvailable); o.put("petiPrice",t.petiPrice); o.put("cashback",t.cashback);
            o.put("eggTrayBundles",t.eggTrayBundles); o.put("eggTrayPricePerBundle",t.eggTrayPricePerBundle);
            o.put("shippingCost",t.shippingCost); o.put("dailyMessage",t.dailyMessage); o.put("deleted",t.deleted);
            JSONArray sessions=new JSONArray();
            for(EggSession s:t.sessions){
                JSONObject so=new JSONObject(); JSONArray items=new JSONArray();
                for(EggItem e:s.items){
                    JSONObject io=new JSONObject(); io.put("name",e.name); io.put("qty10",e.qty10); io.put("qty15",e.qty15);
                    io.put("eggTrayKg",e.eggTrayKg); io.put("pricePerKg",e.pricePerKg); items.put(io);
                }
                so.put("items",items); sessions.put(so);
            }
            o.put("sessions",sessions);
            return o;
        } catch(Exception ex){throw new IllegalStateException("Gagal menyiapkan data transaksi.",ex);}
    }

    public static String transactionPayload(TransactionData t){return transactionToJson(t).toString();}

    public static TransactionData transactionFromJson(JSONObject o){
        // Clears the sessions the constructor set up, so only the decoded sessions remain.
        TransactionData t=new TransactionData();t.sessions.clear();
        // A missing uuid keeps the new object's own uuid. A missing createdAt falls back to now,
        // and a missing updatedAt falls back to createdAt.
        t.id=o.optLong("id",0);t.uuid=o.optString("uuid",t.uuid);t.createdAt=o.optLong("createdAt",System.currentTimeMillis());
        t.updatedAt=o.optLong("updatedAt",t.createdAt);t.transactionNo=o.optString("transactionNo","");
        t.dateText=o.optString("dateText","");t.customerId=o.optLong("customerId",0);t.customerUuid=o.optString("customerUuid","");
        t.customer=o.optString("customer","");t.customerPhones=o.optString("customerPhones","");t.mode=o.optString("mode","GENERAL");
        t.petiAvailable=o.optInt("petiAvailable",0);t.petiPrice=o.optLong("petiPrice",0);t.cashback=o.optLong("cashback",0);
        t.eggTrayBundles=o.optInt("eggTrayBundles",0);t.eggTrayPricePerBundle=o.optLong("eggTrayPricePerBundle",0);
        t.shippingCost=o.optLong("shippingCost",0);t.dailyMessage=o.optString("dailyMessage","");t.paymentStatus=o.optString("paymentStatus","");
        t.signatureBase64=o.optString("signatureBase64","");t.selfieBase64=o.optString("selfieBase64","");t.deleted=o.optBoolean("deleted",false);
        JSONArray sessions=o.optJSONArray("sessions");
        if(sessions!=null)for(int i=0;i<sessions.length();i++){
            // Entries that are not objects are skipped instead of failing the whole decode.
            JSONObject so=sessions.optJSONObject(i); if(so==null)continue;
            EggSession s=new EggSession();s.items.clear();JSONArray items=so.optJSONArray("items");
            if(items!=null)for(int j=0;j<items.length();j++){
                JSONObject io=items.optJSONObject(j); if(io==null)continue;
                EggItem e=new EggItem();e.name=io.optString("name","Telur Utuh");e.qty10=io.optInt("qty10",0);
                e.qty15=io.optInt("qty15",0);e.eggTrayKg=io.optDouble("eggTrayKg",0);e.pricePerKg=io.optLong("pricePerKg",0);s.items.add(e);
            }
            // A session with no decodable items gets one default EggItem, so no decoded session is
            // empty.
            if(s.items.isEmpty())s.items.add(new EggItem());t.sessions.add(s);
        }
        t.ensureValid();return t;
    }

    public static TransactionData transactionFromPayload(String payload){
        if(payload==null||payload.trim().isEmpty())return null;
        // Blank input and any parse or decode exception both give null, so callers must handle a
        // missing transaction.
        try{return transactionFromJson(new JSONObject(payload));}catch(Exception e){return null;}
    }

    public static JSONObject customerToJson(Customer c){
        JSONObject o=new JSONObject();
        try{o.put("id",c.id);o.put("uuid",c.uuid);o.put("name",c.name);o.put("whatsappNumbers",c.whatsappNumbers);
            o.put("petiPrice",c.petiPrice);o.put("type",c.type);o.put("status",c.status);o.put("updatedAt",c.updatedAt);o.put("deleted",c.deleted);
        }catch(Exception e){throw new IllegalStateException("Gagal menyiapkan data pelanggan.",e);}
        return o;
    }

    public static Customer customerFromJson(JSONObject o){
        Customer c=new Customer();c.id=o.optLong("id",0);c.uuid=o.optString("uuid",c.uuid);c.name=o.optString("name","");
        c.whatsappNumbers=o.optString("whatsappNumbers","");c.petiPrice=o.optLong("petiPrice",0);c.type=o.optString("type","GENERAL");
        // Defaults are type GENERAL, status Pelanggan Tetap and updatedAt now, with the uuid taken
        // from the new object.
        c.status=o.optString("status","Pelanggan Tetap");c.updatedAt=o.optLong("updatedAt",System.currentTimeMillis());c.deleted=o.optBoolean("deleted",false);
        return c;
    }
}
