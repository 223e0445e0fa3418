/*
 * Collects the SKU details and purchases a store query returns, each keyed by its product id. Each
 * entry parses its JSON once, in its constructor, for the product id and, for a purchase, the
 * token. getSkus then filters the held purchases by item type.
 */
package com.e1c.mobile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The SKU details and purchases the store reported.
 */
class IabInventory {
    /**
     * Keyed by product id: a later details entry for the same id replaces the earlier one.
     */
    Map<String, SkuDetails> skuMap = new HashMap<>();
    /**
     * Keyed the same way, so a later purchase of the same product replaces the earlier one.
     */
    Map<String, Purchase> purchaseMap = new HashMap<>();

    /** The SKUs of the purchases held of that item type. */
    ArrayList<String> getSkus(String itemType) {
        // Ordered as the HashMap iterates, not in the order purchases were added.
        ArrayList<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.itemType.equals(itemType)) result.add(p.getProductId());
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.sku, d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getProductId(), p);
    }

    static class SkuDetails {
        String itemType;
        String sku;
        String json;

        SkuDetails(String itemType, String json) throws JSONException {
            this.itemType = itemType;
            this.json = json;
            // optString gives an empty string rather than throwing when productId is missing; JSON
            // that does not parse throws JSONException from the constructor instead.
            sku = new JSONObject(json).optString("productId");
        }
    }

    static class Purchase {
        String itemType;
        String originalJson;
        String signature;
        String productId;
        String purchaseToken;

        Purchase(String itemType, String json, String signature) throws JSONException {
            this.itemType = itemType;
            this.originalJson = json;
            this.signature = signature;
            JSONObject o = new JSONObject(json);
            productId = o.optString("productId");
            purchaseToken = o.optString("purchaseToken");
        }

        String getProductId() {
            return productId;
        }

        String getPurchaseToken() {
            return purchaseToken;
        }

        @Override
        public String toString() {
            return "PurchaseInfo(type:" + itemType + "):" + originalJson;
        }
    }
}
