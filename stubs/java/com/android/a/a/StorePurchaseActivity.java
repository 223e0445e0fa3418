// Stand-in for the app store's purchase screen, which the store's buy intent opens. It answers
// unpaid (RESULT_CANCELED) unless a test's own call on StoreBillingService has set the SKU to be
// paid; then the store holds the purchase as owned and the screen returns it with its signature.
package com.android.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StorePurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String[] purchase = StoreBillingService.buy(request.getStringExtra("sku"), request.getStringExtra("type"),
                request.getStringExtra("developerPayload"));
        if (purchase == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", StoreBillingService.RESULT_USER_CANCELED));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", StoreBillingService.RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[1]).putExtra("INAPP_DATA_SIGNATURE", purchase[2]));
        }
        finish();
    }
}
