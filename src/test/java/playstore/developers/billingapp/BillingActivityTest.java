package playstore.developers.billingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Test
    public void startShowsEmptyBillAndWelcome() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        assertEquals("0.0", ((TextView) activity.findViewById(R.id.tvTotalAmount)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
    }
}
