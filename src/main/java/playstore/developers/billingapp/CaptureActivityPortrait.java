/*
 * Declares a portrait capture screen that inherits the scanner library's CaptureActivity
 * unchanged.
 */
package playstore.developers.billingapp;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
