/*
 * Shared helpers for the Robolectric tests. One SynqServer per JVM is loaded from a moments file
 * and published as the API base URL through a system property. A reset gives each test a fresh
 * device id, an empty media store and no MoJo; newDevice must run before app code reads either.
 * call posts forms to server endpoints directly, and waitFor polls the main looper for
 * asynchronous replies. MediaStoreProvider serves rows from a static list that addVideo fills and
 * newDevice empties.
 */
package fm.synq.kjartan.fido;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import fm.synq.kjartan.fido.MoJo.MoJo;
import synqserver.SynqServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the SYNQ stand-in server, started once and set as the API's base URL, a
 * fresh device (its own ANDROID_ID, so its own agent at the server, and a new MoJo), its media
 * store, and waiting for the replies that arrive on the main looper.
 */
public class AppTestSupport {

    /**
     * Moment ids that the server's moments file knows; the tests expect them to show as Reykjavik
     * Marathon, Harbour Concert and Team Trip.
     */
    static final String MARATHON = "5f2b7c9e1d3a4b6c8e0f1a2b3c4d5e6f";
    static final String CONCERT = "a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5";
    static final String TEAM_TRIP = "0123456789abcdef0123456789abcdef";

    /**
     * Created lazily by server() and kept for the whole JVM, so every test shares one server and
     * the state it builds up.
     */
    private static SynqServer server;

    /**
     * synchronized so two concurrent first callers cannot each start a server.
     */
    public static synchronized SynqServer server() throws Exception {
        if (server == null) {
            // Port 0 picks a free port, so the base URL is known only after the server starts and
            // is published through a system property.
            server = new SynqServer("stubs/synq-server/moments.json", 0);
            System.setProperty("synq.api.base_url", server.getBaseUrl());
        }
        return server;
    }

    /** A new device: its own id and media store, and no MoJo yet. Returns its session. */
    static String newDevice() throws Exception {
        server();
        // Nulling MoJo's private static instance by reflection drops whatever a previous test
        // built, so no state carries over to the new device.
        Field instance = MoJo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A random ANDROID_ID makes the server register a separate installation, so clips and
        // projects from earlier tests stay out of view.
        String deviceID = UUID.randomUUID().toString();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceID);
        MediaStoreProvider.videos.clear();
        // Registers MediaStoreProvider under the media authority, so MediaStore queries are
        // answered from the static videos list.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Creating an installation for the same device id gives the test a session for calling the
        // server as this device.
        return call("sessions__create_installation", "p_application", "test", "p_device_id", deviceID)
                .getJSONObject(0).getString("session");
    }

    /** A video in the device's media store, its file holding bytes; returns the file. */
    static File addVideo(long id, long dateTaken, int durationMillis, byte[] bytes) throws Exception {
        // Real temporary files, so code under test can open and read the video bytes.
        File file = File.createTempFile("video" + id, ".mp4");
        Files.write(file.toPath(), bytes);
        File thumbnail = File.createTempFile("thumb" + id, ".png");
        // Values follow VIDEO_COLUMNS order, with DATE_MODIFIED 1000 and latitude and longitude 0.
        // A ninth element holds the thumbnail path, which query returns only for thumbnail
        // lookups.
        MediaStoreProvider.videos.add(new Object[]{id, file.getPath(), dateTaken, 1000.0, durationMillis,
                0.0, 0.0, bytes.length, thumbnail.getPath()});
        return file;
    }

    /** Calls the stand-in server as the app would; returns its reply. */
    static JSONArray call(String endpoint, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException when
        // the last name has no value.
        for (int i = 0; i < params.length; i += 2) {
            // Only values are URL-encoded; names are written as they are.
            form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server().getBaseUrl() + endpoint).openConnection();
        // Enabling output makes HttpURLConnection send a POST carrying the form body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an error status, so only successful replies get
        // parsed as a JSON array.
        return new JSONArray(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The value of an object's private field. */
    public static Object field(Object object, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so
            // the field must be declared there.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // Wrapping the error in AssertionError fails the test on a wrong field name without
            // making callers declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs the main-looper tasks that fall due within the next 10 ms of looper time, where
        // replies posted to the main thread are handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds, or fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, since the looper's own clock moves only when it is idled.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still succeeds.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Sleeping gives background network threads real time to post their replies.
            Thread.sleep(10);
        }
    }

    /** The device's media store: its videos and their thumbnails. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so that newDevice, addVideo and the provider instance Robolectric creates all
         * share the rows; tests may also edit a row in place.
         */
        static final List<Object[]> videos = new ArrayList<>();
        private static final String[] VIDEO_COLUMNS = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE, MediaStore.Video.Media.SIZE};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Thumbnail queries are recognised by URI; any other URI is answered with video rows.
            boolean thumbnails = uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(thumbnails ? new String[]{MediaStore.Video.Thumbnails.DATA} : VIDEO_COLUMNS);
            for (Object[] video : videos) {
                if (!thumbnails) {
                    // copyOf drops the ninth element, the thumbnail path, so each row fits the
                    // eight video columns.
                    cursor.addRow(java.util.Arrays.copyOf(video, VIDEO_COLUMNS.length));
                } else if (selection.equals(MediaStore.Video.Thumbnails.VIDEO_ID + " = " + video[0])) {
                    cursor.addRow(new Object[]{video[8]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: inserts, deletes and updates change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
