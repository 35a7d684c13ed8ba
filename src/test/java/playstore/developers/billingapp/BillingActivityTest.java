/*
 * Drives BillingActivity under Robolectric through whole user flows and checks the total, the
 * dialogs, toasts and started intents, and what TinyDB keeps under "ProductList", "QtyList" and
 * "PriceList". The flows are typing or scanning codes, deleting lines, clearing the bill, adding
 * codes one by one or from a file, sharing and leaving. Product records sit in the default
 * SharedPreferences keyed by code. Each test calls start() first, then acts through helpers that
 * work on the latest dialog and on the intents the shadow activity records. idle() drains the main
 * looper so follow-up dialogs, toasts and intents exist before each assertion.
 */
package playstore.developers.billingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    /**
     * Default preferences holding records keyed by code; the add and import tests read them back
     * to check what was stored.
     */
    private SharedPreferences prefs;
    /**
     * Kept so restart() can take this same instance through pause, stop and destroy before
     * building a new one.
     */
    private ActivityController<BillingActivity> controller;
    /**
     * Replaced by every start(), so total(), saved() and the click helpers always act on the
     * current instance.
     */
    private BillingActivity activity;

    /**
     * "1254" and "1255" hold four comma-joined fields (name, quantity, unit, price), while "99"
     * holds only three and is expected never to be billed. commit() writes synchronously, so the
     * records exist before start() runs.
     */
    @Before
    public void storeCodes() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("1254", "Sugar,1,kg,40").putString("1255", "Cocunet oil,1,Litter,235")
                .putString("99", "Broken,1,kg").commit();
    }

    /**
     * setup() takes the activity through create, start and resume, which requests the storage
     * permission and shows the welcome dialog.
     */
    private void start() {
        controller = Robolectric.buildActivity(BillingActivity.class).setup();
        activity = controller.get();
        // The storage permission request is the first activity started.
        shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The rebuilt activity is a new instance, so any bill it shows has to be reloaded from
     * storage; this is how the persistence tests check saving.
     */
    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Clicks and results post work to the main looper; running it here lets the next dialog, toast
     * or started intent appear before the test looks for it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the most recently shown dialog is reachable, so each helper acts on whatever dialog the
     * previous step left on top.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Clicks a button of the latest dialog, then idles so whatever the handler opens next is in
     * place.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * setText fires the field's text listeners as typing would; the typed-code test relies on this
     * to see the product looked up as soon as the code is entered.
     */
    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Reads the total as Java prints a double, e.g. "0.0" or "335.0".
     */
    private String total() {
        return ((TextView) activity.findViewById(R.id.tvTotalAmount)).getText().toString();
    }

    /**
     * A fresh TinyDB reads the stored preferences rather than the adapter, so this checks what
     * survives a restart.
     */
    private ArrayList<String> saved(String key) {
        return new TinyDB(activity).getListString(key);
    }

    /**
     * fabCart must come first, because fabKeyboard is disabled while the mini buttons are hidden.
     */
    private void billTyped(String code, String quantity) {
        activity.findViewById(R.id.fabCart).performClick();
        activity.findViewById(R.id.fabKeyboard).performClick();
        AlertDialog keyboard = dialog();
        type(keyboard, R.id.qrText, code);
        // null leaves the quantity field as the dialog filled it, so "1255" is billed as 1 Litter
        // at 235.0, whereas "" is typed in and rejected with "Invalid quantity".
        if (quantity != null) {
            type(keyboard, R.id.et_Quantity, quantity);
        }
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Each call takes one intent off the shadow's queue, so a second call returns the next one or
     * null.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent startScan() {
        activity.findViewById(R.id.fabCart).performClick();
        activity.findViewById(R.id.fabScanner).performClick();
        return nextStarted();
    }

    /**
     * Returns what started after the result. For a known code this is null, since scanning resumes
     * only after the quantity dialog is answered. For a rejected code it is a new scanner intent.
     */
    private Intent scanned(Intent scan, String code) {
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();
        return nextStarted();
    }

    @Test
    public void startShowsEmptyBillAndWelcome() {
        start();
        assertEquals("0.0", total());
        assertEquals("Welcome:", title(dialog()));
        assertTrue(dialog().isShowing());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * 2.5 kg of sugar at 40 is 100.0, and one Litter of oil adds 235, giving 335.0. Resetting
     * ShadowDialog before the restart lets assertNull prove the welcome dialog is not shown again.
     */
    @Test
    public void billComesBackAfterRestartAndWelcomeOnlyFirstTime() {
        start();
        billTyped("1254", "2.5");
        billTyped("1255", null);
        ShadowDialog.reset();
        restart();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Sugar", "Cocunet oil"), saved("ProductList"));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_Items)).getAdapter().getItemCount());
        assertEquals("335.0", total());
    }

    /**
     * Hiding uses INVISIBLE, and the mini buttons are disabled as well as hidden.
     */
    @Test
    public void cartButtonShowsAndHidesMiniButtons() {
        start();
        View scanner = activity.findViewById(R.id.ScannerLayout);
        View keyboard = activity.findViewById(R.id.KeyboardLayout);
        activity.findViewById(R.id.fabCart).performClick();
        assertEquals(View.VISIBLE, scanner.getVisibility());
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertTrue(activity.findViewById(R.id.fabScanner).isEnabled());
        activity.findViewById(R.id.fabCart).performClick();
        assertEquals(View.INVISIBLE, scanner.getVisibility());
        assertEquals(View.INVISIBLE, keyboard.getVisibility());
        assertFalse(activity.findViewById(R.id.fabKeyboard).isEnabled());
    }

    /**
     * The stored price is for the stored quantity of 1 kg, so typing 2.5 gives 2.5 × 40 = 100.0,
     * and the quantity line joins the typed amount with the unit. One tone plays on the match
     * before confirming, and confirming opens a fresh code dialog for the next item.
     */
    @Test
    public void typedCodeIsBilledWithScaledPrice() {
        start();
        activity.findViewById(R.id.fabCart).performClick();
        activity.findViewById(R.id.fabKeyboard).performClick();
        AlertDialog keyboard = dialog();
        assertEquals("Enter code here :", title(keyboard));
        type(keyboard, R.id.qrText, "1254");
        assertEquals("Product  : Sugar", ((TextView) keyboard.findViewById(R.id.productText)).getText().toString());
        assertEquals("kg", ((TextView) keyboard.findViewById(R.id.tv_Messure)).getText().toString());
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.et_Quantity).getVisibility());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        type(keyboard, R.id.et_Quantity, "2.5");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("100.0"), saved("PriceList"));
        assertEquals(Arrays.asList("2.5 kg"), saved("QtyList"));
        assertEquals("100.0", total());
        assertEquals("Enter code here :", title(dialog()));
        assertTrue(dialog() != keyboard && dialog().isShowing());
    }

    /**
     * "777" has no record, "99" has too few fields and "" is no quantity; none of them reach the
     * lists, so only the oil line is billed.
     */
    @Test
    public void unknownShortOrUnquantifiedTypedCodeAddsNothing() {
        start();
        billTyped("777", null);
        billTyped("99", null);
        billTyped("1254", "");
        assertEquals("Invalid quantity", ShadowToast.getTextOfLatestToast());
        billTyped("1255", null);
        assertEquals("235.0", total());
        assertEquals(Arrays.asList("Cocunet oil"), saved("ProductList"));
        assertEquals(Arrays.asList("235.0"), saved("PriceList"));
    }

    /**
     * 3 × 40 = 120.0 is billed, and only after the quantity is confirmed does the next scanner
     * intent appear.
     */
    @Test
    public void scannedCodeIsBilledAndScanningGoesOn() {
        start();
        Intent scan = startScan();
        assertEquals(CaptureActivityPortrait.class.getName(), scan.getComponent().getClassName());
        Intent again = scanned(scan, "1254");
        assertNull(again);
        assertEquals("Scaned Item:", title(dialog()));
        type(dialog(), R.id.et_Quantity, "3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("120.0"), saved("PriceList"));
        assertEquals(Arrays.asList("3 kg"), saved("QtyList"));
        assertEquals("120.0", total());
        assertNotNull(nextStarted());
    }

    /**
     * Each rejected code toasts and immediately starts a new scanner, so the loop feeds each
     * returned intent back in. An empty quantity is refused but scanning still resumes, and a
     * cancelled scan toasts "Result Not Found" without billing anything.
     */
    @Test
    public void unknownShortUnquantifiedOrCancelledScanIsNotBilled() {
        start();
        Intent scan = startScan();
        for (String code : new String[]{"777", "99"}) {
            ShadowToast.reset();
            scan = scanned(scan, code);
            assertTrue(ShadowToast.showedToast("Item not found, "));
            assertEquals(CaptureActivityPortrait.class.getName(), scan.getComponent().getClassName());
        }
        scanned(scan, "1254");
        type(dialog(), R.id.et_Quantity, "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid quantity", ShadowToast.getTextOfLatestToast());
        scan = nextStarted();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals("0.0", total());
        assertTrue(saved("ProductList").isEmpty());
    }

    /**
     * The RecyclerView creates child views only when it is measured and laid out, so getChildAt(0)
     * needs these calls. Deleting the 100.0 sugar line leaves 235.0, and the restart shows all
     * three lists were saved without it.
     */
    @Test
    public void longPressDeletesLineAndRecomputesTotal() {
        start();
        billTyped("1254", "2.5");
        billTyped("1255", null);
        RecyclerView list = activity.findViewById(R.id.rv_Items);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        assertEquals("Delete Item:", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("235.0", total());
        restart();
        assertEquals(Arrays.asList("Cocunet oil"), saved("ProductList"));
        assertEquals(Arrays.asList("1 Litter"), saved("QtyList"));
        assertEquals("235.0", total());
    }

    /**
     * The stored lists become empty strings, which TinyDB splits into empty lists, so isEmpty
     * holds for all three.
     */
    @Test
    public void newBillEmptiesAndSaves() {
        start();
        billTyped("1254", null);
        shadowOf(activity).clickMenuItem(R.id.New);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0.0", total());
        restart();
        assertTrue(saved("ProductList").isEmpty() && saved("QtyList").isEmpty() && saved("PriceList").isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_Items)).getAdapter().getItemCount());
    }

    /**
     * The four fields are stored comma-joined under the code. The dialog then reopens with the
     * last code in its message and a cleared code field. ib_qrScan fills the code field from a
     * scan. After that scan is cancelled, a normal scan of "1254" still bills the item.
     */
    @Test
    public void addCodeStoresRecordAndScanFillsCode() {
        start();
        shadowOf(activity).clickMenuItem(R.id.add_qr_code);
        AlertDialog add = dialog();
        type(add, R.id.et_qrcode, "42");
        type(add, R.id.et_itemName, "Rice");
        type(add, R.id.et_Quantity, "5");
        type(add, R.id.et_QuantityIn, "kg");
        type(add, R.id.et_Price, "250");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rice,5,kg,250", prefs.getString("42", null));
        assertEquals("Item added!!", ShadowToast.getTextOfLatestToast());
        assertEquals("\nLast added Code:42", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("", ((EditText) dialog().findViewById(R.id.et_qrcode)).getText().toString());

        dialog().findViewById(R.id.ib_qrScan).performClick();
        scanned(nextStarted(), "43");
        assertEquals("43", ((EditText) dialog().findViewById(R.id.et_qrcode)).getText().toString());

        dialog().findViewById(R.id.ib_qrScan).performClick();
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        scanned(startScan(), "1254");
        assertEquals("Scaned Item:", title(dialog()));
    }

    /**
     * Registers the bytes with the shadow content resolver, so reading this Uri yields the given
     * text.
     */
    private Uri picked(String name, String text) {
        // The system picker hands back a content Uri, not a file path.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        return uri;
    }

    /**
     * The menu item asks for confirmation, then starts a chooser for a result; the picked Uri
     * comes back as the result's data.
     */
    private void importFile(Uri uri) {
        shadowOf(activity).clickMenuItem(R.id.add_qr_code_list);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * The ".csv" file is not imported, and an unreadable file toasts. In the ".txt" file each
     * "code:record" line is stored, while blank lines and lines without a colon are skipped. The
     * "\r\n" ending leaves no "\r" in the value, and "1254" is overwritten from price 40 to 45.
     */
    @Test
    public void importStoresEveryRecordOfReadableTextFileOnly() {
        start();
        importFile(picked("codes.csv", "5:Salt,1,kg,20\n"));
        assertNull(prefs.getString("5", null));
        importFile(Uri.fromFile(new File(activity.getCacheDir(), "gone.txt")));
        assertEquals("File could not be read", ShadowToast.getTextOfLatestToast());
        importFile(picked("codes.txt", "5:Salt,1,kg,20\n\nSugar only\n1254:Sugar,1,kg,45\r\n"));
        assertEquals("Salt,1,kg,20", prefs.getString("5", null));
        assertEquals("Sugar,1,kg,45", prefs.getString("1254", null));
    }

    /**
     * The shot is a non-empty ".jpg" in the external storage root, sent as EXTRA_STREAM of an
     * ACTION_SEND wrapped in a chooser. The cart button is still visible afterwards.
     */
    @Test
    public void shareSavesScreenshotAndSendsIt() {
        start();
        shadowOf(activity).clickMenuItem(R.id.add_screen_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Environment.getExternalStorageDirectory(), shot.getParentFile());
        assertTrue(shot.getName().endsWith(".jpg") && shot.length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabCart).getVisibility());
    }

    @Test
    public void buyProOpensStoreLink() {
        start();
        shadowOf(activity).clickMenuItem(R.id.buy_pro);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void backLeavesScreen() {
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The manifest entry for the scanner activity sets portrait. Building it with the scan intent
     * shows the ZXing barcode view.
     */
    @Test
    public void scannerScreenOpensInPortrait() throws Exception {
        start();
        Intent scan = startScan();
        ActivityInfo info = activity.getPackageManager().getActivityInfo(scan.getComponent(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, info.screenOrientation);
        CaptureActivityPortrait capture = Robolectric.buildActivity(CaptureActivityPortrait.class, scan).setup().get();
        assertNotNull(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
    }
}
