/*
 * Tests StoreActivity's donate tile against the billing client held by BillingManager. setUp marks
 * ads as shown and initialises BillingManager before each test. clientField reaches
 * BillingManager's private static billingClient by reflection, so a test can read that client or
 * swap in a TestBilling client that offers SKUs. findText walks the view tree for a TextView with
 * exactly the given text. tileOf climbs from that view to its enclosing TileView, so the whole
 * tile can be clicked.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class StoreActivityTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts unpaid, since the purchase test clears this static flag.
        AppSettings.adsShown = true;
        BillingManager.init(app);
    }

    private static Field clientField() throws Exception {
        Field field = BillingManager.class.getDeclaredField("billingClient");
        // getDeclaredField finds the field whatever its access, and setAccessible lets the tests
        // call get and set on it; they pass null as the receiver because the field is static.
        field.setAccessible(true);
        return field;
    }

    private StoreActivity openStore() {
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares against the CharSequence itself, so styled text with the same
        // characters also matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View tileOf(View view) {
        // Walks up through parents until a TileView is reached, so the click goes to the tile
        // rather than to its title text.
        while (!(view instanceof com.da.terminal.dashboard.TileView))
            view = (View) view.getParent();
        return view;
    }

    /** Unpaid: the donate tile offers to remove ads; its SKU query gets no details and says so. */
    @Test
    public void unpaidStoreOffersRemoveAdsAndReportsPlayUnavailable() {
        StoreActivity activity = openStore();
        View root = activity.getWindow().getDecorView();
        TextView title = findText(root, "Remove ads");
        assertNotNull(title);
        assertNotNull(findText(root, "by donating"));

        tileOf(title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click and an idle, the failed SKU query leaves this message on screen while
        // ads stay on.
        assertNotNull(findText(root, "Google Play unavailable."));
        assertTrue(AppSettings.adsShown);
    }

    /** A purchase completed by the test turns ads off, "keychain" shows the key chain again. */
    @Test
    public void purchaseTurnsAdsOffAndStoreOffersDonate() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("Globals", Context.MODE_PRIVATE);
        // commit writes synchronously, so the key is already stored when the purchase runs and its
        // removal can be seen.
        prefs.edit().putBoolean("hideKeyChain", true).commit();
        // Completes a purchase of "keychain" on the client BillingManager currently holds; this
        // alone must turn ads off and clear hideKeyChain.
        TestBilling.completePurchase((BillingClient) clientField().get(null), "keychain");

        assertFalse(AppSettings.adsShown);
        assertFalse(prefs.contains("hideKeyChain"));
        // The store is opened only after the purchase, so its tiles are built from the paid state.
        View root = openStore().getWindow().getDecorView();
        assertNotNull(findText(root, "Donate"));
        assertEquals(null, findText(root, "Remove ads"));
    }

    /** With offered SKUs, DonateDialog lists them cheapest first and launches the chosen one. */
    @Test
    public void donateDialogLaunchesCheapestSku() throws Exception {
        BillingClient client = TestBilling.offering((BillingClient) clientField().get(null));
        // Swapping the static client before the store opens makes the activity query the offering
        // client.
        clientField().set(null, client);
        View root = openStore().getWindow().getDecorView();
        tileOf(findText(root, "Remove ads")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] skus = app.getResources().getStringArray(R.array.donate_skus);
        // The test's own description says the cheapest SKU is listed first; the positive button
        // must launch the last entry of donate_skus.
        assertEquals(skus[skus.length - 1], TestBilling.launchedSku(client));
    }
}
