/*
 * Checks which response code each billing parser puts in the BillingException it throws when a
 * service Bundle or purchase Intent is rejected, and which inputs fail with a plain
 * RuntimeException instead. The helpers build Bundles and Intents under the same keys the parsers
 * read. code(Call) turns a thrown exception into its code and fails the test when nothing is
 * thrown. The Robolectric runner lets Bundle and Intent work in a plain JVM.
 */
package com.app.billing.iab.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.app.billing.iab.v3.response.BuyIntentResponse;
import com.app.billing.iab.v3.response.OwnedItemsResponse;
import com.app.billing.iab.v3.response.PurchaseResultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class BillingResponsesTest {
    /**
     * Purchase JSON with a product id and a token, used as INAPP_PURCHASE_DATA in the result
     * Intents.
     */
    private static final String DATA = "{\"productId\":\"com.sport.yoga.unlock_all_content\",\"purchaseToken\":\"token\"}";
    private static final String SIGNATURE = "c2lnbmF0dXJl";
    // The app's verifier: no public key is shipped.
    private static final SignatureVerifier VERIFIER = new SignatureVerifier("");

    private interface Call {
        void run() throws BillingException;
    }

    /**
     * Exceptions other than BillingException are not caught and propagate to the caller; a call
     * that succeeds becomes an AssertionError.
     */
    private static int code(Call call) {
        try {
            call.run();
        } catch (BillingException e) {
            return e.getResponseCode();
        }
        throw new AssertionError("no BillingException");
    }

    /**
     * Overloads code(Call). Lambdas resolve to code(Call) because Object is not a functional
     * interface, while literals box to this one: 3 is stored with putInt, 7L with putLong and "0"
     * with putString. Any other type fails the String cast.
     */
    private static Bundle code(Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Long) bundle.putLong("RESPONSE_CODE", (Long) value);
        else if (value instanceof Integer) bundle.putInt("RESPONSE_CODE", (Integer) value);
        else bundle.putString("RESPONSE_CODE", (String) value);
        return bundle;
    }

    /**
     * One-element item, data and signature lists under response code 0, the shape
     * OwnedItemsResponse parses.
     */
    private static Bundle owned(String data, String signature) {
        Bundle bundle = code(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("com.sport.yoga.unlock_all_content")));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(data)));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(signature)));
        return bundle;
    }

    /**
     * Successful purchase result: RESPONSE_CODE 0 as an int, plus the given data and signature,
     * each of which may be null.
     */
    private static Intent result(String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * Parsing happens in the constructor, so a rejected result throws here.
     */
    private static PurchaseResultParser parse(int resultCode, Intent data) throws BillingException {
        return new PurchaseResultParser("inapp", resultCode, data, VERIFIER);
    }

    @Test
    public void serviceResponseCodes() throws BillingException {
        // The int code 3 and the long code 7 are both read and reported unchanged.
        assertEquals(3, code(() -> new BuyIntentResponse(code(3))));
        assertEquals(7, code(() -> new BuyIntentResponse(code(7L))));
        // No code means success, but a success without BUY_INTENT is still refused.
        assertEquals(0, code(() -> new BuyIntentResponse(new Bundle())));
        // A code stored as a String is rejected with a RuntimeException, not a BillingException.
        assertThrows(RuntimeException.class, () -> new BuyIntentResponse(code("0")));

        // An error code from the service is passed through unchanged.
        assertEquals(6, code(() -> new OwnedItemsResponse("inapp", code(6), VERIFIER)));
        // Code 0 without the item lists gives -1002.
        assertEquals(-1002, code(() -> new OwnedItemsResponse("inapp", code(0), VERIFIER)));
        // Empty data and an empty signature give zero purchases and no exception.
        assertEquals(0, new OwnedItemsResponse("inapp", owned("", ""), VERIFIER).purchases.length);
    }

    @Test
    public void purchaseResultCodes() {
        // A null Intent gives -1002, while an Intent without extras fails with a RuntimeException.
        assertEquals(-1002, code(() -> parse(Activity.RESULT_OK, null)));
        assertThrows(RuntimeException.class, () -> parse(Activity.RESULT_OK, new Intent()));
        // A canceled result gives -1005 even with valid data, and an unknown result code 5 gives
        // -1006.
        assertEquals(-1005, code(() -> parse(Activity.RESULT_CANCELED, result(DATA, SIGNATURE))));
        assertEquals(-1006, code(() -> parse(5, result(DATA, SIGNATURE))));
        // A nonzero RESPONSE_CODE inside an OK result is passed through unchanged.
        assertEquals(7, code(() -> parse(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7))));
        // A missing signature gives -1008, and data that is not valid JSON, such as "{", gives
        // -1002.
        assertEquals(-1008, code(() -> parse(Activity.RESULT_OK, result(DATA, null))));
        assertEquals(-1002, code(() -> parse(Activity.RESULT_OK, result("{", SIGNATURE))));
    }
}
