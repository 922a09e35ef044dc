/*
 * Shows the device's video clips in a grid and lets the user pick a moment from a spinner, select
 * clips not yet connected to it, and send them to UploadActivity. Data comes from a shared MoJo
 * instance. Once storage permission is granted, onCreate calls initMoJo and then handleIntent,
 * which either acquires a moment named by a link or extra or fetches the user's moments. The
 * MoJoListener callbacks copy mojo's clips, moments and connections into fields and rebuild the
 * spinner and grid. Flags shared across callbacks carry state between steps: isRefreshingClips
 * skips a redundant refresh in onResume, keepSelectedMoment keeps the current spinner choice after
 * a reload, selectedMomentID holds a moment still being acquired, and shouldUploadClips resumes an
 * upload once an email has been posted.
 */
package fm.synq.kjartan.fido;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fm.synq.kjartan.fido.MoJo.MoJo;
import fm.synq.kjartan.fido.MoJo.MoJoListener;
import fm.synq.kjartan.fido.MoJo.model.MJClip;
import fm.synq.kjartan.fido.MoJo.model.MJConnection;
import fm.synq.kjartan.fido.MoJo.model.MJConnectionUpload;
import fm.synq.kjartan.fido.MoJo.model.MJMoment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity implements MoJoListener {

    /* ---------------------- Constants ---------------------- */
    static int REQUEST_INT_EMAIL = 1;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; each child activity
     * needs its own code so its result is routed to the right branch.
     */
    static int REQUEST_INT_UPLOAD = 2;
    static int REQUEST_INT_SCAN = 3;
    static int REQUEST_INT_SETTINGS_EMAIL = 4;
    /**
     * Permission request codes, matched only in onRequestPermissionsResult, so they may share
     * values with the activity request codes without clashing.
     */
    static int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;
    static int MY_PERMISSIONS_REQUEST_CAMERA = 2;

    private MoJo mojo;
    public static String PACKAGE_NAME;

    /* ---------------------- Data ---------------------- */
    private ArrayAdapter<String> spinnerAdapter;
    private GridViewAdapter gridAdapter;
    /**
     * Clips shown in the grid; the field is replaced by mojo.myClips in initMoJo and
     * refreshClipsComplete, so it can be the same list mojo holds.
     */
    private ArrayList<MJClip> clips;
    private ArrayList<MJMoment> myMoments;
    private ArrayList<MJConnection> myConnections;
    /**
     * Moment that clips are checked against and uploaded to; null until
     * setSelectedMomentForSpinner or the spinner picks one.
     */
    private MJMoment selectedMoment;
    /**
     * Non-null while a moment from a link, extra or QR scan is being acquired; it pauses the
     * onResume refresh and is cleared once the spinner has tried to select it or the acquisition
     * fails.
     */
    private String selectedMomentID;
    /**
     * Set when a load has already been started (in onCreate, or after an upload) so the next
     * onResume does not start a second refresh.
     */
    private boolean isRefreshingClips;
    private boolean shouldUploadClips;
    private boolean keepSelectedMoment;

    /* ---------------------- Views ---------------------- */
    private Spinner projectsSpinner;
    private ProgressBar progressBar;
    private TextView emptyTextView;
    private TextView updatingTextView;
    private TextView noPermissionTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        emptyTextView = (TextView) findViewById(R.id.emptyText);
        updatingTextView = (TextView) findViewById(R.id.updatingText);
        noPermissionTextView = (TextView) findViewById(R.id.missingPermissionText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        MainActivity.PACKAGE_NAME = getApplicationContext().getPackageName();
        // Loading starts later in onCreate, so the first onResume sees this flag and skips its
        // refresh.
        isRefreshingClips = true;

        // Initialize clips and myMoments
        clips = new ArrayList<MJClip>();
        myMoments = new ArrayList<MJMoment>();

        // Adapter for GridView
        GridView gridView = (GridView) findViewById(R.id.gridView);
        // The adapter gets the initial empty list; later clip lists reach it through updateData in
        // updateGridViewWithClips.
        gridAdapter = new GridViewAdapter(this, R.layout.grid_item, clips, gridView);
        gridView.setAdapter(gridAdapter);

        /* Projects spinner */
        projectsSpinner = (Spinner) findViewById(R.id.projects_spinner);
        projectsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The last item, after all moments, is the QR code entry
                if (position == myMoments.size()) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissionCamera();
                    } else {
                        Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                        startActivityForResult(intent, REQUEST_INT_SCAN);
                        // Puts the spinner back on the current moment so the QR entry does not
                        // stay selected. Without any moment, the QR entry is all there is.
                        if (selectedMoment != null) {
                            String selectedMomentName = selectedMoment.name;
                            int spinnerPosition = spinnerAdapter.getPosition(selectedMomentName);
                            projectsSpinner.setSelection(spinnerPosition);
                        }
                    }
                }
                else {
                    // Choosing a moment recomputes which clips are already uploaded to it and
                    // clears every selection, so the menu is rebuilt to drop the upload action.
                    selectedMoment = myMoments.get(position);
                    updateMyClipsWithConnectionsForSelectedMoment();
                    invalidateOptionsMenu();
                    gridAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        /* Select clips for upload */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                MJClip clip = (MJClip)parent.getItemAtPosition(position);
                // Clips already connected to the selected moment cannot be toggled, so they can
                // never be part of an upload.
                if (!clip.stateUploaded) {
                    clip.setSelectedState(!clip.getSelectedState());
                    gridAdapter.notifyDataSetChanged();
                    // Rebuilds the menu so the upload action appears or disappears as the
                    // selection count crosses zero.
                    invalidateOptionsMenu();
                }
            }
        });

        /* Open video clip */
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MJClip clip = (MJClip)parent.getItemAtPosition(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Hands the clip's path to any app that can play video; the long click is consumed
                // by returning true, so no regular click follows.
                intent.setDataAndType(Uri.parse(clip.getVideoFilePath()),"video/*");
                startActivity(intent);
                return true;
            }
        });

        // MoJo is only created after storage access is granted; otherwise
        // onRequestPermissionsResult runs the same two calls once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionStorage();
        } else {
            initMoJo();
            handleIntent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-fetch data when becomes active
        if (selectedMomentID == null) {
            if (isRefreshingClips) {
                isRefreshingClips = false;
            } else {
                // The reload that follows should keep the spinner on the moment the user was
                // viewing rather than jump to the first one.
                keepSelectedMoment = true;
                if (mojo != null && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        mojo.refreshDataInBackground(this);
                } else {
                    // NB! Do not reload data if MoJo is missing or no storage permission
                    Log.e("f", "- Mojo NULL or no storage permission");
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Different menus depending on number of selected clips. Without a moment there is nothing
        // to upload to.
        int numSelectedClips = gridAdapter.getNumSelectedClips();
        if (numSelectedClips > 0 && selectedMoment != null) {
            getMenuInflater().inflate(R.menu.menu_upload, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu, menu);
        }
        return true;
    }

    /* ---------------------- Actions ---------------------- */
   @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_upload) {
            // The WiFi rule is checked before the email, so no email prompt appears when the
            // upload could not start anyway.
            if (isWifiPreferredButNotAvailable()){
                Toast.makeText(getApplicationContext(), "Your have chosen to upload only on WiFi, but no WiFi is currently connected. Connect to a WiFi before uploading", Toast.LENGTH_LONG).show();
            }
            // Ask for email if not already set, or invalid
            else if (!isValidEmailSet()) {
                // The upload resumes in setEmailAddressComplete, after the email entered in
                // EmailActivity has been posted.
                shouldUploadClips = true;
                Intent intent = new Intent(this, EmailActivity.class);
                startActivityForResult(intent, REQUEST_INT_EMAIL);
            } else {
                startUploadingSelectedClips();
            }
        }
        else if (item.getItemId() == R.id.preferences) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, REQUEST_INT_SETTINGS_EMAIL);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Storage granted here follows the same path as in onCreate; if it is denied, the loading
        // views are hidden and the missing-permission text is shown instead.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMoJo();
                handleIntent();
            }
            else{
                Log.e("f", "Storage permission DENIED");
                updatingTextView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                noPermissionTextView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // Same steps as the camera branch of the spinner listener: open the scanner, then move
            // the spinner off the QR entry. A denied camera permission leaves the spinner where it
            // is.
            if  (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, ScanActivity.class);
                startActivityForResult(intent, REQUEST_INT_SCAN);
                if (selectedMoment != null) {
                    String selectedMomentName = selectedMoment.name;
                    int spinnerPosition = spinnerAdapter.getPosition(selectedMomentName);
                    projectsSpinner.setSelection(spinnerPosition);
                }
            }
        }
    }

    // Called when the activity is already running and receives a new intent
    // We set the intent here in the onNewIntent method
    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        Log.e("f", "onNewIntent()");
        // handleIntent reads getIntent(), so the new intent must replace the old one first. Without
        // mojo, it runs once the storage permission is granted.
        setIntent(intent);
        if (mojo != null) {
            handleIntent();
        }
    }

    // Receive result from EmailActivity, UploadActivity, ScanActivity and SettingsActivity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These branches use data and mojo without null checks; they expect RESULT_OK to come with
        // an intent, and mojo to exist because the actions that start these activities need loaded
        // data.
        if (requestCode == REQUEST_INT_EMAIL) {
            if (resultCode == RESULT_OK) {
                String email = data.getStringExtra(getResources().getString(R.string.email_key));
                Answers.getInstance().logCustom(new CustomEvent("Entered email"));
                // The email is saved locally before posting, so isValidEmailSet passes on the next
                // upload even before the post completes.
                storeEmailInPreferences(email);
                mojo.postEmail(email);
            }
        }
        else if (requestCode == REQUEST_INT_UPLOAD){
            if (resultCode == RESULT_OK) {
                // After an upload, the connections are fetched again so uploaded clips are marked,
                // keeping the current moment; isRefreshingClips stops the onResume that follows
                // from starting another load.
                keepSelectedMoment = true;
                isRefreshingClips = true;
                invalidateOptionsMenu();
                mojo.fetchMyConnections(this);
            }
        }
        else if (requestCode == REQUEST_INT_SCAN) {
            if (resultCode == RESULT_OK) {
                // Stored before acquiring, so setSelectedMomentForSpinner can select the scanned
                // moment once the data reloads.
                selectedMomentID = data.getStringExtra("Moment");
                mojo.acquireMomentWithID(selectedMomentID);
            }
        }
        else if (requestCode == REQUEST_INT_SETTINGS_EMAIL) {
            if (resultCode == RESULT_OK){
                String newEmail = data.getStringExtra(getResources().getString(R.string.email_key));
                Answers.getInstance().logCustom(new CustomEvent("Entered email"));
                mojo.postEmail(newEmail);
            }
        }
    }

    // functions from listener:
    @Override
    public void sessionCreated() {}
    @Override
    public void clipCreateComplete() {
        float numVidsPosted = mojo.numVideosPosted;
        float numVidsToPost = mojo.numVideosToPost;
        // Dividing floats avoids integer division, e.g. 3 of 8 posted gives 37. With
        // numVideosToPost at 0 the division yields NaN or Infinity instead of throwing.
        int progress = (int)((numVidsPosted / numVidsToPost) * 100);
        progressBar.setProgress(progress);
    }
    @Override
    public void refreshClipsComplete() {
        // Only the field is replaced here; the grid sees the new list once updateGridViewWithClips
        // runs after connections arrive.
        clips = mojo.myClips;
        progressBar.setVisibility(View.INVISIBLE);
    }
    @Override
    public void momentsMineFetchComplete() {
        myMoments = mojo.myMoments;
    }
    @Override
    public void connectionsFetchComplete() {
        // The spinner is rebuilt from the current moments on every connections fetch, then a
        // moment is chosen and the grid is redrawn with clips sorted.
        myConnections = mojo.myConnections;
        ArrayList<String> projectNames = getProjectsArrayForSpinner();
        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, projectNames);
        projectsSpinner.setAdapter(spinnerAdapter);
        setSelectedMomentForSpinner();
        progressBar.setVisibility(View.INVISIBLE);
        updateGridViewWithClips();
    }
    @Override
    public void momentAcquireComplete() {
        // The preference is set before the moments are fetched again, so the newly acquired moment
        // is in the list when the spinner picks by selectedMomentID.
        storeLinkClickedInPreferences();
        mojo.fetchMyMoments();
    }
    @Override
    public void momentAcquireFailed() {
        // Clearing the pending ID lets onResume refresh again and makes the spinner fall back to
        // keeping or defaulting its moment.
        selectedMomentID = null;
    }
    @Override
    public void setEmailAddressComplete() {
        // The flag makes only an email entered for an upload trigger one; an email changed in
        // settings posts without uploading.
        if (shouldUploadClips) {
            shouldUploadClips = false;
            startUploadingSelectedClips();
        }
    }

    /* ---------------------- Helper methods ---------------------- */
    private void requestPermissionStorage() {
        // When a rationale is due, the request waits for the user to tap OK on an indefinite
        // snackbar; otherwise the system dialog is requested at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(findViewById(android.R.id.content), R.string.storage_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_STORAGE);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_STORAGE);
        }
    }

    private void requestPermissionCamera() {
        // Same flow as the storage request, using the camera rationale and request code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(findViewById(android.R.id.content), R.string.camera_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    private void initMoJo() {
        // MoJo.get is given this activity and the application ID; the listener is set right after
        // so the callbacks reach this activity.
        mojo = MoJo.get(this, getString(R.string.application_id));
        mojo.setMojoListener(this);
        // Clips that mojo already holds are shown at once instead of the empty list.
        if (mojo.myClips != null) {
            clips = mojo.myClips;
        }
    }

    // Use the intent to get a clicked link or a moment ID passed as extra
    private void handleIntent() {
        Intent intent = getIntent();
        // A link's last path segment is taken as the moment ID, so a path ending in /abc123 yields
        // abc123.
        Uri data = intent.getData();
        if (data != null) {
            selectedMomentID = data.getLastPathSegment();
            Log.e("f", "handleIntent: link received");

            // Broadcast that listening activities should finish
            Intent finishIntent = new Intent("finish_activity");
            // Activities registered for this action are told to finish, so the opened link ends up
            // on this screen.
            sendBroadcast(finishIntent);
            Answers.getInstance().logCustom(new CustomEvent("Clicked link"));

            // Get moment
            mojo.acquireMomentWithID(selectedMomentID);
        } else {
            // A moment ID can also arrive as the "Moment" extra, the same key ScanActivity
            // returns.
            if (intent.getStringExtra("Moment") != null) {
                // Moment ID
                selectedMomentID = intent.getStringExtra("Moment");
                mojo.acquireMomentWithID(selectedMomentID);
            } else {
                // Fetch moments if no link or moment ID was received
                mojo.fetchMyMoments();
            }
        }
    }

    /**
     * Runs over mojo.myClips rather than the clips field and needs myConnections to be loaded;
     * each check scans every connection, so the cost is clips times connections.
     */
    private void updateMyClipsWithConnectionsForSelectedMoment(){
        if (selectedMoment != null) {
            for (MJClip clip : mojo.myClips) {
                clip.stateUploaded = isConnectionPresentInMyConnections(clip, selectedMoment);
                clip.setSelectedState(false);
            }
        }
    }

    private boolean isConnectionPresentInMyConnections(MJClip clip, MJMoment moment) {
        for (MJConnection connection : myConnections) {
            // A connection counts only when both the clip ID and the moment ID match; the same
            // clip uploaded to a different moment is not marked.
            if (connection.clip.clipID.equals(clip.clipID) && connection.moment.momentID.equals(moment.momentID)) {
                return true;
            }
        }
        return false;
    }

    private void updateGridViewWithClips(){
        updatingTextView.setVisibility(View.INVISIBLE);
        setEmptyTextVisibility();
        // Sort clips according to beginning (descending)
        Collections.sort(clips, new Comparator<MJClip>() {
            @Override
            public int compare(MJClip lhs, MJClip rhs) {
                return rhs.beginning.compareTo(lhs.beginning);
            }
        });
        gridAdapter.updateData(clips);
    }

    private void startUploadingSelectedClips() {
        // Create MJConnectionUploads for upload
        ArrayList<MJClip> clips = gridAdapter.getSelectedClips();
        ArrayList<MJConnectionUpload> connectionUploads = new ArrayList<MJConnectionUpload>();
        for (MJClip clip : clips) {
            MJConnection connection = new MJConnection(clip, selectedMoment);
            MJConnectionUpload connectionUpload = new MJConnectionUpload(connection);
            connectionUploads.add(connectionUpload);
        }
        // The uploads are handed over through mojo's field rather than the intent.
        mojo.connectionsForUpload = connectionUploads;

        Intent intent = new Intent(this, UploadActivity.class);
        startActivityForResult(intent, REQUEST_INT_UPLOAD);
    }

    private void createMissingThumbnailsForClips(){
        for (final MJClip clip : clips) {
            if (clip.videoThumbnail == null) {
                clip.videoThumbnail = ThumbnailUtils.createVideoThumbnail(clip.videoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridAdapter.updateItemForClip(clip);
                    }
                });
            }
        }
    }

    private ArrayList<String> getProjectsArrayForSpinner() {
        ArrayList<String> projectTitles = new ArrayList<String>();
        for (MJMoment moment : myMoments) {
            projectTitles.add(moment.name);
        }
        // Appended last so its index equals myMoments.size(), the test the spinner listener uses
        // to spot it.
        String qrString = "+ Add project with QR code";
        projectTitles.add(qrString);
        return projectTitles;
    }

    // option 1: Keep the previously selected moment when requested
    // option 2: Select the moment with the received moment ID
    // option 3: Default is first in list
    private void setSelectedMomentForSpinner(){
        // Positions are looked up by name, so if two moments share a name the first one is
        // selected.
        if (keepSelectedMoment && selectedMoment != null) {
            int spinnerPosition = spinnerAdapter.getPosition(selectedMoment.name);
            projectsSpinner.setSelection(spinnerPosition);
            // The flag only lasts for one reload; later reloads fall through to the other options
            // unless it is set again.
            keepSelectedMoment = false;
        } else if (selectedMomentID != null) {
            String selectedMomentName = null;
            for (MJMoment moment : myMoments) {
                if (moment.momentID.equals(selectedMomentID)) {
                    selectedMomentName = moment.name;
                    selectedMoment = moment;
                    break;
                }
            }
            // The pending ID is cleared even when no loaded moment matches; the spinner then stays
            // where it is.
            selectedMomentID = null;
            if (selectedMomentName != null) {
                int spinnerPosition = spinnerAdapter.getPosition(selectedMomentName);
                projectsSpinner.setSelection(spinnerPosition);
            }
        } else if (!myMoments.isEmpty()) {
            // Select first moment as default
            selectedMoment = myMoments.get(0);
            int spinnerPosition = spinnerAdapter.getPosition(selectedMoment.name);
            projectsSpinner.setSelection(spinnerPosition);
        }
    }

    private void setEmptyTextVisibility(){
        // Reflects the clips field at the time of the call, which is the list about to be handed
        // to the grid.
        if (clips.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void storeLinkClickedInPreferences() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.preferences_name_links), MODE_PRIVATE);
        // The flag is written once, in its own named preference file; once it is true, later link
        // clicks skip the write.
        if (!settings.getBoolean(getResources().getString(R.string.preferences_key_link_clicked), false )) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(getResources().getString(R.string.preferences_key_link_clicked), true);
            editor.apply();
        }
    }

    private void storeEmailInPreferences(String email){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(getResources().getString(R.string.preferences_key_email), email);
        editor.apply();
    }

    private boolean isWifiPreferredButNotAvailable(){
        boolean shouldDisplayNoWifiAvailableWarning = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The WiFi-only rule is off unless the preference is set; with no active network at all,
        // the warning still shows.
        if (settings.getBoolean(getResources().getString(R.string.preferences_key_upload), false)) {
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                shouldDisplayNoWifiAvailableWarning = true;
            }
        }
        return shouldDisplayNoWifiAvailableWarning;
    }

    private boolean isValidEmailSet(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString(getResources().getString(R.string.preferences_key_email), "");

        // A missing email defaults to an empty string, which fails here and leads to the
        // EmailActivity prompt.
        if (!email.equals("") && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        } else {
            return false;
        }
    }
}
