/*
 * Talks to the in-app billing service over a bound service connection. startSetup binds and, once
 * connected, checks in-app and subscription support; billingService stays null until then, so
 * every query, purchase and consume call depends on setup having connected. The blocking queries
 * page through results with a continuation token or batch SKU lists, and their async wrappers run
 * them on a new thread and post the outcome to a Handler of the calling thread. launchPurchaseFlow
 * parks the listener, SKU, type and request code in static fields that handleActivityResult reads
 * when the activity result arrives. Failures travel as BillingResult codes, wrapped in
 * BillingException when thrown.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class InAppBillingHelper {

    /**
     * Status code for success; equal to BILLING_RESULT_OK below.
     */
    public static final int
        BILLING_RESPONSE_RESULT_OK = 0; // Success

    // Keys for the responses from InAppBillingService
    public static final String
        RESPONSE_CODE = "RESPONSE_CODE",
        RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST",
        RESPONSE_BUY_INTENT = "BUY_INTENT",
        RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA",
        RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE",
        RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST",
        RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST",
        RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST",
        INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    // Item types
    public static final String
        ITEM_TYPE_INAPP = "inapp",
        ITEM_TYPE_SUBS = "subs";

    // Key of the getSkuDetails request bundle
    public static final String
        GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * A non-static inner class, so it can only be created inside a helper instance. Every
     * constructor ends in the BillingResult-and-cause one, which uses the result's message as the
     * exception message.
     */
    public class BillingException extends Exception {
        BillingResult result;

        public BillingException(int response, String message) {
            this(new BillingResult(response, message));
        }

        public BillingException(int response, String message, Exception cause) {
            this(new BillingResult(response, message), cause);
        }

        public BillingException(BillingResult r) {
            this(r, null);
        }

        public BillingException(BillingResult r, Exception cause) {
            super(r.getMessage(), cause);
            result = r;
        }

        public BillingResult getResult() {
            return result;
        }
    }

    // Is setup done?
    boolean setupDone = false;

    // Has this object been disposed of? (If so, we should ignore callbacks, etc)
    boolean disposed = false;

    // Are subscriptions supported?
    boolean subscriptionsSupported = false;

    // The item type of the current purchase flow
    static String purchaseType;

    // The item sku of the current purchase flow
    static String purchaseSku;

    /**
     * Guards against a second purchase flow; it is set by launchPurchaseFlow and cleared by each
     * early failure there or by handleActivityResult.
     */
    static boolean purchaseInProgress = false;

    /**
     * Request code of the pending purchase; handleActivityResult ignores results that carry any
     * other code.
     */
    static int requestCode;

    // Context we were passed during initialization
    Context mContext;

    // Connection to the service
    com.android.a.a.a billingService;
    /**
     * Kept so that dispose can unbind the same connection.
     */
    ServiceConnection serviceConnection;

    /**
     * Static, like the purchase fields above, so that the static handleActivityResult can reach
     * them without a helper instance.
     */
    static PurchaseFinishedListener purchaseListener;


    public InAppBillingHelper(Context context) {
        // Only the application context is kept; every service call uses its package name.
        mContext = context.getApplicationContext();
    }

    /**
     * Fills the inventory with SKU details for one item type and returns a billing code instead of
     * throwing when the service reports an error.
     */
    private int fillSkuDetails(String itemType, IabInventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Starts from the SKUs of this type that the inventory reports, then adds the extra ones
        // not yet present, so no SKU is requested twice.
        ArrayList<String> skuList = inventory.getSkus(itemType);

        // add extra SKU's
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        // Details are requested for at most MAX_SKUS_PER_REQUEST SKUs at a time
        final int MAX_SKUS_PER_REQUEST = 15;

        // split the sku list in blocks of no more than MAX_SKUS_PER_REQUEST elements each
        for (int start = 0; start < skuList.size(); start += MAX_SKUS_PER_REQUEST) {
            // Batches hold up to 15 SKUs: for 32 SKUs the ranges are [0,15), [15,30) and [30,32).
            // An empty list skips the loop and returns OK without any service call.
            int end = start + MAX_SKUS_PER_REQUEST;
            end = Math.min(end, skuList.size());
            Bundle querySkus = new Bundle();
            // The sublist is copied into a new ArrayList because putStringArrayList takes an
            // ArrayList.
            querySkus.putStringArrayList(InAppBillingHelper.GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skuList.subList(start, end)));
            Bundle skuDetails = billingService.a(6, mContext.getPackageName(), itemType, querySkus);

            ArrayList<String> descList = skuDetails.getStringArrayList(InAppBillingHelper.RESPONSE_GET_SKU_DETAILS_LIST);
            // A missing details list is an error: the bundle's code is returned if it is not OK,
            // otherwise BAD_RESPONSE, since an OK code without a list cannot be used. Details
            // added from earlier batches stay in the inventory.
            if (descList == null) {
                int response = getResponseCode(skuDetails);
                return response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESULT_BAD_RESPONSE;
            }

            for (String s : descList) {
                IabInventory.SkuDetails d = new IabInventory.SkuDetails(itemType, s);
                inventory.addSkuDetails(d);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public static boolean handleActivityResult(int rc, int resultCode, Intent data) {
        // Returning false lets the caller route results with other request codes elsewhere.
        if (rc != requestCode) return false;
        // Cleared before any outcome is reported, so the listener may start a new purchase.
        purchaseInProgress = false;
        if (data == null) {
            BillingResult result = new BillingResult(BILLING_RESULT_BAD_RESPONSE, "Null data in IAB result");
            // Missing result data is reported as BAD_RESPONSE with no purchase.
            if (purchaseListener != null) purchaseListener.onPurchaseFinished(result, purchaseSku, null);
            return true;
        }

        // An Integer or Long code is accepted; any other type or a missing code leaves 0, which is
        // treated as OK.
        final Object responseCodeObj = data.getExtras().get(InAppBillingHelper.RESPONSE_CODE);
        int responseCode = 0;
        if (responseCodeObj instanceof Integer) {
            responseCode = (Integer)responseCodeObj;
        } else if (responseCodeObj instanceof Long) {
            responseCode = (int)((Long)responseCodeObj).longValue();
        }
        String purchaseData = data.getStringExtra(InAppBillingHelper.RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(InAppBillingHelper.RESPONSE_INAPP_SIGNATURE);

        // Both codes OK, with data and signature present, yields a parsed Purchase. An OK activity
        // result with a failing service code passes that code on. RESULT_CANCELED maps to
        // USER_CANCELED, and any other result code maps to UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && responseCode == InAppBillingHelper.BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                BillingResult result = new BillingResult(BILLING_RESULT_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                if (purchaseListener != null) purchaseListener.onPurchaseFinished(result, purchaseSku, null);
                return true;
            }
            IabInventory.Purchase purchase = null;
            // A parse failure is reported as BAD_RESPONSE with no purchase.
            try {
                purchase = new IabInventory.Purchase(purchaseType, purchaseData, dataSignature);
            } catch (JSONException e) {
                e.printStackTrace();
                BillingResult result = new BillingResult(BILLING_RESULT_BAD_RESPONSE, "Failed to parse purchase data.");
                if (purchaseListener != null) purchaseListener.onPurchaseFinished(result, purchaseSku, null);
                return true;
            }

            // Only this success path hands the listener a purchase; every other path passes null.
            if (purchaseListener != null) purchaseListener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchaseSku, purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            if (purchaseListener != null) {
                BillingResult result = new BillingResult(responseCode, "Problem purchashing item.");
                purchaseListener.onPurchaseFinished(result, purchaseSku, null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (purchaseListener != null) {
                BillingResult result = new BillingResult(BILLING_RESULT_USER_CANCELED, "User canceled.");
                purchaseListener.onPurchaseFinished(result, purchaseSku, null);
            }
        } else {
            if (purchaseListener != null) {
                BillingResult result = new BillingResult(BILLING_RESULT_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
                purchaseListener.onPurchaseFinished(result, purchaseSku, null);
            }
        }
        // True for every result that matched the request code, whatever the outcome.
        return true;
    }

    int queryOwnedItems(IabInventory inv, String itemType)
            throws RemoteException, JSONException {

        // The first request passes a null token and each later one the token from the previous
        // page, until an empty or null token ends the loop.
        String continueToken = null;

        do {
            Bundle ownedItems = billingService.a(6, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }

            // All three lists must be present, or the page counts as BAD_RESPONSE.
            if (!ownedItems.containsKey(InAppBillingHelper.RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(InAppBillingHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(InAppBillingHelper.RESPONSE_INAPP_SIGNATURE_LIST)) {
                return BILLING_RESULT_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(InAppBillingHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(InAppBillingHelper.RESPONSE_INAPP_SIGNATURE_LIST);

            // Data and signature lists are read in parallel by index, so the signature list must
            // be at least as long. A non-OK response on a later page returns that code, but
            // purchases from earlier pages stay in inv.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);

                IabInventory.Purchase purchase = new IabInventory.Purchase(itemType, purchaseData, signature);
                inv.addPurchase(purchase);
            }

            continueToken = ownedItems.getString(InAppBillingHelper.INAPP_CONTINUATION_TOKEN);

        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    int queryPurchaseHistory(List<IabInventory.Purchase> purchases, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            // Same paging as queryOwnedItems, but through the five-argument call with a null extra
            // Bundle, and results are appended to the caller's list.
            Bundle ownedItems = billingService.a(6, mContext.getPackageName(), itemType, continueToken, (Bundle) null);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }

            if (!ownedItems.containsKey(InAppBillingHelper.RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(InAppBillingHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(InAppBillingHelper.RESPONSE_INAPP_SIGNATURE_LIST)) {
                return BILLING_RESULT_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(InAppBillingHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(InAppBillingHelper.RESPONSE_INAPP_SIGNATURE_LIST);

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                IabInventory.Purchase purchase = new IabInventory.Purchase(itemType, purchaseData, signature);
                purchases.add(purchase);
            }

            continueToken = ownedItems.getString(InAppBillingHelper.INAPP_CONTINUATION_TOKEN);

        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Blocking: the service calls run on the calling thread, and queryInventoryAsync moves this to
     * a worker thread.
     */
    public IabInventory queryInventory(boolean queryDetails, List<String> moreItemSkus,
                                       List<String> moreSubsSkus) throws BillingException {
        try {
            IabInventory inv = new IabInventory();
            int r;
            // Exactly one of the two queries runs: owned purchases when queryDetails is false, SKU
            // details when it is true.
            if (!queryDetails) {
                r = queryOwnedItems(inv, ITEM_TYPE_INAPP);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new BillingException(r, "Error refreshing inventory (querying owned items).");
                }

                // Subscriptions are queried only if setup found them supported.
                if (subscriptionsSupported) {
                    r = queryOwnedItems(inv, ITEM_TYPE_SUBS);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        throw new BillingException(r, "Error refreshing inventory (querying owned subscriptions).");
                    }
                }
            }
            else {
                r = fillSkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new BillingException(r, "Error refreshing inventory (querying prices of items).");
                }

                if (subscriptionsSupported) {
                    r = fillSkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        throw new BillingException(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }

            return inv;
        } catch (RemoteException e) {
            // Remote and JSON failures become BillingExceptions with local codes, so callers
            // handle a single exception type.
            throw new BillingException(BILLING_RESULT_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new BillingException(BILLING_RESULT_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) {
        // A second call while a flow is pending is rejected without touching the pending flow's
        // static state.
        if (purchaseInProgress) {
            BillingResult result = new BillingResult(BILLING_RESULT_ALREADY_IN_PROCESS, "Purchase flow already in process.");
            if (listener != null)  listener.onPurchaseFinished(result, sku, null);
            return;
        }

        // Set before the remaining checks; each failure path below clears it again.
        purchaseInProgress = true;
        purchaseSku = sku;

        // itemType must be non-null; a subscription purchase fails early when setup found
        // subscriptions unsupported.
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            BillingResult result = new BillingResult(BILLING_RESULT_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
            purchaseInProgress = false;
            if (listener != null)  listener.onPurchaseFinished(result, sku, null);
            return;
        }

        try {
            Bundle buyIntentBundle = billingService.a(6, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                purchaseInProgress = false;
                BillingResult result = new BillingResult(response, "Unable to buy item");
                if (listener != null) listener.onPurchaseFinished(result, sku, null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(InAppBillingHelper.RESPONSE_BUY_INTENT);

            // The static fields are filled before the intent is started so that
            // handleActivityResult finds them. The parameter shadows the static requestCode, hence
            // the class-qualified assignment.
            InAppBillingHelper.requestCode = requestCode;
            InAppBillingHelper.purchaseListener = listener;
            InAppBillingHelper.purchaseType = itemType;
            // The three zero arguments are the flagsMask, flagsValues and extraFlags of
            // startIntentSenderForResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(),
                    Integer.valueOf(0).intValue(),
                    Integer.valueOf(0).intValue(),
                    Integer.valueOf(0).intValue());
        }
        catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            purchaseInProgress = false;
            BillingResult result = new BillingResult(BILLING_RESULT_SEND_INTENT_FAILED, "Failed to send intent.");
            if (listener != null) listener.onPurchaseFinished(result, sku, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            purchaseInProgress = false;
            BillingResult result = new BillingResult(BILLING_RESULT_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            if (listener != null) listener.onPurchaseFinished(result, sku, null);
        }
    }

    void queryPurchaseHistoryAsync(final PurchaseHistoryListener listener) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the listener then runs on that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                final List<IabInventory.Purchase> purchases = new ArrayList<>();
                // The inner try turns Remote and JSON failures into BillingException so that one
                // outer catch sets the result. Purchases already collected are still delivered
                // along with the error result.
                try {
                    try {
                        int response = queryPurchaseHistory(purchases, ITEM_TYPE_INAPP);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            throw new BillingException(response, "Error while gettig purchase history");
                        }

                        if (subscriptionsSupported) {
                            response = queryPurchaseHistory(purchases, ITEM_TYPE_SUBS);
                            if (response != BILLING_RESPONSE_RESULT_OK) {
                                throw new BillingException(response, "Error while gettig purchase history");
                            }
                        }
                    } catch (RemoteException e) {
                        throw new BillingException(BILLING_RESULT_REMOTE_EXCEPTION, "Remote exception gettig purchase history", e);
                    } catch (JSONException e) {
                        throw new BillingException(BILLING_RESULT_BAD_RESPONSE, "Error parsing JSON response while gettig purchase history", e);
                    }
                } catch (BillingException ex) {
                    result = ex.getResult();
                }

                // Nothing is delivered once dispose has run.
                if (!disposed && listener != null) {
                    final BillingResult finalResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseHistoryFinished(finalResult, purchases);
                        }
                    });
                }
            }
        }).start();
    }

    void consumeAsync(final List<IabInventory.Purchase> purchases, final ConsumeListener listener) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                // One result per purchase, in the same order; a failed consume does not stop the
                // rest.
                final List<BillingResult> results = new ArrayList<>();
                for (IabInventory.Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new BillingResult(BILLING_RESULT_OK, "Successful consume of sku " + purchase.getProductId()));
                    }
                    catch (BillingException ex) {
                        results.add(ex.getResult());
                    }
                }
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        public void run() { listener.onConsumeFinished(purchases, results); }
                    });
                }
            }
        }).start();
    }

    /**
     * Results line up by index with the purchases list.
     */
    public interface ConsumeListener {
        void onConsumeFinished(List<IabInventory.Purchase> purchases, List<BillingResult> results);
    }

    public interface PurchaseHistoryListener {
        void onPurchaseHistoryFinished(BillingResult result, List<IabInventory.Purchase> purchases);
    }

    /**
     * productId is the SKU of the flow; info is non-null only on success.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, String productId, IabInventory.Purchase info);
    }

    public void queryInventoryAsync(final boolean queryDetails,
                                    final List<String> moreSkus,
                                    final List<String> moreSubsSkus,
                                    final InventoryListener listener) {
        // Same threading as queryPurchaseHistoryAsync: queryInventory runs on a new thread, and
        // the result is posted back, with a null inventory on failure.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced by the exception's result on failure.
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                IabInventory inv = null;
                try {
                    inv = queryInventory(queryDetails, moreSkus, moreSubsSkus);
                }
                catch (BillingException ex) {
                    result = ex.getResult();
                }

                if (!disposed && listener != null) {
                    final BillingResult finalResult = result;
                    final IabInventory finalInv = inv;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns whether binding started. The listener is called later, from onServiceConnected, and
     * never if binding fails.
     */
    public boolean startSetup(final SetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect billingService stays null until the service connects again.
                billingService = null;
            }

            // Runs once the service is bound; the binder is wrapped into billingService before any
            // check.
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = com.android.a.a.a.a_2.g(service);

                String packageName = mContext.getPackageName();
                try {
                    int response = billingService.b(6, packageName, InAppBillingHelper.ITEM_TYPE_INAPP);
                    // In-app support is checked first; if it fails, the listener gets that code
                    // and setupDone stays false.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        if (listener != null)
                            listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                        subscriptionsSupported = false;
                        return;
                    }
                    response = billingService.b(6, packageName, ITEM_TYPE_SUBS);
                    // Any non-OK answer for subscriptions just disables them; setup still
                    // succeeds.
                    subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;

                    // setupDone is set only on the path that reaches the success callback.
                    setupDone = true;
                } catch (RemoteException e) {
                    if (listener != null) {
                        listener.onSetupFinished(new BillingResult(BILLING_RESULT_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    }
                    e.printStackTrace();
                    return;
                }

                if (listener != null)
                    listener.onSetupFinished(new BillingResult(BILLING_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            // Any exception from bindService counts as a failed bind.
            return mContext.bindService(serviceIntent, serviceConnection, 1);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Locally generated outcomes use negative codes. BILLING_RESULT_OK equals
     * BILLING_RESPONSE_RESULT_OK, so either constant can be used to test for success.
     */
    public static final int
        BILLING_RESULT_OK = 0,
        BILLING_RESULT_BAD_RESPONSE = -1002,
        BILLING_RESULT_REMOTE_EXCEPTION = -1001,
        BILLING_RESULT_ALREADY_IN_PROCESS = -1000,
        BILLING_RESULT_NO_TOKEN = -1007,
        BILLING_RESULT_SEND_INTENT_FAILED = -1004,
        BILLING_RESULT_USER_CANCELED = -1005,
        BILLING_RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006,
        BILLING_RESULT_SUBSCRIPTIONS_NOT_AVAILABLE = -1009,
        BILLING_RESULT_UNKNOWN_ERROR = -1008;

    /**
     * Blocking. A non-OK service code is rethrown with that code, and a RemoteException as
     * REMOTE_EXCEPTION.
     */
    void consume(IabInventory.Purchase itemInfo) throws BillingException {
        try {
            String token = itemInfo.getPurchaseToken();
            String sku = itemInfo.getProductId();
            // A null or empty token fails with NO_TOKEN before the service is called.
            if (token == null || token.equals("")) {
                throw new BillingException(BILLING_RESULT_NO_TOKEN,
                        "PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
            }

            int response = billingService.c(6, mContext.getPackageName(), token);
            if (response != BILLING_RESULT_OK) {
                throw new BillingException(response, "Error consuming sku " + sku);
            }
        } catch (RemoteException e) {
            throw new BillingException(BILLING_RESULT_REMOTE_EXCEPTION,
                    "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    public void dispose() {
        setupDone = false;
        // Unbinds only when both are set, so a second dispose, which finds mContext null, skips
        // it.
        if (mContext != null && serviceConnection != null) {
            mContext.unbindService(serviceConnection);
        }
        // The async workers check this flag before posting, so callbacks stop after dispose.
        disposed = true;
        mContext = null;
        serviceConnection = null;
        billingService = null;
    }

    int getResponseCode(Bundle bundle) {
        Object responseCode = bundle.get(RESPONSE_CODE);
        // A missing code counts as OK, and a Long is narrowed by cast. Any other type throws a
        // RuntimeException, which the callers' Remote and JSON catches do not intercept.
        if (responseCode == null) {
            return BILLING_RESULT_OK;
        }
        else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        }
        else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        }
        else { // Unexpected type
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Called on the thread that called queryInventoryAsync; inv is null when the result is not a
     * success.
     */
    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, IabInventory inv);
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }
}
