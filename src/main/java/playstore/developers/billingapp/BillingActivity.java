/*
 * Runs a shop bill. Each item code maps, in the default shared preferences, to a
 * "Name,Qty,Messure,Price" record, and each billed item is appended to three parallel lists of
 * product, quantity and price that are written through TinyDB under fixed keys. Codes reach the
 * lookup from a portrait barcode scanner, whose results return through onActivityResult, or from a
 * typed-code dialog. Both paths scale the record price by the entered quantity, then rebuild the
 * list view and the total. Records are added one by one from a menu dialog, whose code field a
 * scan can fill by way of the fromQRadd flag, or in bulk from a picked text file returned under
 * FILE_SELECT_CODE. The menu also clears the bill and shares a screenshot of it, and banner and
 * interstitial ads are loaded around the screen.
 */
package playstore.developers.billingapp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

public class BillingActivity extends AppCompatActivity {
    TextView tvTotalAmount;
    FloatingActionButton fabCart;
    TinyDB tinydb;
    /**
     * Launches the barcode scanner with the portrait capture screen set in onCreate. Every scan
     * result comes back through onActivityResult.
     */
    private IntentIntegrator qrScan;
    /**
     * The default shared preferences hold every code record and also the IsFirstTime and
     * LastAddedCode values. The single editor below is reused for all writes, and each write is
     * committed synchronously with commit().
     */
    SharedPreferences mPrefs;
    SharedPreferences.Editor editor;
    /**
     * Loaded only from onBackPressed. The listener set in onCreate shows it as soon as a load
     * completes.
     */
    InterstitialAd mInterstitialAd;
    private AdView mAdView;

    /**
     * Set just before a scan is launched from the add-code dialog, so that onActivityResult hands
     * the scanned text back to that dialog instead of billing it. It is cleared as soon as that
     * result, or an empty result, arrives.
     */
    Boolean fromQRadd = false;
    /**
     * The three lists are parallel: index i in each describes the same bill line. Every add path
     * appends the price first, then the product, then the quantity, and every clear empties all
     * three, so they stay the same length.
     */
    ArrayList<String> ProductList = new ArrayList<>();
    ArrayList<String> QtyList = new ArrayList<>();
    ArrayList<String> PriceList = new ArrayList<>();

    private static final String TAG = "MainActivity";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Read and write access are requested together, although only write access is checked before
     * asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        // The permission prompt is asynchronous, so the rest of setup runs without waiting for the
        // user's answer.
        verifyStoragePermissions(this);

        fabCart = findViewById(R.id.fabCart);
        mAdView = findViewById(R.id.adView);
        // The banner ad is requested once at startup. Interstitial requests happen only on back
        // press.
        AdRequest adRequest_banner = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest_banner);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        // Showing from onAdLoaded means the interstitial appears whenever a load started in
        // onBackPressed completes.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        qrScan = new IntentIntegrator(this);
        // Scans from every path in this activity use the portrait capture activity.
        qrScan.setCaptureActivity(CaptureActivityPortrait.class);
        // The preferences and the editor must be ready before FirsttimeDialog below and before any
        // dialog or scan result that reads or writes records.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = mPrefs.edit();
        TinyDB tinydb = new TinyDB(this);
        // The bill saved by earlier add or clear actions is restored here under the same three
        // keys they write.
        ProductList = tinydb.getListString("ProductList");
        QtyList = tinydb.getListString("QtyList");
        PriceList = tinydb.getListString("PriceList");
        RecyclerView recyclerView = findViewById(R.id.rv_Items);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets the live lists and the total view. Each later change builds a new
        // layout manager and adapter over the same lists in the same way.
        CustomAdapter customAdapter = new CustomAdapter(this, ProductList, QtyList, PriceList, tvTotalAmount);
        recyclerView.setAdapter(customAdapter);
        // The total is computed from the restored prices, so a reopened bill shows its old sum at
        // once.
        totalPrice();
        FirsttimeDialog();
        fabActions();
    }

    /**
     * Checks only the write permission. If it is not granted, both storage permissions are
     * requested under REQUEST_EXTERNAL_STORAGE, and the answer arrives later through the
     * platform's permission callback.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Shows the interstitial only if a load has finished. Otherwise it does nothing, and nothing
     * is retried.
     */
    private void  showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

    }

    @Override
    public void onBackPressed() {
        // The ad load is started before the normal back handling, and the listener shows the ad
        // once it arrives.
        AdRequest adRequest_int = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest_int);
        super.onBackPressed();
    }

    /**
     * Shows the welcome dialog only while IsFirstTime is absent or true.
     */
    void FirsttimeDialog() {
        Boolean IsfirstTime = mPrefs.getBoolean("IsFirstTime", true);
        if (IsfirstTime) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("Welcome:");
            builder1.setMessage("First you have to add the QR code details using the menu options, " +
                    "then you can add items to the bill using soft keypad or Scanner.");
            builder1.setCancelable(false);
            View view = getLayoutInflater().inflate(R.layout.scan_layout, null);
            TextView qrText = view.findViewById(R.id.qrText);
            qrText.setText("");
            builder1.setPositiveButton(
                    "Start",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder1.create();
            alert.show();

            // The flag is cleared as soon as the dialog is shown, not when Start is pressed, so
            // the dialog appears at most once even if the app is closed with it still open.
            editor.putBoolean("IsFirstTime", false);
            editor.commit();

        }
    }

    /**
     * Wires the cart button and the two buttons it reveals. The scanner and keyboard buttons are
     * disabled whenever their layouts are hidden and enabled when they are shown, so hidden
     * buttons take no taps.
     */
    void fabActions() {
        final FloatingActionButton fabKeyboard = findViewById(R.id.fabKeyboard);
        final FloatingActionButton fabScanner = findViewById(R.id.fabScanner);
        final LinearLayout ScannerLayout = findViewById(R.id.ScannerLayout);
        final LinearLayout KeyboardLayout = findViewById(R.id.KeyboardLayout);

        final Animation showLayout = AnimationUtils.loadAnimation(this, R.anim.show_fabs);
        final Animation hideLayout = AnimationUtils.loadAnimation(this, R.anim.hide_fabs);
        final Animation fab_cart_big = AnimationUtils.loadAnimation(this, R.anim.fab_cart_big);
        final Animation fab_cart_small = AnimationUtils.loadAnimation(this, R.anim.fab_cart_small);


        fabCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layouts count as open only when both are visible. Any other mix takes the
                // else branch and reopens both.
                if (ScannerLayout.getVisibility() == View.VISIBLE && KeyboardLayout.getVisibility() == View.VISIBLE) {
                    fabKeyboard.setEnabled(false);
                    fabScanner.setEnabled(false);
                    fabCart.startAnimation(fab_cart_big);
                    ScannerLayout.startAnimation(hideLayout);
                    KeyboardLayout.startAnimation(hideLayout);
                    ScannerLayout.setVisibility(View.INVISIBLE);
                    KeyboardLayout.setVisibility(View.INVISIBLE);
                } else {
                    fabKeyboard.setEnabled(true);
                    fabScanner.setEnabled(true);
                    fabCart.startAnimation(fab_cart_small);
                    ScannerLayout.setVisibility(View.VISIBLE);
                    KeyboardLayout.setVisibility(View.VISIBLE);
                    // Visibility is set before the show animation starts, so the animation runs on
                    // views that are already visible.
                    ScannerLayout.startAnimation(showLayout);
                    KeyboardLayout.startAnimation(showLayout);
                }

            }
        });

        fabScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing the scanner first collapses the menu the same way the cart toggle does,
                // then hands off to the scanner. Its result is billed unless fromQRadd is set.
                ScannerLayout.startAnimation(hideLayout);
                KeyboardLayout.startAnimation(hideLayout);
                fabCart.startAnimation(fab_cart_big);
                ScannerLayout.setVisibility(View.INVISIBLE);
                KeyboardLayout.setVisibility(View.INVISIBLE);
                fabKeyboard.setEnabled(false);
                fabScanner.setEnabled(false);
                qrScan.initiateScan();
            }
        });
        fabKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapses the menu like the scanner button, then opens the typed-code dialog.
                ScannerLayout.startAnimation(hideLayout);
                KeyboardLayout.startAnimation(hideLayout);
                fabCart.startAnimation(fab_cart_big);
                ScannerLayout.setVisibility(View.INVISIBLE);
                KeyboardLayout.setVisibility(View.INVISIBLE);
                fabKeyboard.setEnabled(false);
                fabScanner.setEnabled(false);
                fabKeyboardDialog();
            }

            // Builds a fresh typed-code dialog. The Add button calls this method again, so items
            // can be entered one after another until Cancel is pressed.
            void fabKeyboardDialog() {

                final AlertDialog.Builder builder1 = new AlertDialog.Builder(BillingActivity.this);
                builder1.setTitle("Enter code here :");
                builder1.setMessage("");
                builder1.setCancelable(false);
                View viewKeyboard = getLayoutInflater().inflate(R.layout.keybord_layout, null);
                final EditText qrText = viewKeyboard.findViewById(R.id.qrText);
                final TextView productText = viewKeyboard.findViewById(R.id.productText);
                final TextView tv_QtyText = viewKeyboard.findViewById(R.id.tv_QtyText);
                final EditText et_Qty = viewKeyboard.findViewById(R.id.et_Quantity);
                final TextView MessureText = viewKeyboard.findViewById(R.id.tv_Messure);
                final TextView PriceText = viewKeyboard.findViewById(R.id.PriceText);
                tv_QtyText.setText("Quantity:");
                // The quantity label and field stay hidden until the typed code matches a
                // four-field record.
                tv_QtyText.setVisibility(View.INVISIBLE);
                et_Qty.setVisibility(View.INVISIBLE);

                qrText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Every keystroke looks up the whole typed text as a preference key.
                        // "NotFound" is the default used when the key is absent. matches() with
                        // this pattern succeeds only on that exact string. A record without
                        // exactly four fields is shown as not found, as Add ignores it.
                        String qrDetails = mPrefs.getString(s.toString(), "NotFound");
                        if (qrDetails.matches("NotFound") || qrDetails.split(",").length != 4) {
                            et_Qty.setVisibility(View.INVISIBLE);
                            tv_QtyText.setVisibility(View.INVISIBLE);
                            productText.setText("");
                            et_Qty.setText("");
                            MessureText.setText("");
                            PriceText.setText("");
                        } else {
                            String[] rows = qrDetails.split(",");
                            et_Qty.setVisibility(View.VISIBLE);
                            tv_QtyText.setVisibility(View.VISIBLE);
                            productText.setText("Product  : " + rows[0]);
                            et_Qty.setText(rows[1]);
                            MessureText.setText(rows[2]);
                            PriceText.setText("Price      : " + rows[3]);
                            final ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                            // A 150 ms pip at full volume confirms a match. The generator is
                            // released once the pip is over.
                            toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                            qrText.postDelayed(new Runnable() {
                                public void run() {
                                    toneGen1.release();
                                }
                            }, 150);
                            // The soft keyboard is hidden on a match, so the found product and
                            // quantity can be seen without it.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(qrText.getApplicationWindowToken(), 0);
                        }
                    }
                });

                builder1.setView(viewKeyboard);
                builder1.setPositiveButton(
                        "Add",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The record is looked up again from the code field's current
                                // text, so the value that counts is the one in the field when Add
                                // is pressed. A missing record, or one without four fields, adds
                                // nothing.
                                String qrDetails = mPrefs.getString(qrText.getText().toString(), "NotFound");
                                if (!qrDetails.matches("NotFound")) {
                                    String[] rows = qrDetails.split(",");
                                    if (rows.length == 4) {
                                        try {
                                            // The stored price is for the stored quantity and is
                                            // scaled in proportion. With "Sugar,1,kg,40" and 2.5
                                            // entered, the line price is 40 * (2.5 / 1) = 100.0.
                                            // The price is added first, so a quantity that does
                                            // not parse adds nothing.
                                            PriceList.add(String.valueOf(Float.parseFloat(rows[3]) * (Float.parseFloat(et_Qty.getText().toString()) / Float.parseFloat(rows[1]))));
                                            ProductList.add(rows[0]);
                                            QtyList.add(et_Qty.getText().toString() + " " + rows[2]);
                                            final TinyDB tinydb = new TinyDB(BillingActivity.this);
                                            tinydb.putListString("ProductList", ProductList);
                                            tinydb.putListString("QtyList", QtyList);
                                            tinydb.putListString("PriceList", PriceList);
                                            RecyclerView recyclerView = findViewById(R.id.rv_Items);
                                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                                            recyclerView.setLayoutManager(linearLayoutManager);

                                            CustomAdapter customAdapter = new CustomAdapter(BillingActivity.this, ProductList, QtyList, PriceList, tvTotalAmount);
                                            recyclerView.setAdapter(customAdapter);
                                            totalPrice();
                                        } catch (NumberFormatException e) {
                                            Toast.makeText(BillingActivity.this, "Invalid quantity", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                // This runs whether or not an item was added, and it opens a new
                                // empty dialog for the next code.
                                dialog.cancel();
                                fabKeyboardDialog();
                            }
                        });
                builder1.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder1.create();
                alert.show();
                // Forces the soft keyboard open so the code can be typed straight away.
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }

    /**
     * Sums the price strings and shows the result as a float string. For example, "100.0" and
     * "40.0" give "140.0", and an empty bill gives "0.0". Every entry was written by
     * String.valueOf(float), so each one parses.
     */
    void totalPrice() {
        float total = 0;
        for (int i = 0; i < PriceList.size(); i++) {
            total += Float.parseFloat(PriceList.get(i));
        }
        tvTotalAmount.setText(String.valueOf(total));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    String fileString = "";
                    // The file must have a path ending in exactly "txt". Otherwise it is skipped
                    // with no message, and the break below is still reached.
                    if (getExtensionFromUri(uri).matches("txt")) {
                        try {
                            // The content resolver opens both the picker's content Uris and file
                            // Uris.
                            fileString = convertStreamToString(getContentResolver().openInputStream(uri));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "File could not be read", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // convertStreamToString ends every line with "\n", whatever line ending
                        // the file used, so splitting on "\n" yields one entry per line.
                        String[] rows = fileString.split("\n");
                        for (int i=0; i< rows.length; i++){
                            // The text before the first ':' is the code and the next part is the
                            // record. Anything after a second ':' is dropped, and a line without
                            // a record is skipped.
                            String[] qrAndDetails = rows[i].split(":");
                            if (qrAndDetails.length < 2) {
                                continue;
                            }
                            String qr = qrAndDetails[0];
                            String Details = qrAndDetails[1];
                            // An existing key is overwritten, so a repeated code in the file, or
                            // one already stored, keeps the last record read. For example,
                            // "1254:Sugar,1,kg,40" stores "Sugar,1,kg,40" under "1254".
                            editor.putString(qr, Details);
                            editor.commit();
                        }
                        // The whole file content is written to the debug log after import.
                        Log.d("Ext", "File data: " + fileString);

                    }
                    break;
                }
                // a cancelled file selection falls through to the scanner result handling
            default:
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    // No contents means the scan ended without a code. This also ends the
                    // scan-bill-scan loop started by ResultDialog.
                    if (result.getContents() == null) {
                        // A scan from the add-code dialog that ends without a code leaves the
                        // next scan to billing.
                        fromQRadd = false;
                        Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
                    } else {
                        // A scan started from the add-code dialog reopens that dialog with the
                        // code filled in, and nothing is billed.
                        if (fromQRadd) {
                            fromQRadd = false;
                            menuAddQrcodeDialog(result.getContents());
                        } else {
                            String qrcode = result.getContents();
                            String qrDetails = mPrefs.getString(qrcode, "NotFound");
                            if (qrDetails.matches("NotFound")) {
                                Toast.makeText(this, "Item not found, ", Toast.LENGTH_LONG).show();
                                // Unknown codes restart the scanner at once, so scanning continues
                                // until a scan ends without a code.
                                qrScan.initiateScan();

                            } else {
                                ResultDialog(qrcode, qrDetails);
                            }
                        }
                        // The raw scanned text is shown for every scan that returned a code, on
                        // both paths.
                        Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }


    /**
     * Returns the text after the last '.' in the Uri path. "/docs/codes.txt" gives "txt". A path
     * with no '.' gives the whole path, because lastIndexOf returns -1 and the substring then
     * starts at 0. A null path throws inside the try, and the default string is returned.
     */
    public String getExtensionFromUri(Uri fileUri) {
        String filePath = fileUri.getPath();
        String extension = "no extension";
        try {
            extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        } catch (Exception e) {
        }
        return extension;
    }

    /**
     * Shows the scanned record for confirmation when it has exactly four fields. Otherwise it
     * reports the item as not found and rescans. Every way out of the dialog starts the scanner
     * again, so scanning continues item after item.
     */
    void ResultDialog(String qrcode, String qrDetails) {
        final String[] rows = qrDetails.split(",");
        if (rows.length == 4) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("Scaned Item:");
            builder1.setMessage("Press Add to add item to list ");
            builder1.setCancelable(false);
            final View view = getLayoutInflater().inflate(R.layout.scan_layout, null);
            TextView qrText = view.findViewById(R.id.qrText);
            final TextView productText = view.findViewById(R.id.productText);
            final EditText et_Quantity = view.findViewById(R.id.et_Quantity);
            TextView tv_Messure = view.findViewById(R.id.tv_Messure);
            TextView PriceText = view.findViewById(R.id.PriceText);
            qrText.setText(qrcode);
            productText.setText("Product  : " + rows[0]);
            et_Quantity.setText(rows[1]);
            // The cursor is put after the base quantity, so typing appends to it rather than
            // replacing it.
            et_Quantity.setSelection(et_Quantity.getText().length());
            tv_Messure.setText(rows[2]);
            PriceText.setText("Price      : " + rows[3]);
            builder1.setView(view);
            builder1.setPositiveButton(
                    "Add Item",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The line price is scaled from the record price by entered
                                // quantity divided by base quantity, as in the keyboard dialog,
                                // and is added first, so a quantity that does not parse adds
                                // nothing.
                                PriceList.add(String.valueOf(Float.parseFloat(rows[3]) * (Float.parseFloat(et_Quantity.getText().toString()) / Float.parseFloat(rows[1]))));
                                ProductList.add(rows[0]);
                                QtyList.add(et_Quantity.getText().toString() + " " + rows[2]);
                                final TinyDB tinydb = new TinyDB(BillingActivity.this);
                                tinydb.putListString("ProductList", ProductList);
                                tinydb.putListString("QtyList", QtyList);
                                tinydb.putListString("PriceList", PriceList);
                                RecyclerView recyclerView = findViewById(R.id.rv_Items);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                                recyclerView.setLayoutManager(linearLayoutManager);
                                CustomAdapter customAdapter = new CustomAdapter(BillingActivity.this, ProductList, QtyList, PriceList, tvTotalAmount);
                                recyclerView.setAdapter(customAdapter);
                                totalPrice();
                            } catch (NumberFormatException e) {
                                Toast.makeText(BillingActivity.this, "Invalid quantity", Toast.LENGTH_LONG).show();
                            }
                            // Scanning resumes after Add even when the quantity was rejected.
                            dialog.cancel();
                            qrScan.initiateScan();

                        }
                    });
            builder1.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            qrScan.initiateScan();
                        }
                    });
            AlertDialog alert = builder1.create();
            alert.show();

        } else {
            // A record with more or fewer than four fields is treated like a missing one.
            Toast.makeText(this, "Item not found, ", Toast.LENGTH_LONG).show();
            qrScan.initiateScan();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true. Anything else is left to the superclass.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.New) {
            menuNew();
        } else if (id == R.id.add_qr_code) {
            menuAddQrcodeDialog("");
        } else if (id == R.id.add_qr_code_list) {
            menuAddQrcodeList();
        } else if (id == R.id.add_screen_share) {
            // The cart button is hidden before the capture so it is not in the image, and
            // takeScreenshot shows it again.
            fabCart.setVisibility(View.INVISIBLE);
            takeScreenshot();
        } else if (id == R.id.buy_pro) {
            // Opens the store search for the pro package.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:playstore.developers.billingapppro")));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Saves the current window as a full-quality JPEG in external storage root, named from the
     * current time to the second using a 12-hour hour field, then offers it for sharing. Any
     * failure is printed and ignored, and the cart button is shown again in every case.
     */
    private void takeScreenshot() {
        Date now = new Date();
        CharSequence date = DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);

        try {
            String mPath = Environment.getExternalStorageDirectory().toString() + "/" + date + ".jpg";

            View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            // The bitmap is created from the drawing cache before caching is turned off, since
            // turning it off releases the cache.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            openScreenshot(imageFile);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        fabCart.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the saved image through an app-chooser using a file Uri to the JPEG.
     */
    private void openScreenshot(File imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri = Uri.fromFile(imageFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Send bill via"));
}

    /**
     * Asks before wiping the bill. Start New empties all three lists, writes the empty lists back
     * under the same keys and resets the view and the total to "0.0".
     */
    void menuNew() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("New:");
        builder1.setMessage("Do you want to start new billing..? ");
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "Start New",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ProductList.clear();
                        QtyList.clear();
                        PriceList.clear();
                        TinyDB tinydb = new TinyDB(BillingActivity.this);
                        tinydb.putListString("ProductList", ProductList);
                        tinydb.putListString("QtyList", QtyList);
                        tinydb.putListString("PriceList", PriceList);
                        RecyclerView recyclerView = findViewById(R.id.rv_Items);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                        recyclerView.setLayoutManager(linearLayoutManager);
                        CustomAdapter customAdapter = new CustomAdapter(BillingActivity.this, ProductList, QtyList, PriceList, tvTotalAmount);
                        recyclerView.setAdapter(customAdapter);
                        totalPrice();
                    }
                });
        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder1.create();
        alert.show();
    }

    /**
     * Collects one code record and stores it under the code. The code field is prefilled with the
     * given text: empty from the menu and after each Add, or a scanned code when reopened by
     * onActivityResult.
     */
    void menuAddQrcodeDialog(String Result) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        View viewQRadd = getLayoutInflater().inflate(R.layout.add_qrcode_layout, null);
        final EditText et_qrcode = viewQRadd.findViewById(R.id.et_qrcode);
        final EditText et_itemName = viewQRadd.findViewById(R.id.et_itemName);
        final EditText et_Quantity = viewQRadd.findViewById(R.id.et_Quantity);
        final EditText et_QuantityIn = viewQRadd.findViewById(R.id.et_QuantityIn);
        final EditText et_Price = viewQRadd.findViewById(R.id.et_Price);
        final ImageButton ib_qrScan = viewQRadd.findViewById(R.id.ib_qrScan);
        et_qrcode.setText(Result);

        builder1.setTitle("Add QR code");
        // The message shows the code saved by the most recent Add, or a default note before any
        // Add.
        String LastAddedCode = mPrefs.getString("LastAddedCode", "No QR codes added");
        builder1.setMessage("\nLast added Code:" + LastAddedCode);
        builder1.setCancelable(false);
        builder1.setView(viewQRadd);

        builder1.setPositiveButton(
                "Add",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The four fields are joined with commas and are not checked. A name
                        // holding a comma gives a record with more than four fields, which both
                        // billing lookups treat as not found.
                        String itemDetails = et_itemName.getText() + "," + et_Quantity.getText() + "," + et_QuantityIn.getText() + "," + et_Price.getText();
                        String itemQRcode = "" + et_qrcode.getText();
                        editor.putString(itemQRcode, itemDetails);
                        editor.putString("LastAddedCode", itemQRcode);
                        editor.commit();
                        Toast.makeText(getBaseContext(), "Item added!!", Toast.LENGTH_LONG).show();
                        // A new blank dialog opens after each save, so several codes can be
                        // entered in a row.
                        menuAddQrcodeDialog("");
                    }
                });
        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder1.create();
        alert.show();
        // The scan button sets fromQRadd before launching the scanner and closes this dialog. The
        // scan result then opens a new one, so fields typed here beforehand are not carried over.
        ib_qrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromQRadd = true;
                qrScan.initiateScan();
                alert.cancel();
            }
        });
    }

    /**
     * The switch in onActivityResult matches this request code to the record-file import.
     */
    private static final int FILE_SELECT_CODE = 0;

    /**
     * Explains the "code:Name,Qty,Messure,Price" line format before opening the file picker. Only
     * the text before the first ':' and the part after it are used.
     */
    void menuAddQrcodeList() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Add QR code List:");
        builder1.setMessage("Select a text file formatted as\n"
                + "QR:Name,Qty,Messure,Price"
                + "\n\n"
                + "Eg: "
                + "\n"
                + "1254:Sugar,1,kg,40 "
                + "\n"
                + "1255:Cocunet oil,1,Litter,235"
                + "\n"
                + " etc..."
                + "\n"
                + " \n"
                + "WARNIG:\n"
                + "Incorrect format may cause problems.");
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "Select File",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showFileChooser();
                    }
                });
        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder1.create();
        alert.show();
    }

    /**
     * Any type of file can be picked. The txt check in onActivityResult filters it later, and
     * CATEGORY_OPENABLE asks only for items that can be opened as a stream.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a text File"), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads a whole file from a path into one string, with "\n" after each line.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Reads the stream line by line with the platform default charset and adds "\n" after every
     * line, including the last. An empty stream gives an empty string, and closing the reader also
     * closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}
