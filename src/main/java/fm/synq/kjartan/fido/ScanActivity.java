/*
 * Camera screen that reads QR codes, takes the last path segment of the decoded text as a moment
 * ID, accepts it only if it is exactly 32 hex digits, and returns it as the "Moment" extra with
 * RESULT_OK. The preview starts in onResume once the camera permission is held, or after a grant,
 * and stops in onPause. scannedMomentID works as a latch: a valid ID ignores further frames until
 * finish, while an invalid one is reset to null so the next frame is tried. One toast is shared by
 * the error and success messages.
 */
package fm.synq.kjartan.fido;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.util.regex.Pattern;

public class ScanActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {

    /* ---------------------- Constants ---------------------- */
    static int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    /* ---------------------- Data ---------------------- */
    public boolean startedFromIntroActivity;
    String scannedMomentID;
    Toast theToast;

    /* ---------------------- Views ---------------------- */
    private QRCodeReaderView myDecoderView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        myDecoderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        if (myDecoderView != null) {
            myDecoderView.setOnQRCodeReadListener(this);
        }

        Intent intent = getIntent();
        startedFromIntroActivity = intent.getBooleanExtra("StartedFromIntroActivity", false);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Check if we now have permission if previously denied
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionCamera();
        } else {
            // The preview only starts with the permission held; otherwise it starts in
            // onRequestPermissionsResult once the user grants it.
            myDecoderView.getCameraManager().startPreview();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The preview is only stopped when a camera was opened, as after a denied permission there
        // may be none.
        if (myDecoderView.getCameraManager().getCamera() != null) {
            myDecoderView.getCameraManager().stopPreview();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (startedFromIntroActivity) {
            Intent i = new Intent(this, IntroActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing IntroActivity to the front instead of
            // stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if  (requestCode == MY_PERMISSIONS_REQUEST_CAMERA &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            myDecoderView.getCameraManager().startPreview();
        }
    }

    /* ---------------------- Helper methods ---------------------- */
    private void requestPermissionCamera() {
        // The request is made only when no rationale is due; when one is due, nothing is requested
        // and the preview does not start.
        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    private void showToastErrorMessage(){
        // A single toast is reused, so a stream of bad frames does not queue up toasts. It is only
        // re-shown when not already on screen. A text toast may have no view (an app that targets
        // Android 11 or later, or Robolectric's toast), and is then shown again.
        if (theToast == null) {
            theToast = Toast.makeText(this, "Incorrect QR", Toast.LENGTH_SHORT);
            theToast.show();
        } else if (theToast.getView() == null || !theToast.getView().isShown()) {
            theToast.show();
        }
    }

    private void showToastScanSuccessMessage(){
        if (theToast == null) {
            theToast = Toast.makeText(this, "Project scanned successfully", Toast.LENGTH_SHORT);
            theToast.show();
        } else {
            // The shared toast may still be showing the error text; cancelling and setting new
            // text makes the success message replace it.
            theToast.cancel();
            theToast.setText("Project scanned successfully");
            theToast.show();
        }
    }

    private boolean isScannedMomentIdValidFormat(){
        boolean isValidFormat = false;
        if (scannedMomentID != null) {
            // Pattern.matches tests the whole string, so an ID of 31 or 33 hex digits, or one with
            // any other character, is rejected.
            Pattern pattern = Pattern.compile("[a-fA-F0-9]{32}");
            boolean match = pattern.matches(pattern.pattern(), scannedMomentID);
            if (!match) {
                // Resetting to null reopens the latch in onQRCodeRead, so the next decoded frame
                // is checked.
                scannedMomentID = null;
            }
            else {
                isValidFormat = true;
            }
        }
        return isValidFormat;
    }

    /* ---------------------- QR code methods ---------------------- */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        if (scannedMomentID == null){
            Uri data = Uri.parse(text);

            if (data != null) {
                // Text with no path gives a null segment, which fails the format check and shows
                // the error toast.
                scannedMomentID = data.getLastPathSegment();

                if (!isScannedMomentIdValidFormat()) {
                    showToastErrorMessage();
                } else {
                    showToastScanSuccessMessage();
                    Answers.getInstance().logCustom(new CustomEvent("Scanned QR"));

                    if (startedFromIntroActivity) {
                        Intent intent = new Intent();
                        // Returned as the "Moment" extra, the key MainActivity reads for
                        // REQUEST_INT_SCAN and in handleIntent.
                        intent.putExtra("Moment", scannedMomentID);
                        setResult(RESULT_OK, intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("Moment", scannedMomentID);
                        setResult(RESULT_OK, intent);
                    }
                    // Finishing here closes the scanner after the first valid code; the latch in
                    // scannedMomentID keeps frames that arrive before then from being handled.
                    finish();
                }
            }
        }
    }

    @Override
    public void cameraNotFound() {

    }

    @Override
    public void QRCodeNotFoundOnCamImage() {

    }
}
