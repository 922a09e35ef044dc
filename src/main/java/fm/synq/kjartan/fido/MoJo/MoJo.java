/*
 * Coordinates a client's media sync with a server: it scans local videos, posts the ones the
 * server lacks as clips, then fetches clips, moments and connections, and separately uploads a
 * queue of connection files. ServerController is created with this object as its NetworkInterface,
 * so each server step ends in one of the callbacks here, which starts the next step. Counters and
 * flags on the instance hold the position in each chain between callbacks. Results are copied from
 * the controller into the public lists and announced through MoJoListener, while upload totals go
 * to FidoUploadListener. Moment requests made before a session exists are parked and issued once
 * the first clip refresh finishes.
 */
package fm.synq.kjartan.fido.MoJo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fm.synq.kjartan.fido.MoJo.model.Clip;
import fm.synq.kjartan.fido.MoJo.model.MJClip;
import fm.synq.kjartan.fido.MoJo.model.MJConnection;
import fm.synq.kjartan.fido.MoJo.model.MJConnectionComparator;
import fm.synq.kjartan.fido.MoJo.model.MJConnectionUpload;
import fm.synq.kjartan.fido.MoJo.model.MJMoment;
import fm.synq.kjartan.fido.MoJo.network.NetworkInterface;
import fm.synq.kjartan.fido.MoJo.network.ServerController;
import fm.synq.kjartan.fido.MoJo.utilities.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoJo implements NetworkInterface {

    /**
     * Created on the first call to get and kept in a static field for the life of the process.
     */
    private static MoJo instance = null;

    /**
     * The applicationID is used only on the first call; later calls just replace the stored
     * Context with the one passed in.
     */
    public static MoJo get(Context context, String applicationID) {

        if (instance == null) {
            instance = new MoJo(context, applicationID);
        } else {
            instance.context = context;
        }

        return instance;
    }

    // Constants
    private static final String PREFS_NAME = "FIDO_PREFERENCES";

    // Data Sets
    public ArrayList<MJMoment> activeMoments;
    public ArrayList<MJMoment> suggestedMoments;
    public ArrayList<MJMoment> myMoments;
    public ArrayList<MJClip> myClips;
    public ArrayList<MJConnection> myConnections;

    // Video Posting Flow
    public int numVideosToPost;
    /**
     * Index of the next entry in videosToPost to send, compared with numVideosToPost to tell when
     * posting is done.
     */
    public int numVideosPosted;
    /**
     * Local video files found by the last scan, matched to server clips by SHA-1 sum.
     */
    ArrayList<Clip> deviceVideos;
    ArrayList<Clip> videosToPost;
    /**
     * True only while the post chain runs, so a clipCreateComplete callback outside it is ignored.
     */
    boolean isPostingVideos;

    // Upload Flow
    public ArrayList<MJConnectionUpload> connectionsForUpload;
    /**
     * Counts connections whose upload ended by success, failure or form error; when it reaches the
     * list size the connection-creation phase starts.
     */
    private int numConnectionsUploaded;
    /**
     * Index of the connection whose upload is started next.
     */
    private int numConnectionsPosted;
    /**
     * Index of the connection being created on the server in the final phase.
     */
    private int numConnectionsConnected;

    // Controllers
    ServerController serverController;
    FileUtil fileUtil;

    // Listeners
    private MoJoListener mojoListener;
    private FidoUploadListener fidoListener;

    // State
    boolean sessionValid = false;
    String applicationID;
    Context context;
    /**
     * True from the start of a refresh until posting of new videos ends; it makes
     * myClipsFetchComplete post videos instead of finishing.
     */
    boolean mojoRefreshRunning;
    /**
     * Consumed after a clip refresh finishes, unless a parked moment acquire is waiting, which
     * goes first and leaves this flag set for a later refresh.
     */
    boolean shouldFetchMyMoments;
    /**
     * Only one ID is held, so a later request made before the session overwrites an earlier one;
     * it is cleared once sent.
     */
    String momentAcquireWaitingForMomentID;

    // Statics
    public static String[] thumbColumns = {
        MediaStore.Images.Thumbnails.DATA
    };

    /**
     * The session request is sent at once, and sessionValid stays false until the sessionCreated
     * callback arrives.
     */
    protected MoJo(Context theContext, String applicationID) {

        this.context = theContext;
        this.applicationID = applicationID;
        // The controller reports every server result back through this object's NetworkInterface
        // callbacks.
        serverController = new ServerController(this);
        fileUtil = new FileUtil();

        createSession(theContext);
    }

    public void setMojoListener(MoJoListener listener) {
        this.mojoListener = listener;
    }

    public void setFidoListener(FidoUploadListener listener) {
        this.fidoListener = listener;
    }

    public void removeFidoListener() {
        this.fidoListener = null;
    }

    // These can be called anytime from the client
    public void refreshDataInBackground(Context theContext) {
        this.context = theContext;
        // Ignored until a session exists; setting shouldFetchMyMoments makes moments load at the
        // end of the refresh.
        if (sessionValid) {
            mojoRefreshRunning = true;
            shouldFetchMyMoments = true;
            fetchDeviceVideos();
        }
    }

    public void fetchDeviceVideos() {
        // The scan comes first so deviceVideos is set before myClipsFetchComplete compares it with
        // the fetched clips.
        deviceVideos = fileUtil.getLocalVideoFiles(context);
        serverController.fetchMyClips(context);
    }

    public void fetchSuggestedMoments() {
        serverController.fetchSuggestedMomentsForLocation(context, null);
    }

    public void postNewVideos() {
        setupVideosToPost();
        startPostingNewVideos();
    }

    public void postEmail(String emailAddress) {
        serverController.setEmailAddress(context, emailAddress);
    }

    // Kick off the Upload Flow
    public void startUploadingConnections() {
        // Only the first connection is started here; each later one is started from
        // uploadFormPostedComplete or uploadFormError. Example with three queued: index 0 is sent
        // here, then 1 and 2 follow as forms are posted.
        if (connectionsForUpload != null && connectionsForUpload.size() > 0) {
            numConnectionsUploaded = 0;
            numConnectionsPosted = 0;
            serverController.uploadFileForClipToMoment(context, connectionsForUpload.get(numConnectionsPosted));
        }
    }

    public double getAggregatedUploadProgressForConnections() {
        // Progress is the mean of the connections' progress, the share uploaded: two connections
        // at 50 give 50. An empty list gives 100.
        double aggregated = 0.0;
        for (MJConnectionUpload connection : connectionsForUpload) {
            aggregated += connection.uploadProgress;
        }
        return connectionsForUpload.isEmpty() ? 100.0 : aggregated / connectionsForUpload.size();
    }

    public void acquireMomentWithID(String momentID) {
        // Without a session the ID is parked and sent after the first clip refresh completes.
        if (serverController.currentSession == null) {
            momentAcquireWaitingForMomentID = momentID;
        } else {
            serverController.acquireMomentWithMomentID(context, momentID);
        }
    }

    public void fetchMyMoments() {
        if (serverController.currentSession == null) {
            shouldFetchMyMoments = true;
        } else {
            serverController.fetchMyMoments(context);
        }
    }

    public void fetchMyConnections(Context theContext) {
        // Dropped rather than deferred when there is no session, and the context is replaced only
        // when the call goes ahead.
        if (serverController.currentSession != null) {
            context = theContext;
            serverController.fetchMyConnections(context);
        }
    }

    // SERVER CONTROLLER CALLBACKS
    @Override
    public void sessionCreated() {
        sessionValid = true;
        // mojoListener must be set before this callback arrives, since it is called without a null
        // check.
        mojoListener.sessionCreated();
        // The default behavior is to refresh the data on setup
        // So will do that by default
        mojoRefreshRunning = true;
        deviceVideos = fileUtil.getLocalVideoFiles(context);
        serverController.fetchMyClips(context);
    }

    @Override
    public void myClipsFetchComplete() {
        myClips = serverController.myClips;
        // the flow for fetching clips handle posting videos and then
        // updating my clips
        // So if we are in the refresh mode we should continue to post videos
        // otherwise we should just update the UI with the new clips
        if (mojoRefreshRunning) {
            postNewVideos();
        } else {
            // Attaches local file paths to server clips and drops clips with no local file before
            // the listener is told.
            setVideoFilePathForMyClips();
            removeClipsMissingVideoPath();
            mojoListener.refreshClipsComplete();
            // A parked moment acquire takes priority; a pending moments fetch then waits for a
            // later refresh.
            if (momentAcquireWaitingForMomentID != null) {
                serverController.acquireMomentWithMomentID(context, momentAcquireWaitingForMomentID);
                momentAcquireWaitingForMomentID = null;
            } else if (shouldFetchMyMoments) {
                serverController.fetchMyMoments(context);
                shouldFetchMyMoments = false;
            }
        }
    }

    @Override
    public void myConnectionsFetchComplete() {
        myConnections = serverController.myConnections;
        mojoListener.connectionsFetchComplete();
    }

    @Override
    public void myMomentsFetchComplete() {
        // Connections are fetched right after moments, so a refresh that loads moments ends with
        // myConnectionsFetchComplete.
        myMoments = serverController.myMoments;
        mojoListener.momentsMineFetchComplete();
        // Fetch my connections
        serverController.fetchMyConnections(context);
    }

    @Override
    public void clipCreateComplete() {
        if (isPostingVideos) {
            mojoListener.clipCreateComplete();
            postNextVideo();
        }
    }

    @Override
    public void clipConnectionComplete() {
        // Each completed creation starts the next one. Example with two connections: the upload
        // phase creates index 0, this call makes the count 1 and creates index 1, and the next
        // call makes it 2 and ends the flow.
        numConnectionsConnected++;
        if (numConnectionsConnected < connectionsForUpload.size()) {
            MJConnectionUpload connUpload = connectionsForUpload.get(numConnectionsConnected);
            serverController.createConnection(context, connUpload);
        } else {
            // Upload complete
            // Send number of succesfull and failed uploads to client
            int numSuccess = numUploadedVideos(true);
            int numFailed = numUploadedVideos(false);
            // Counts are taken before the list is cleared, as both read uploadError flags from it;
            // their sum equals the number of queued connections.
            connectionsForUpload.clear();
            numConnectionsUploaded = 0;
            fidoListener.clipsUploadComplete(numSuccess, numFailed);
        }
    }

    @Override
    public void momentAcquireComplete() {
        mojoListener.momentAcquireComplete();
    }

    @Override
    public void momentAcquireFailed(String errorCode) {
        // Only these error codes are reported to the listener
        if (errorCode.equals("01013") || errorCode.equals("03004")) {
            mojoListener.momentAcquireFailed();
        }
    }

    @Override
    public void setEmailAddressComplete() {
        mojoListener.setEmailAddressComplete();
    }

    @Override
    public void uploadFormPostedComplete() {
        // Upload on ClipForm posted
        // Start uploading video
        numConnectionsPosted++;
        if (numConnectionsPosted < connectionsForUpload.size()) {
            serverController.uploadFileForClipToMoment(context, connectionsForUpload.get(numConnectionsPosted));
        }
    }

    @Override
    public void uploadFormError(MJConnectionUpload connection) {
        // Form posting failed. Won't upload video
        connection.uploadError = true;
        // Setting full progress lets the aggregated progress treat the failed connection as
        // finished.
        connection.setUploadProgress(100);
        numConnectionsPosted++;
        // A failed form counts as an ended upload, so connection creation can still start when it
        // was the last one.
        advanceUploadsAndCreateConnectionsIfComplete();
        // Starts the next connection only if one remains. Example with three: an error on index 0
        // makes posted 1 and uploaded 1, so index 1 is sent.
        if (numConnectionsUploaded < connectionsForUpload.size() && numConnectionsPosted != connectionsForUpload.size()) {
            serverController.uploadFileForClipToMoment(context, connectionsForUpload.get(numConnectionsPosted));
        }
    }

    @Override
    public void uploadCompleteForConnection(MJConnectionUpload connection) {
        // Uploaded all of video
        connection.connection.clip.stateUploaded = true;
        // Deselects the clip once its file is on the server.
        connection.connection.clip.setSelectedState(false);
        Answers.getInstance().logCustom(new CustomEvent("Uploaded video"));
        advanceUploadsAndCreateConnectionsIfComplete();
    }

    @Override
    public void uploadError(MJConnectionUpload connection) {
        connection.uploadError = true;
        // Some error occured during upload
        Answers.getInstance().logCustom(new CustomEvent("Upload video error"));
        // Counted as ended so the flow still reaches connection creation when uploads fail.
        advanceUploadsAndCreateConnectionsIfComplete();
    }

    // Methods
    private void createSession(Context context) {
        this.sessionValid = false;

        // The device's ANDROID_ID identifies this device in the session request, along with the
        // application ID.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        serverController.createSession(context, android_id, applicationID);
    }

    private void setupVideosToPost() {
        videosToPost = new ArrayList<>();

        // Keeps device videos whose SHA-1 sum matches no fileID in myClips. Example: five local
        // videos, three already on the server, gives two to post.
        for (Clip theVideo : deviceVideos) {
            if (!isVideoPresentInMyClips(theVideo)) {
                videosToPost.add(theVideo);
            }
        }

        numVideosToPost = videosToPost.size();
        numVideosPosted = 0;
    }

    private void startPostingNewVideos() {
        // With nothing new to post, the refresh finishes here without a second clip fetch; only
        // this path also drops clips lacking a thumbnail.
        if (numVideosToPost <= 0) {
            mojoRefreshRunning = false;
            setVideoFilePathForMyClips();
            removeClipsMissingVideoPath();
            removeClipsMissingThumbnailPath();
            mojoListener.refreshClipsComplete();
            if (momentAcquireWaitingForMomentID != null) {
                serverController.acquireMomentWithMomentID(context, momentAcquireWaitingForMomentID);
                momentAcquireWaitingForMomentID = null;
            } else if (shouldFetchMyMoments) {
                serverController.fetchMyMoments(context);
                shouldFetchMyMoments = false;
            }
        } else {
            isPostingVideos = true;
            // Clips are posted one at a time, each next post started from clipCreateComplete.
            postNextVideo();
        }

    }

    private void postNextVideo() {
        // After the last post, clips are fetched again with the refresh flag off, so
        // myClipsFetchComplete takes its finishing branch. Example with two to post: the start
        // posts index 0, the first callback posts index 1, the second lands here.
        if (numVideosPosted >= numVideosToPost) {
            isPostingVideos = false;
            mojoRefreshRunning = false;
            serverController.fetchMyClips(context);
        } else {
            serverController.postClip(context, videosToPost.get(numVideosPosted));
            // The index advances after the request is sent; the next post waits for
            // clipCreateComplete.
            numVideosPosted++;
        }
    }

    private void setVideoFilePathForMyClips() {
        // Clips with no matching local file are left untouched here.
        for (Clip theVideo : deviceVideos) {
            MJClip correspondingClip = getClipFromMyClipsWithFileID(theVideo.getOriginalSha1sum());
            if (correspondingClip != null) {
                correspondingClip.videoFilePath = theVideo.getFileName();
                correspondingClip.videoThumbnailPath = getThumbnailPathForClip(context, theVideo);
            }
        }
    }

    private void advanceUploadsAndCreateConnectionsIfComplete() {
        numConnectionsUploaded++;
        // Fires once, when the last connection's upload ends in any way, and starts connection
        // creation from index 0.
        if (numConnectionsUploaded == connectionsForUpload.size()) {
            numConnectionsConnected = 0;
            MJConnectionUpload connUpload = connectionsForUpload.get(numConnectionsConnected);
            serverController.createConnection(context, connUpload);
        }
    }

    /**
     * Counts connections by their uploadError flag: with successful true it counts those without
     * an error, otherwise those with one.
     */
    private int numUploadedVideos(boolean successful) {
        int num = 0;
        for (MJConnectionUpload connUpload : connectionsForUpload) {
            if (successful && !connUpload.uploadError) {
                num++;
            } else if (!successful && connUpload.uploadError) {
                num++;
            }
        }
        return num;
    }

    private static String getThumbnailPathForClip(Context context, Clip theVideo) {
        long fileID = theVideo.getFileId();
        Cursor thumbCursor = null;
        try {

            // The result is discarded; the call makes the media store create the micro thumbnail
            // if it does not exist, so the query below can find its row.
            MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), fileID,
                    MediaStore.Video.Thumbnails.MICRO_KIND, null);

            // Looks up the thumbnail row for this video ID and returns its file path, or null when
            // there is no row.
            thumbCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + fileID, null, null);

            if (thumbCursor.moveToFirst()) {
                String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));

                return thumbPath;
            }

        } finally {
            // Closes the cursor on every exit, including the early return.
            if (thumbCursor != null) {
                thumbCursor.close();
            }
        }
        return null;
    }

    private boolean isVideoPresentInMyClips(Clip theVideo) {

        for (MJClip clip : myClips) {
            // A local video is on the server when its SHA-1 sum equals a clip's fileID.
            if (clip.fileID.equals(theVideo.getOriginalSha1sum())) {
                return true;
            }
        }

        return false;
    }

    private MJClip getClipFromMyClipsWithFileID(String theFileID) {

        for (MJClip clip : myClips) {
            if (clip.fileID.equals(theFileID)) {
                return clip;
            }
        }

        return null;
    }

    private void removeClipsMissingVideoPath() {
        // Removal happens in a second pass because removing from myClips inside its for-each would
        // throw ConcurrentModificationException.
        ArrayList<MJClip> videosToDelete = new ArrayList<>();
        for (MJClip clip : myClips) {
            if (clip.videoFilePath == null) {
                videosToDelete.add(clip);
            }
        }

        for (MJClip clip : videosToDelete) {
            myClips.remove(clip);
        }
    }

    /**
     * Used only when no new videos were posted.
     */
    private void removeClipsMissingThumbnailPath() {
        ArrayList<MJClip> videosToDelete = new ArrayList<>();
        for (MJClip clip : myClips) {
            if (clip.videoThumbnailPath == null) {
                videosToDelete.add(clip);
            }
        }

        for (MJClip clip : videosToDelete) {
            myClips.remove(clip);
        }
    }

    private void removeConnectionsForMissingVideosFromList(ArrayList<MJConnection> list) {
        ArrayList<MJConnection> connectionsToRemove = new ArrayList<>();

        for (MJConnection connection : list) {
            if (connection.clip.videoFilePath == null) {
                connectionsToRemove.add(connection);
            }
        }

        for (MJConnection connectionToRemove : connectionsToRemove) {
            list.remove(connectionToRemove);
        }
    }

    private void sortArrayOnClipDate(ArrayList<MJConnection> list) {
        Collections.sort(list, new MJConnectionComparator());
    }

    private List<MJConnection> getAndSaveNewConnectionsFromList(List<MJConnection> connectionsList) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        List<MJConnection> newConnectionsList = new ArrayList<>();
        for (MJConnection connection : connectionsList) {
            String connectionString = connection.clip.clipID + "+" + connection.moment.momentID;
            if (!settings.contains(connectionString)) {
                editor.putString(connectionString, "default");
                editor.apply();
                newConnectionsList.add(connection);
            }
        }

        return newConnectionsList;
    }
}
