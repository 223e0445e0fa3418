// Stand-in for the app store's billing service: a bound service that answers unpaid. Its
// catalogue and purchases are empty unless a test's own call adds them; a buy request gets a buy
// intent for StorePurchaseActivity, which sells only a SKU that a test's own call has set to be
// paid, and consuming a purchase it does not hold answers item not owned.
package com.android.a.a;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class StoreBillingService extends Service {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchases per page of a purchase listing; later pages follow a continuation token. */
    public static int pageSize = 100;
    public static boolean subscriptionsSupported = true;

    private static final List<String[]> catalogue = new ArrayList<>();
    private static final List<String[]> owned = new ArrayList<>();
    private static final List<String[]> history = new ArrayList<>();
    private static final Set<String> paid = new HashSet<>();

    /** A test's own call: an item the store offers, as the store's JSON. */
    public static synchronized void addSku(String type, String json) {
        catalogue.add(new String[] { type, json });
    }

    /** A test's own call: a purchase the user holds, as the store's JSON and its signature. */
    public static synchronized void addPurchase(String type, String json, String signature) {
        owned.add(new String[] { type, json, signature });
        history.add(new String[] { type, json, signature });
    }

    /** A test's own call: the user pays for that SKU on the purchase screen. */
    public static synchronized void setPaid(String sku) {
        paid.add(sku);
    }

    /**
     * The purchase screen's sale: the purchase (type, JSON, signature), now owned, or null when
     * the SKU is not paid for.
     */
    static synchronized String[] buy(String sku, String type, String developerPayload) {
        if (!paid.contains(sku)) return null;
        String json;
        try {
            json = new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis()).put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            return null;
        }
        addPurchase(type, json, sign(json));
        return owned.get(owned.size() - 1);
    }

    /** The store's signature of the purchase data: here a SHA-256 digest, the store's key being absent. */
    private static String sign(String json) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        history.clear();
        paid.clear();
        pageSize = 100;
        subscriptionsSupported = true;
    }

    private static Bundle page(List<String[]> purchases, String type, String continuationToken) {
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        int index = 0;
        Bundle result = new Bundle();
        for (String[] p : purchases) {
            if (!p[0].equals(type)) continue;
            if (index >= start + pageSize) {
                result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(index));
                break;
            }
            if (index++ < start) continue;
            data.add(p[1]);
            signatures.add(p[2]);
            try {
                skus.add(new JSONObject(p[1]).optString("productId"));
            } catch (JSONException e) {
                skus.add("");
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    private final a.a_2 binder = new a.a_2() {
        @Override
        public int b(int apiVersion, String packageName, String type) {
            return "inapp".equals(type) || ("subs".equals(type) && subscriptionsSupported) ?
                    RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
            List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<>();
            synchronized (StoreBillingService.class) {
                for (String[] item : catalogue) {
                    try {
                        if (item[0].equals(type) && asked.contains(new JSONObject(item[1]).optString("productId")))
                            details.add(item[1]);
                    } catch (JSONException ignored) {
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
            synchronized (StoreBillingService.class) {
                return page(owned, type, continuationToken);
            }
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            synchronized (StoreBillingService.class) {
                return page(history, type, continuationToken);
            }
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent screen = new Intent(StoreBillingService.this, StorePurchaseActivity.class).putExtra("sku", sku)
                    .putExtra("type", type).putExtra("developerPayload", developerPayload);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        @Override
        public int c(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StoreBillingService.class) {
                for (String[] p : owned) {
                    try {
                        if (purchaseToken.equals(new JSONObject(p[1]).optString("purchaseToken"))) {
                            owned.remove(p);
                            return RESULT_OK;
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
