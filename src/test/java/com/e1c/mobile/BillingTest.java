/*
 * Drives InAppBillingHelper against StoreBillingService, which setup registers as the service
 * behind the store's billing bind intent. Static state in StoreBillingService and
 * InAppBillingHelper is cleared before each test. Every callback pushes into one shared list that
 * the tests read in order. setUp drains the setup result, and await polls until background work
 * has posted its entries. Purchase screens are played by building the StorePurchaseActivity named
 * in App's last intent-sender request and handing its result back to App.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.a.a.StoreBillingService;
import com.android.a.a.StorePurchaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private App app;
    private InAppBillingHelper helper;
    /**
     * Collects what each callback hands back, in arrival order; assertions compare it position by
     * position, so the order in which callbacks fire matters.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Builds purchase JSON holding only productId and purchaseToken, e.g. purchase("a", "ta")
     * gives {"productId":"a","purchaseToken":"ta"}.
     */
    private static String purchase(String sku, String token) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    @Before
    public void bindTheStore() {
        // StoreBillingService keeps its purchases, SKUs and switches statically, and
        // purchaseInProgress is static too, so a previous test's leftovers would otherwise change
        // these results.
        StoreBillingService.reset();
        InAppBillingHelper.purchaseInProgress = false;
        app = Robolectric.buildActivity(App.class).setup().get();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric binds nothing by itself; registering this binder for an intent with this
        // exact action and package lets the helper's bind reach StoreBillingService.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()),
                Robolectric.setupService(StoreBillingService.class).onBind(bind));
        helper = new InAppBillingHelper(app);
    }

    /**
     * startSetup must report that binding began; idling the main looper then delivers the
     * connection and the setup callback, and removing that result leaves the list empty for the
     * test's own entries.
     */
    private BillingResult setUp() {
        assertTrue(helper.startSetup(r -> results.add(r)));
        shadowOf(Looper.getMainLooper()).idle();
        return (BillingResult) results.remove(0);
    }

    /**
     * Polls at most 300 times, 10 ms apart (about 3 s), idling the main looper each round so
     * posted callbacks run; fails unless exactly count entries are there, too many included.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 300 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    @Test
    public void setupFindsSubscriptionsSupportedOrNot() {
        assertTrue(setUp().isSuccess());
        assertTrue(helper.subscriptionsSupported);

        // subscriptionsSupported is found during setup, so a fresh helper has to be set up again
        // to see the switch turned off.
        StoreBillingService.subscriptionsSupported = false;
        helper = new InAppBillingHelper(app);
        assertTrue(setUp().isSuccess());
        assertFalse(helper.subscriptionsSupported);
    }

    @Test
    public void inventoryOfOwnedItemsAcrossPages() throws Exception {
        // With pages of 2, the three inapp purchases span two pages, so c is found only if the
        // query reads past the first page.
        StoreBillingService.pageSize = 2;
        for (String sku : new String[] { "a", "b", "c" }) StoreBillingService.addPurchase("inapp", purchase(sku, "t" + sku), "sig");
        StoreBillingService.addPurchase("subs", purchase("monthly", "tm"), "sig");
        setUp();

        IabInventory inv = helper.queryInventory(false, null, null);
        // Sorted because the order across pages is not asserted.
        assertEquals(Arrays.asList("a", "b", "c"), sorted(inv.getSkus("inapp")));
        assertEquals(Collections.singletonList("monthly"), inv.getSkus("subs"));
        assertEquals("tb", inv.purchaseMap.get("b").getPurchaseToken());
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void detailsOfMoreSkusAskedInBlocksOf15() throws Exception {
        // 20 inapp SKUs plus the one subs SKU give the 21 details entries asserted below; 20 is
        // more than 15, so the lookup has to cover more than one block.
        List<String> skus = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            skus.add("sku" + i);
            StoreBillingService.addSku("inapp", "{\"productId\":\"sku" + i + "\",\"price\":\"1\"}");
        }
        StoreBillingService.addSku("subs", "{\"productId\":\"monthly\"}");
        setUp();

        helper.queryInventoryAsync(true, skus, Collections.singletonList("monthly"), (r, inv) -> {
            results.add(r);
            results.add(inv);
        });
        // The callback adds the result and then the inventory, so two entries mean it ran once.
        await(2);
        IabInventory inv = (IabInventory) results.get(1);
        assertTrue(((BillingResult) results.get(0)).isSuccess());
        assertEquals(21, inv.skuMap.size());
        assertEquals("subs", inv.skuMap.get("monthly").itemType);
    }

    private void launch(String sku) {
        // Request code 1001 is the one that storeAnswersThatHoldNoPurchase feeds back to App by
        // hand; each launch adds two entries, the response code and then the purchase.
        helper.launchPurchaseFlow(app, sku, "inapp", 1001, (r, s, p) -> {
            results.add(r.responseCode);
            results.add(p);
        }, "payload");
    }

    /** The host's part: Android opens the screen that App's intent sender names and hands its result to App. */
    private void playTheStoreScreen() {
        // The purchase must have been started through an intent sender; the intent saved in its
        // pending intent names the screen to build.
        ShadowActivity.IntentSenderRequest request = shadowOf(app).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals(StorePurchaseActivity.class.getName(), screen.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(StorePurchaseActivity.class, screen).setup().get();
        app.onActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    @Test
    public void aPurchaseThroughTheStoreScreenUnpaidThenPaid() throws Exception {
        setUp();
        launch("gold");
        // The second launch comes while the first is still pending, so its ALREADY_IN_PROCESS
        // entries come before the first launch's outcome.
        launch("gold");
        // Unpaid, the store screen's answer is reported as a user cancel with no purchase, and
        // nothing is owned afterwards.
        playTheStoreScreen();
        assertEquals(Arrays.asList(InAppBillingHelper.BILLING_RESULT_ALREADY_IN_PROCESS, null,
                InAppBillingHelper.BILLING_RESULT_USER_CANCELED, null), results);
        assertTrue(helper.queryInventory(false, null, null).getSkus("inapp").isEmpty());

        results.clear();
        // setPaid lets the next screen complete the purchase; the token handed back must match the
        // one a fresh inventory query lists.
        StoreBillingService.setPaid("gold");
        launch("gold");
        playTheStoreScreen();
        assertEquals(InAppBillingHelper.BILLING_RESULT_OK, results.get(0));
        IabInventory.Purchase purchase = (IabInventory.Purchase) results.get(1);
        assertEquals("gold", purchase.getProductId());
        assertEquals(purchase.getPurchaseToken(),
                helper.queryInventory(false, null, null).purchaseMap.get("gold").getPurchaseToken());
    }

    @Test
    public void storeAnswersThatHoldNoPurchase() {
        setUp();
        launch("gold");
        // No data intent at all is reported as BAD_RESPONSE.
        app.onActivityResult(1001, Activity.RESULT_OK, null);
        // A long RESPONSE_CODE of 7 is passed through as 7.
        app.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7L));
        // Code 0 with no purchase data is reported as UNKNOWN_ERROR.
        app.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        // Purchase data that does not parse as JSON is reported as BAD_RESPONSE.
        app.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{").putExtra("INAPP_DATA_SIGNATURE", "sig"));
        // Request code 5 is not 1001, so the helper declines it and nothing is added to results.
        assertFalse(InAppBillingHelper.handleActivityResult(5, Activity.RESULT_OK, null));

        assertEquals(Arrays.asList(InAppBillingHelper.BILLING_RESULT_BAD_RESPONSE, null, 7, null,
                InAppBillingHelper.BILLING_RESULT_UNKNOWN_ERROR, null, InAppBillingHelper.BILLING_RESULT_BAD_RESPONSE, null),
                results);
    }

    @Test
    public void historyAndConsumingHeldAndUnknownPurchases() throws Exception {
        StoreBillingService.addPurchase("inapp", purchase("gold", "tg"), "sig");
        setUp();

        helper.queryPurchaseHistoryAsync((r, purchases) -> results.add(purchases));
        await(1);
        List<?> history = (List<?>) results.remove(0);
        assertEquals(1, history.size());

        // One purchase the store holds, one it does not own, and one whose JSON has no
        // purchaseToken; each gets its own result, in input order.
        List<IabInventory.Purchase> consume = Arrays.asList((IabInventory.Purchase) history.get(0),
                new IabInventory.Purchase("inapp", purchase("silver", "ts"), "sig"),
                new IabInventory.Purchase("inapp", "{\"productId\":\"x\"}", "sig"));
        helper.consumeAsync(consume, (p, r) -> results.addAll(r));
        await(3);
        assertEquals(InAppBillingHelper.BILLING_RESULT_OK, ((BillingResult) results.get(0)).responseCode);
        assertEquals(StoreBillingService.RESULT_ITEM_NOT_OWNED, ((BillingResult) results.get(1)).responseCode);
        assertEquals(InAppBillingHelper.BILLING_RESULT_NO_TOKEN, ((BillingResult) results.get(2)).responseCode);
        // Consuming the held purchase removes it from what the store lists.
        assertTrue(helper.queryInventory(false, null, null).getSkus("inapp").isEmpty());

        helper.dispose();
        assertNull(helper.billingService);
        assertTrue(helper.disposed);
    }

    @Test
    public void responseCodesAsIntegerOrLongOrMissing() {
        Bundle bundle = new Bundle();
        // A bundle without RESPONSE_CODE reads as 0, a long is read as an int, and putInt replaces
        // the long under the same key, so 5 is read.
        assertEquals(0, helper.getResponseCode(bundle));
        bundle.putLong("RESPONSE_CODE", 6L);
        assertEquals(6, helper.getResponseCode(bundle));
        bundle.putInt("RESPONSE_CODE", 5);
        assertEquals(5, helper.getResponseCode(bundle));
    }
}
