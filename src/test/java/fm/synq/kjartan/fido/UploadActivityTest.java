/*
 * Robolectric tests for the upload flow: from MainActivity's grid, through EmailActivity or
 * SettingsActivity, to UploadActivity, run against the SynqServer that AppTestSupport provides.
 * Each test starts with a new device session that has acquired the marathon and concert moments,
 * two videos on the device and an open MainActivity. A test either selects grid clips and taps
 * Upload, or puts MJConnectionUpload entries straight into MoJo's connectionsForUpload. It then
 * waits for UploadActivity to end and checks its texts and images, plus the clips and connections
 * the server holds for the session.
 */
package fm.synq.kjartan.fido;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import fm.synq.kjartan.fido.MoJo.MoJo;
import fm.synq.kjartan.fido.MoJo.model.MJClip;
import fm.synq.kjartan.fido.MoJo.model.MJConnection;
import fm.synq.kjartan.fido.MoJo.model.MJConnectionUpload;
import fm.synq.kjartan.fido.MoJo.model.MJMoment;
import synqserver.SynqServer;

import static fm.synq.kjartan.fido.AppTestSupport.CONCERT;
import static fm.synq.kjartan.fido.AppTestSupport.MARATHON;
import static fm.synq.kjartan.fido.AppTestSupport.addVideo;
import static fm.synq.kjartan.fido.AppTestSupport.call;
import static fm.synq.kjartan.fido.AppTestSupport.server;
import static fm.synq.kjartan.fido.AppTestSupport.waitFor;
import static fm.synq.kjartan.fido.MainActivityTest.grid;
import static fm.synq.kjartan.fido.MainActivityTest.spinner;
import static fm.synq.kjartan.fido.MainActivityTest.menuItem;
import static fm.synq.kjartan.fido.MainActivityTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Three million bytes, filled in setUp from a Random seeded with 1, so the content is the same
     * on every run.
     */
    private final byte[] bigVideo = new byte[3_000_000];
    /**
     * Three bytes, so the two stored files can be told apart by their content.
     */
    private final byte[] smallVideo = {7, 8, 9};
    /**
     * The session of the device made for this test; every server query below uses it to see only
     * this test's clips and connections.
     */
    private String session;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        session = AppTestSupport.newDevice();
        // Two moments are acquired, so there is a second project for the first test to switch to.
        call("moments__acquire", "p_session", session, "p_moment", MARATHON);
        call("moments__acquire", "p_session", session, "p_moment", CONCERT);
        new java.util.Random(1).nextBytes(bigVideo);
        addVideo(1, 1462104000000L, 65000, bigVideo);
        addVideo(2, 1470000000000L, 5000, smallVideo);
        // Opened only after the moments and videos are in place; the tests then use grid positions
        // 0 and 1.
        main = MainActivityTest.open(new Intent(app, MainActivity.class)).get();
    }

    /**
     * With an email stored, Upload goes straight to UploadActivity. Without one, EmailActivity is
     * started first, as the second test shows.
     */
    private void storeEmail(String email) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preferences_key_email), email).commit();
    }

    /** Selects the grid's clips at these positions and taps Upload; returns what that started. */
    private Intent selectAndUpload(int... positions) {
        for (int position : positions) {
            shadowOf(grid(main)).performItemClick(position);
        }
        main.onOptionsItemSelected(menuItem(main, R.id.action_upload));
        // Null when Upload started nothing, as in the WiFi-only test.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the upload screen to its end. */
    private static UploadActivity upload(Intent intent) throws Exception {
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // A hidden progress text is taken as the end of the upload; after that, the screen must
        // have set RESULT_OK.
        waitFor("the upload's end", () -> upload.findViewById(R.id.upload_textview_progress).getVisibility() == View.INVISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        return upload;
    }

    /** A clip that the server does not know, so its upload form fails. */
    private static MJClip unknownClip(String clipID) {
        return new MJClip(clipID, "none", "2016-05-01T12:00:00.000Z", "1", "null");
    }

    /** Queues these clips in mojo for upload to the marathon; returns the queue. */
    private ArrayList<MJConnectionUpload> queue(MJClip... clips) {
        // Each clip is paired with the marathon moment, so a successful upload would connect it to
        // that project.
        ArrayList<MJConnectionUpload> uploads = new ArrayList<>();
        for (MJClip clip : clips) {
            uploads.add(new MJConnectionUpload(new MJConnection(clip, new MJMoment(MARATHON))));
        }
        // Replaces the queue of the shared MoJo instance. UploadActivity started without extras
        // uploads this queue, and a second call swaps in a new list.
        MoJo.get(main, null).connectionsForUpload = uploads;
        return uploads;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadsTheSelectedClipsToTheSelectedProject() throws Exception {
        storeEmail("runner@example.com");
        Intent intent = selectAndUpload(0, 1);
        assertEquals(UploadActivity.class.getName(), intent.getComponent().getClassName());
        // Built by hand rather than through upload(), so the screen can be checked while the
        // upload is still running.
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        assertEquals("Uploading 2 videos, please wait", text(upload, R.id.upload_textview_info));
        // Back is ignored while the upload runs: the activity stays open.
        upload.onBackPressed();
        assertFalse(upload.isFinishing());
        waitFor("the upload's end", () -> text(upload, R.id.upload_textview_info).equals("2 videos were uploaded"));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_complete_img).getVisibility());
        // Once the upload is done, the action bar shows the up arrow, and back now finishes the
        // screen.
        assertTrue((upload.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        upload.onBackPressed();
        assertTrue(upload.isFinishing());

        JSONArray clips = call("clips__mine", "p_session", session);
        for (int i = 0; i < clips.length(); i++) {
            byte[] stored = server().getStoredFile(clips.getJSONObject(i).getString("clip"));
            // Each of the session's clips on the server holds, byte for byte, one of the two
            // videos.
            assertTrue(Arrays.equals(bigVideo, stored) || Arrays.equals(smallVideo, stored));
        }
        // One connection for each of the two selected clips.
        assertEquals(2, call("connections__mine", "p_session", session).length());

        // Returning the upload result to main marks both clips as in the cloud. Clicking an
        // uploaded clip afterwards does not select it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
        waitFor("the cloud marks", () -> visibility(main, 0, R.id.cloud_image) == View.VISIBLE
                && visibility(main, 1, R.id.cloud_image) == View.VISIBLE);
        shadowOf(grid(main)).performItemClick(0);
        assertEquals(View.INVISIBLE, visibility(main, 0, R.id.selectedOverlay));

        // The same file for another project: the platform has it already, which counts as uploaded.
        spinner(main).setSelection(1);
        // Runs pending work so that the project change takes effect before the next selection.
        AppTestSupport.idle();
        UploadActivity again = upload(selectAndUpload(1));
        assertEquals("1 video was uploaded", text(again, R.id.upload_textview_info));
        // A third connection: the file already on the server is now joined to the second project
        // as well.
        assertEquals(3, call("connections__mine", "p_session", session).length());
    }

    @Test
    public void asksForTheEmailThenPostsItAndUploads() throws Exception {
        Intent email = selectAndUpload(1);
        assertEquals(EmailActivity.class.getName(), email.getComponent().getClassName());
        // An email returned from EmailActivity is stored in the preferences, posted to the server,
        // and then the upload screen is started.
        shadowOf(main).receiveResult(email, Activity.RESULT_OK,
                new Intent().putExtra(app.getString(R.string.email_key), "runner@example.com"));
        assertEquals("runner@example.com", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.preferences_key_email), null));
        // The upload screen starts only after background work, so the test polls for it; by then
        // the server holds the posted email.
        waitFor("the upload screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("runner@example.com", server().getEmailAddress(session));
        upload(shadowOf(main).getNextStartedActivity());
        assertEquals(1, call("connections__mine", "p_session", session).length());
    }

    @Test
    public void uploadsOnlyOnWiFiWhenSoSet() throws Exception {
        storeEmail("runner@example.com");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preferences_key_upload), true).commit();
        // With no active network the device is not on WiFi, so Upload starts nothing and only
        // shows a toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(selectAndUpload(1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your have chosen to upload only on WiFi"));
    }

    @Test
    public void countsAFailedFormAsFailedAndConnectsNothingForIt() throws Exception {
        // Queued directly, because the server knows neither this clip nor its "none" file, so its
        // upload form fails.
        queue(unknownClip("not a clip of this agent"));
        UploadActivity upload = upload(new Intent(app, UploadActivity.class));
        // Singular wording for a single failed video. With no success, no connection is made.
        assertEquals("An error occurred when uploading your video. We´re sorry.", text(upload, R.id.upload_textview_info));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_failed_img).getVisibility());
        assertEquals(0, call("connections__mine", "p_session", session).length());
    }

    @Test
    public void countsAnUploadThatFailsOnTheWayAsFailed() throws Exception {
        storeEmail("runner@example.com");
        MJClip clip = (MJClip) grid(main).getAdapter().getItem(1);
        // Deleting the file on the device makes this upload fail once it is under way, unlike the
        // unknown clip, whose form already fails.
        assertTrue(new File(clip.getVideoFilePath()).delete());
        UploadActivity upload = upload(selectAndUpload(1));
        assertEquals("An error occurred when uploading your video. We´re sorry.", text(upload, R.id.upload_textview_info));
        assertEquals(0, call("connections__mine", "p_session", session).length());
    }

    @Test
    public void reportsSeveralFailedUploadsAsFailed() throws Exception {
        queue(unknownClip("not a clip 0"), unknownClip("not a clip 1"));
        UploadActivity allFailed = upload(new Intent(app, UploadActivity.class));
        // Two failures and no success give the plural wording and show only the failure image.
        assertEquals("An error occurred when uploading your videos. We´re sorry.", text(allFailed, R.id.upload_textview_info));
        assertEquals(View.VISIBLE, allFailed.findViewById(R.id.upload_failed_img).getVisibility());
        assertEquals(View.GONE, allFailed.findViewById(R.id.upload_complete_img).getVisibility());

        // Two unknown clips plus one real one. The message counts the two failed ones, and the
        // screen still shows only the failure image.
        queue(unknownClip("not a clip 0"), unknownClip("not a clip 1"), (MJClip) grid(main).getAdapter().getItem(0));
        UploadActivity someFailed = upload(new Intent(app, UploadActivity.class));
        assertEquals("2 of your videos could not be uploaded. We´re sorry.", text(someFailed, R.id.upload_textview_info));
        assertEquals(View.VISIBLE, someFailed.findViewById(R.id.upload_failed_img).getVisibility());
        assertEquals(View.GONE, someFailed.findViewById(R.id.upload_complete_img).getVisibility());
    }

    @Test
    public void leavesAnEmptyUploadScreenOnBack() {
        // Nothing was selected or queued in this test, so back finishes the screen at once.
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        upload.onBackPressed();
        assertTrue(upload.isFinishing());
    }

    @Test
    public void carriesTheUploadOverToARecreatedScreen() throws Exception {
        storeEmail("runner@example.com");
        Intent intent = selectAndUpload(0, 1);
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class, intent).setup();
        UploadActivity first = controller.get();
        // Recreating the activity must hand the upload that is still running over to the new
        // instance.
        controller.recreate();
        UploadActivity upload = controller.get();
        waitFor("the upload's end", () -> text(upload, R.id.upload_textview_info).equals("2 videos were uploaded"));
        TextView oldProgress = (TextView) first.findViewById(R.id.upload_textview_progress);
        // Clears the old instance's progress text. It must stay empty through 600 ms of further
        // running, so the carried-over upload updates only the new screen.
        oldProgress.setText("");
        Thread.sleep(600);
        AppTestSupport.idle();
        assertEquals("", oldProgress.getText().toString());
        // The upload ran once: two connections, not four.
        assertEquals(2, call("connections__mine", "p_session", session).length());
    }

    @Test
    public void postsTheEmailEnteredInTheSettings() throws Exception {
        main.onOptionsItemSelected(menuItem(main, R.id.preferences));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // An email returned from the settings screen is posted to the server in the background, so
        // the test polls the server for it.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK,
                new Intent().putExtra(app.getString(R.string.email_key), "walker@example.com"));
        SynqServer server = server();
        waitFor("the email at the server", () -> "walker@example.com".equals(server.getEmailAddress(session)));
    }

    @Test
    public void showsTheShareUploadedAsProgress() throws Exception {
        ArrayList<MJConnectionUpload> uploads = queue(unknownClip("c0"), unknownClip("c1"));
        for (MJConnectionUpload half : uploads) {
            half.uploadError = true; // so nothing is sent, and the progress stays as set here
            // Each of the two entries is at 50, so the screen shows their mean, 50 %.
            half.setUploadProgress(50);
        }
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        waitFor("50 %", () -> text(upload, R.id.upload_textview_progress).equals("50 %"));
        uploads.get(0).setUploadProgress(100);
        // Raising one entry to 100 gives (100 + 50) / 2 = 75 %.
        waitFor("75 %", () -> text(upload, R.id.upload_textview_progress).equals("75 %"));
        // Ends the screen by calling clipsUploadComplete directly, because entries marked with
        // uploadError are never sent.
        upload.clipsUploadComplete(0, 2);
    }
}
