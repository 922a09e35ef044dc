package fm.synq.kjartan.fido;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.synq.kjartan.fido.MoJo.FidoUploadListener;
import fm.synq.kjartan.fido.MoJo.MoJo;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uploads the connections queued in mojo and polls the aggregated progress every 250 ms. Leaving
 * the screen is held back until clipsUploadComplete reports the end, unless nothing is queued.
 */
public class UploadActivity extends AppCompatActivity implements FidoUploadListener {
    TextView progressTextView;
    TextView infoTextView;
    ImageView uploadCompleteImage;
    ImageView uploadFailedImage;

    private int numClipsUploading;
    private boolean uploadFinished;
    private Timer timer;
    private MoJo mojo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        progressTextView = (TextView) this.findViewById(R.id.upload_textview_progress);
        infoTextView = (TextView) this.findViewById(R.id.upload_textview_info);
        uploadCompleteImage = (ImageView) this.findViewById(R.id.upload_complete_img);
        uploadFailedImage = (ImageView) this.findViewById(R.id.upload_failed_img);

        // Get MoJo instance to upload data
        mojo = MoJo.get(this, null);
        mojo.setFidoListener(this);

        // Nothing to do when no connections are waiting for upload, so Back may leave at once
        if (mojo.connectionsForUpload == null || mojo.connectionsForUpload.size() == 0) {
            uploadFinished = true;
            return;
        } else {

            numClipsUploading = mojo.connectionsForUpload.size();
            // For example, 1 gives "Uploading 1 video, please wait" and 3 gives "Uploading 3
            // videos, please wait".
            String s = (numClipsUploading == 1) ? "video" : "videos";
            String info = String.format(
                    Locale.ENGLISH,
                    "Uploading %d %s, please wait",
                    numClipsUploading,
                    s
            );
            infoTextView.setText(info);

            uploadFinished = false;

            // Start uploading the connections queued in mojo. A recreated screen finds them
            // uploading already.
            if (savedInstanceState == null) {
                mojo.startUploadingConnections();
            }

            // Setup timer to update the text in textview for upload progress
            timer = new Timer();
            // The first tick comes after 250 ms and then every 250 ms. Ticks run on the Timer's
            // own thread, so ProgressUpdateTask posts the view update to the UI thread.
            timer.schedule(new ProgressUpdateTask(), 250, 250);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onBackPressed()  {
        // While uploading, Back only sends the task to the background, so the activity and its
        // listener stay alive. After completion the listener is removed and the activity finishes.
        if (uploadFinished) {
            super.onBackPressed();
            mojo.removeFidoListener();
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow shares the Back logic; it is only shown once the upload has
                // finished.
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    private class ProgressUpdateTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    updateUploadProgress();
                }
            });
        }
    }

    private void updateUploadProgress() {

        double progressVal = mojo.getAggregatedUploadProgressForConnections();
        // The value is rounded to a whole number, e.g. 42.6 becomes "43 %".
        String progressText = String.format(Locale.ENGLISH, "%.0f %%", progressVal);

        progressTextView.setText(progressText);

    }

    @Override
    public void clipsUploadComplete(int numUploadsSuccess, int numUploadsError) {
        // When upload complete:
        // 1. Cancel timer
        // 2. Update the text to be displayed
        timer.cancel();
        progressTextView.setVisibility(View.INVISIBLE);
        setIconAndTextForUploadResult(numUploadsSuccess, numUploadsError);
        uploadFinished = true;
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Setup intent to send
        Intent intent = new Intent();
        // RESULT_OK is set whatever the success and error counts are.
        setResult(RESULT_OK, intent);
    }

    private void setIconAndTextForUploadResult(int numUploadsSuccess, int numUploadsError) {
        String info;
        // Setup text and set icon for complete upload to be visible
        if (numUploadsError > 0 && numUploadsSuccess == 0) {
            uploadFailedImage.setVisibility(View.VISIBLE);
            info = (numUploadsError == 1) ? "An error occurred when uploading your video. We´re sorry."
                    : "An error occurred when uploading your videos. We´re sorry.";
        } else if (numUploadsError > 0 && numUploadsSuccess > 0) {
            uploadFailedImage.setVisibility(View.VISIBLE);
            info = (numUploadsError == 1) ? "One of your videos could not be uploaded. We´re sorry."
                    : String.format(Locale.ENGLISH, "%d of your videos could not be uploaded. We´re sorry.", numUploadsError);
        } else {
            uploadCompleteImage.setVisibility(View.VISIBLE);
            String s = (numClipsUploading == 1) ? "video was" : "videos were";
            info = String.format(
                    Locale.ENGLISH,
                    "%d %s uploaded",
                    numClipsUploading,
                    s
            );
        }
        infoTextView.setText(info);
    }

}
