/*
 * Tests MainActivity end to end against the local SynqServer. Each test starts from a fresh device
 * and prepares projects and clips on the server and videos in the media store. It then opens the
 * screen with storage granted and waits until the project spinner has an adapter. Helpers read the
 * spinner, the clip grid, cells built from the grid's adapter and toolbar menu items. The tests
 * cover loading, the empty and denied-permission states, selection and playback, adding projects
 * by scan or link, and refreshing on resume.
 */
package fm.synq.kjartan.fido;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fm.synq.kjartan.fido.MoJo.MoJo;
import fm.synq.kjartan.fido.MoJo.model.Clip;
import fm.synq.kjartan.fido.MoJo.network.ServerController;
import fm.synq.kjartan.fido.MoJo.utilities.FileUtil;

import static fm.synq.kjartan.fido.AppTestSupport.CONCERT;
import static fm.synq.kjartan.fido.AppTestSupport.MARATHON;
import static fm.synq.kjartan.fido.AppTestSupport.TEAM_TRIP;
import static fm.synq.kjartan.fido.AppTestSupport.addVideo;
import static fm.synq.kjartan.fido.AppTestSupport.call;
import static fm.synq.kjartan.fido.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Session of this test's device, used to call the server as that device.
     */
    private String session;
    /**
     * Set by openWithTwoClips; the player test compares the file it opens with this one.
     */
    private File olderVideo;
    /**
     * Kept so tests can drive lifecycle steps on the opened activity, such as pause, resume and
     * new intents.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Every test gets a new device id, an empty media store and no MoJo, so nothing leaks
        // between tests that share one server.
        session = AppTestSupport.newDevice();
    }

    private MainActivity open() throws Exception {
        controller = open(new Intent(app, MainActivity.class));
        return controller.get();
    }

    /** Opens the main screen with the storage permission and waits until it has loaded. */
    static ActivityController<MainActivity> open(Intent intent) throws Exception {
        // Storage is granted before setup, so the activity loads videos at once instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The tests take a set spinner adapter as the sign that clips and projects have finished
        // loading.
        waitFor("the clips and projects", () -> spinner(controller.get()).getAdapter() != null);
        return controller;
    }

    static Spinner spinner(MainActivity main) {
        return (Spinner) main.findViewById(R.id.projects_spinner);
    }

    static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.gridView);
    }

    static View cell(MainActivity main, int position) {
        // Builds a new cell from the adapter with no view to recycle, so it reflects the adapter's
        // current state even before the grid lays out.
        return grid(main).getAdapter().getView(position, null, grid(main));
    }

    private static List<String> entries(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add((String) spinner.getAdapter().getItem(i));
        }
        return names;
    }

    /** Two projects; two videos on the device, the older already on the server and in the marathon. */
    private MainActivity openWithTwoClips() throws Exception {
        // The spinner later lists the two acquired projects in this order.
        call("moments__acquire", "p_session", session, "p_moment", MARATHON);
        call("moments__acquire", "p_session", session, "p_moment", CONCERT);
        // The older video runs 65000 ms; the newer one runs 5000 ms and has a later date taken.
        olderVideo = addVideo(1, 1462104000000L, 65000, new byte[]{1});
        addVideo(2, 1470000007750L, 5000, new byte[]{2});
        // Index 0 is taken to be the older video, which fits the 65-second duration below and the
        // later checks on it. Its start time and hash register it on the server as an existing
        // clip.
        Clip onServer = new FileUtil().getLocalVideoFiles(app).get(0);
        String clip = call("clips__create", "p_session", session, "p_beginning", onServer.getStartTime(),
                "p_duration", "65", "p_location", "", "p_file_id", onServer.getOriginalSha1sum())
                .getJSONObject(0).getString("clip");
        // Connecting the clip to the marathon puts it in the project that is selected when the
        // screen opens.
        call("connections__create", "p_session", session, "p_clip", clip, "p_moment", MARATHON);
        return open();
    }

    /** The item of the toolbar's menu with this id, or null when the menu has none. */
    static MenuItem menuItem(MainActivity main, int id) {
        // Idles first so that a pending menu update has been applied before the lookup.
        AppTestSupport.idle();
        return ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    static int visibility(MainActivity main, int position, int id) {
        return cell(main, position).findViewById(id).getVisibility();
    }

    @Test
    public void loadsTheDevicesVideosAndTheUsersProjects() throws Exception {
        MainActivity main = openWithTwoClips();
        JSONArray clips = call("clips__mine", "p_session", session);
        assertEquals(2, clips.length());
        // Clip 1's beginning is 1470000007750 ms, the newer video's date taken, written as ISO
        // time in UTC.
        assertEquals("2016-07-31T21:20:07.750Z", clips.getJSONObject(1).getString("beginning"));
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
        // The add-project entry follows the projects.
        assertEquals(List.of("Reykjavik Marathon", "Harbour Concert", "+ Add project with QR code"), entries(spinner(main)));
        assertEquals(2, grid(main).getAdapter().getCount());
        // Cells run newest first, and durations show as minutes and seconds: 5000 ms gives 0:05
        // and 65000 ms gives 1:05.
        assertEquals("0:05", ((TextView) cell(main, 0).findViewById(R.id.durationText)).getText().toString());
        assertEquals("1:05", ((TextView) cell(main, 1).findViewById(R.id.durationText)).getText().toString());
        assertNotNull(((ImageView) cell(main, 0).findViewById(R.id.image)).getDrawable());
        // The cloud icon shows only on the clip already connected to the selected project.
        assertEquals(View.INVISIBLE, visibility(main, 0, R.id.cloud_image));
        assertEquals(View.VISIBLE, visibility(main, 1, R.id.cloud_image));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.emptyText).getVisibility());
    }

    @Test
    public void showsTheEmptyTextWithoutVideosAndTheMissingPermissionText() throws Exception {
        call("moments__acquire", "p_session", session, "p_moment", MARATHON);
        MainActivity main = open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyText).getVisibility());

        // A second fresh device, this time with storage denied, covers the permission request and
        // its refusal.
        AppTestSupport.newDevice();
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With storage denied at start, the activity asks for it; these tests report the answer
        // under request code 1.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal shows the missing-permission text and hides the progress bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.missingPermissionText).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());

        // A link that arrives before the permission is handled once it is granted.
        call("moments__acquire", "p_session", AppTestSupport.newDevice(), "p_moment", MARATHON);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> denied = Robolectric.buildActivity(MainActivity.class).setup();
        // The link arrives while storage is still denied, so the activity must hold it until
        // loading can run.
        denied.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.studio/moment/" + CONCERT)));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting storage and reporting the result starts the load, after which the held link
        // selects its project.
        denied.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the linked project", () -> "Harbour Concert".equals(spinner(denied.get()).getSelectedItem()));
    }

    @Test
    public void listsVideosWithoutADateTakenOrAThumbnail() throws Exception {
        call("moments__acquire", "p_session", session, "p_moment", MARATHON);
        addVideo(1, 1462104000000L, 65000, new byte[]{1});
        addVideo(2, 0, 5000, new byte[]{2});
        // Indexes 2 and 8 of a row are DATE_TAKEN and the thumbnail path, so nulling them gives a
        // video with neither.
        AppTestSupport.MediaStoreProvider.videos.get(1)[2] = null;
        AppTestSupport.MediaStoreProvider.videos.get(1)[8] = null;
        MainActivity main = open();
        assertEquals(2, grid(main).getAdapter().getCount());
        // Without a date taken, the beginning falls back to DATE_MODIFIED: 1000 seconds, or
        // 1000000 ms, after the epoch.
        assertEquals("1970-01-01T00:16:40.000Z", call("clips__mine", "p_session", session).getJSONObject(1).getString("beginning"));

        // The undated video sorts last, since its 1000-second fallback is the oldest, so position
        // 0 is the 65-second video with a thumbnail.
        View recycled = cell(main, 0);
        assertNotNull(((ImageView) recycled.findViewById(R.id.image)).getDrawable());
        // Rebinding the recycled cell to the video without a thumbnail must clear the old image
        // rather than keep it.
        View rebound = grid(main).getAdapter().getView(1, recycled, grid(main));
        assertEquals("0:05", ((TextView) rebound.findViewById(R.id.durationText)).getText().toString());
        assertNull(((ImageView) rebound.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void asksAUserWithoutProjectsToScanOne() throws Exception {
        // Nothing is acquired, so this user has no projects, the spinner holds only the add entry
        // and the screen asks for the camera.
        addVideo(1, 1462104000000L, 65000, new byte[]{1});
        MainActivity main = open();
        assertEquals(List.of("+ Add project with QR code"), entries(spinner(main)));
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // With no project selected, tapping a clip must not offer the upload action.
        shadowOf(grid(main)).performItemClick(0);
        assertNull(menuItem(main, R.id.action_upload));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // These tests report the camera answer under request code 2; granting it launches the
        // scanner.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Moment", TEAM_TRIP));
        // A scanned moment that the server knows is acquired and selected, and it becomes the only
        // project.
        waitFor("the new project", () -> "Team Trip".equals(spinner(main).getSelectedItem()));
        assertEquals(List.of("Team Trip", "+ Add project with QR code"), entries(spinner(main)));
    }

    @Test
    public void selectsClipsForUploadAndOpensOneInAPlayer() throws Exception {
        MainActivity main = openWithTwoClips();
        assertNull(menuItem(main, R.id.action_upload));
        // Tapping a clip that is not yet in the project selects it: the overlay and checkmark show
        // and the upload action appears.
        shadowOf(grid(main)).performItemClick(0);
        assertEquals(View.VISIBLE, visibility(main, 0, R.id.selectedOverlay));
        assertEquals(View.VISIBLE, visibility(main, 0, R.id.selectedCheckmark));
        assertNotNull(menuItem(main, R.id.action_upload));

        // Cell 1 is already in the marathon, so tapping it does not select it.
        shadowOf(grid(main)).performItemClick(1);
        assertEquals(View.INVISIBLE, visibility(main, 1, R.id.selectedOverlay));

        // Switching to the concert clears the selection, and the older clip, which is not
        // connected there, loses its cloud icon.
        spinner(main).setSelection(1);
        AppTestSupport.idle();
        assertEquals(View.INVISIBLE, visibility(main, 0, R.id.selectedOverlay));
        assertEquals(View.INVISIBLE, visibility(main, 1, R.id.cloud_image));
        assertNull(menuItem(main, R.id.action_upload));

        // A long press on the older clip opens its file in a video player through an ACTION_VIEW
        // intent.
        grid(main).getOnItemLongClickListener().onItemLongClick(grid(main), cell(main, 1), 1, 0);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        assertEquals(olderVideo.getPath(), player.getData().getPath());
    }

    private boolean linkClicked() {
        // Reads the app's link-clicked preference. The tests expect it to be unset after a refused
        // scan and set once a project has been added.
        return app.getSharedPreferences(app.getString(R.string.preferences_name_links), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.preferences_key_link_clicked), false);
    }

    @Test
    public void addsAProjectByQRCode() throws Exception {
        MainActivity main = openWithTwoClips();
        // Position 2 is the add-project entry after the two projects; choosing it asks for the
        // camera.
        spinner(main).setSelection(2);
        AppTestSupport.idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        AppTestSupport.idle();
        // While the scanner is open the spinner returns to the first project, so the add entry
        // does not stay selected.
        assertEquals(0, spinner(main).getSelectedItemPosition());

        // The server does not know this id, so the scan is refused: selectedMomentID is cleared,
        // the marathon stays selected and no link flag is stored.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Moment", "ffffffffffffffffffffffffffffffff"));
        waitFor("the unknown project to be refused", () -> AppTestSupport.field(main, "selectedMomentID") == null);
        assertEquals("Reykjavik Marathon", spinner(main).getSelectedItem());
        assertFalse(linkClicked());

        spinner(main).setSelection(2);
        AppTestSupport.idle();
        // The camera is already granted, so choosing the add entry again starts the scanner
        // without another request.
        scan = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Moment", TEAM_TRIP));
        waitFor("the new project", () -> "Team Trip".equals(spinner(main).getSelectedItem()));
        // The new project is inserted before the add entry.
        assertEquals(List.of("Reykjavik Marathon", "Harbour Concert", "Team Trip", "+ Add project with QR code"), entries(spinner(main)));
        assertTrue(linkClicked());
    }

    @Test
    public void opensAProjectLinkAtStartAndWhileRunning() throws Exception {
        call("moments__acquire", "p_session", session, "p_moment", MARATHON);
        // A moment link as the starting intent selects its project once loading ends, and the
        // activity broadcasts finish_activity so that IntroActivity can close.
        controller = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.studio/moment/" + CONCERT)));
        MainActivity main = controller.get();
        waitFor("the linked project", () -> "Harbour Concert".equals(spinner(main).getSelectedItem()));
        assertEquals("finish_activity", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second link delivered to the running activity also adds its project and selects it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.studio/moment/" + TEAM_TRIP)));
        waitFor("the second linked project", () -> "Team Trip".equals(spinner(main).getSelectedItem()));
        // Leaving out the add entry, there are three projects: the acquired marathon and the two
        // linked ones.
        assertEquals(3, spinner(main).getAdapter().getCount() - 1);
        assertTrue(linkClicked());
    }

    @Test
    public void refreshesWhenShownAgainAndFetchesSuggestedProjects() throws Exception {
        MainActivity main = openWithTwoClips();
        addVideo(3, 1480000000000L, 1000, new byte[]{3});
        // Pausing and resuming reloads the media store, so the third video appears in the grid and
        // reaches the server.
        controller.pause().resume();
        waitFor("the new video", () -> grid(main).getAdapter().getCount() == 3);
        assertEquals(3, call("clips__mine", "p_session", session).length());

        // The suggestions arrive asynchronously on the private serverController, which is read by
        // reflection.
        MoJo mojo = MoJo.get(main, null);
        mojo.fetchSuggestedMoments();
        ServerController server = (ServerController) AppTestSupport.field(mojo, "serverController");
        waitFor("the suggestions", () -> server.suggestedMoments != null);
        // The server's data yields a single suggestion, Team Trip.
        assertEquals(1, server.suggestedMoments.size());
        assertEquals("Team Trip", server.suggestedMoments.get(0).name);
    }
}
