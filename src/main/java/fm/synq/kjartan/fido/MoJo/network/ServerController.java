/*
 * Talks to the clip and moment service through one API object and keeps the parsed results in
 * public lists for the app to read. createSession must finish first, because every other request
 * passes the currentSession it stores. Each fetch parses the response array into its list and then
 * notifies the NetworkInterface; myClips grows across fetches and skips known IDs, while the
 * moment and connection lists are replaced each time. fetchMyConnections keeps only connections
 * whose clip is already in myClips, so clips must be fetched before connections.
 * uploadFileForClipToMoment and createConnection both skip their request, while still sending a
 * completion callback, when the upload is already flagged as failed.
 */
package fm.synq.kjartan.fido.MoJo.network;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import fm.synq.android.synqapi.SynqAPI;
import fm.synq.android.synqapi.SynqResponseHandler;
import fm.synq.android.synqapi.SynqUploadHandler;
import fm.synq.kjartan.fido.MoJo.model.Clip;
import fm.synq.kjartan.fido.MoJo.model.MJClip;
import fm.synq.kjartan.fido.MoJo.model.MJConnectStatus;
import fm.synq.kjartan.fido.MoJo.model.MJConnection;
import fm.synq.kjartan.fido.MoJo.model.MJConnectionUpload;
import fm.synq.kjartan.fido.MoJo.model.MJMoment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerController {

    /**
     * Receives every completion and error callback; it is fixed at construction.
     */
    NetworkInterface networkInterface;
    private SynqAPI api;

    boolean fault;
    /**
     * Null until createSession succeeds, and empty text if the session response lacked the field,
     * since optString returns empty text for a missing key.
     */
    public String currentSession;
    /**
     * Created empty here and only ever appended to, so it outlives each fetch and deduplicates by
     * clip ID.
     */
    public ArrayList<MJClip> myClips;
    /**
     * This and the next three lists stay null until their first fetch response arrives, then are
     * replaced wholesale by each later response.
     */
    public ArrayList<MJConnection> myConnections;
    public ArrayList<MJMoment> suggestedMoments;
    public ArrayList<MJMoment> myMoments;
    public ArrayList<MJMoment> momentsForConnections;

    public ServerController(NetworkInterface netInterface) {
        networkInterface = netInterface;
        api = new SynqAPI();
        myClips = new ArrayList<MJClip>();
    }

    public void createSession(Context context, final String deviceID, final String applicationID) {
        api.sessionsCreateInstallation(new SynqResponseHandler() {

            @Override
            public void onSuccess(Object response) {
                // Only the first element of the array is read; an empty array throws inside
                // getJSONObject, the error is printed and currentSession keeps its old value.
                JSONArray jsonArray = (JSONArray) response;
                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArray.getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject != null)
                currentSession = jsonObject.optString("session");
                // sessionCreated fires whether or not a session value was read.
                networkInterface.sessionCreated();
            }
        }, applicationID, deviceID, context);
    }

    /**
     * Merges the clip list into myClips and then notifies; run this before fetchMyConnections,
     * which looks clips up there.
     */
    public void fetchMyClips(Context context) {
        api.clipsMine(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                JSONArray jsonArray = (JSONArray) response;
                getMyClipsFromJsonArray(jsonArray);
                networkInterface.myClipsFetchComplete();
            }
        }, currentSession, context);
    }

    /**
     * Rebuilds myConnections and momentsForConnections from the response, then notifies.
     */
    public void fetchMyConnections(Context context) {
        api.connectionsMine(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                JSONArray jsonArray = (JSONArray) response;
                getMyConnectionsFromJsonArray(jsonArray);
                networkInterface.myConnectionsFetchComplete();
            }
        }, currentSession, context);
    }

    /**
     * Replaces myMoments with one moment per element, then notifies.
     */
    public void fetchMyMoments(Context context) {
        api.momentsMine(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                JSONArray jsonArray = (JSONArray) response;
                getMyMomentsFromJsonArray(jsonArray);
                networkInterface.myMomentsFetchComplete();
            }
        }, currentSession, context);
    }

    public void fetchSuggestedMomentsForLocation(Context context, Location location) {
        // the location is not passed on; suggestions are requested with an empty location
        String locationString = "";
        // Unlike the other fetches, no NetworkInterface callback follows; suggestedMoments is
        // simply replaced when the response arrives.
        api.momentsSuggestions(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                JSONArray jsonArray = (JSONArray) response;
                getSuggestedMomentsFromJsonArray(jsonArray);
            }
        }, currentSession, locationString, context);
    }

    public void postClip(Context context, Clip aClip) {

        // The duration goes out as seconds text, so a stored 2500 is sent as 2.5.
        String beginning = aClip.getStartTime();
        String duration = Double.toString(aClip.getDurationSecs());
        api.clipsCreate(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                // clipCreateComplete fires whether or not the response array has a first element.
                JSONArray jsonArray = (JSONArray) response;
                try {
                    jsonArray.getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                networkInterface.clipCreateComplete();
            }
        }, currentSession, beginning, duration, aClip.getLocation(), aClip.getOriginalSha1sum(), context);
    }

    /**
     * Two requests in a row: the first asks the server for upload form fields for the clip, the
     * second sends the clip's video file to the returned action address with those fields. The
     * clip's videoFilePath must already be set, as MJClip's constructor leaves it null. Progress
     * is written into connUpload as the file goes up.
     */
    public void uploadFileForClipToMoment(final Context context, final MJConnectionUpload connUpload) {
        // A connection already flagged as failed makes no request but still reports the form step
        // as complete.
        if (connUpload.uploadError == true) {
            networkInterface.uploadFormPostedComplete();
            return;
        }
        api.clipsUploadFile(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object theResponse) {
                // get all the information from the response
                JSONArray jsonArray = (JSONArray) theResponse;
                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArray.getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Create the file object for the upload
                File uploadFile = new File(connUpload.connection.clip.getVideoFilePath());
                assert jsonObject != null;
                // Missing fields come back from optString as empty text and are passed on as they
                // are.
                String actionURL = jsonObject.optString("action");
                String AWSAccessKeyId = jsonObject.optString("aws_access_key_id");
                String content_type = jsonObject.optString("content_type");
                String policy = jsonObject.optString("policy");
                String signature = jsonObject.optString("signature");
                String acl = jsonObject.optString("acl");
                String key = jsonObject.optString("key");

                // launch the upload
                api.uploadFile(actionURL, uploadFile, AWSAccessKeyId, content_type, policy, signature, acl, key, context, new SynqUploadHandler() {
                    // Done means no exception and a null or empty result. An exception or any text
                    // means failure.
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Upload completed:
                        if (e == null && ((result == null) || (result.length() <= 0))) {
                            // Only a successful upload marks the connection connected; the error
                            // path leaves its status as it was.
                            connUpload.connection.connectStatus = MJConnectStatus.MJConnectStatusConnected;
                            networkInterface.uploadCompleteForConnection(connUpload);
                        } else {
                            networkInterface.uploadError(connUpload);
                        }
                    }

                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // Percent is bytesUploaded / totalBytes * 100, so 512 and 2048 give 25.0.
                        // While bytesUploaded is 0, no division is done and progress stays 0.
                        double percentComplete = 0.0;
                        if (bytesUploaded != 0) {
                            percentComplete = ((float)bytesUploaded / (float)totalBytes) * 100.0;
                        }
                        connUpload.setUploadProgress(percentComplete);
                    }
                });
                // Runs as soon as uploadFile returns, without waiting for onCompleted, so the
                // form-posted and upload-complete callbacks are separate events.
                networkInterface.uploadFormPostedComplete();
            }

            @Override
            public void onError(String errorCode, String errorType, String errorSummary, String errorMessage) {
                // error code "02000" is treated as a completed upload
                if ("02000".equals(errorCode)) {
                    // In this branch the form step, full progress and completion are all reported
                    // at once, and no file is sent.
                    networkInterface.uploadFormPostedComplete();
                    connUpload.setUploadProgress(100.0);
                    networkInterface.uploadCompleteForConnection(connUpload);
                } else {
                    // Any other error reports a form error; progress and connection status are
                    // left untouched.
                    networkInterface.uploadFormError(connUpload);
                }
            }
        }, currentSession, connUpload.connection.clip.clipID, context);
    }

    /**
     * Reports success with no data from the response, and failure with the server's error code.
     */
    public void acquireMomentWithMomentID(Context context, String momentID) {
        api.momentsAcquire(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                networkInterface.momentAcquireComplete();
            }

            @Override
            public void onError(String errorCode, String errorType, String errorSummary, String errorMessage) {
                networkInterface.momentAcquireFailed(errorCode);
            }
        }, currentSession, momentID, context);
    }

    public void setEmailAddress(Context context, String emailAdr) {
        api.agentsSetEmailAddress(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                networkInterface.setEmailAddressComplete();
            }

            // Errors are dropped, so no callback follows a failed request.
            @Override
            public void onError(String errorCode, String errorType, String errorSummary, String errorMessage) {
            }
        }, currentSession, emailAdr, context);
    }

    /**
     * Links the uploaded clip to its moment on the server by their IDs; connectStatus is not
     * changed here.
     */
    public void createConnection(Context context, MJConnectionUpload connUpload) {
        if (connUpload.uploadError == true) {
            // Don't create a connection if the upload had some issue
            Log.e("f", "Server: upload error detected, NOT making connection");
            // The skipped case sends the same completion callback as success.
            networkInterface.clipConnectionComplete();
            return;
        }
        api.connectionsCreate(new SynqResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                networkInterface.clipConnectionComplete();
            }

            // Server errors produce no callback at all.
            @Override
            public void onError(String errorCode, String errorType, String errorSummary, String errorMessage) {
            }
        }, currentSession, connUpload.connection.clip.clipID, connUpload.connection.moment.momentID, context);
    }

    /**
     * Appends a clip for each element whose clip ID is not yet in myClips; a known ID keeps its
     * existing object and fields. A JSONException ends the loop but keeps the clips added so far,
     * and each element's duration must be numeric text, since MJClip parses it.
     */
    private void getMyClipsFromJsonArray(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String clipID = jsonObject.optString("clip");
                MJClip checkClip = getClipFromMyClipsWithID(clipID);
                if (checkClip == null) {
                    String fileID = jsonObject.optString("file_id");
                    String beginning = jsonObject.optString("beginning");
                    String duration = jsonObject.optString("duration");
                    String location = jsonObject.optString("location");

                    MJClip newClip = new MJClip(clipID, fileID, beginning, duration, location);

                    myClips.add(newClip);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both lists are rebuilt from scratch, so connections from an earlier call are dropped. A
     * connection is kept only if its clip is in myClips, and rows sharing a moment ID share one
     * MJMoment object: rows c1/m1, c2/m1, c3/m2 with c3 unknown give two connections and one
     * moment, m1.
     */
    private void getMyConnectionsFromJsonArray(JSONArray jsonArray) {
        myConnections = new ArrayList<MJConnection>();
        momentsForConnections = new ArrayList<MJMoment>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // get the clip ID and moment ID of the connection

                String clipID = jsonObject.optString("clip");
                String momentID = jsonObject.optString("moment");

                // now get the saved clip representation for this clip
                MJClip theClip = getClipFromMyClipsWithID(clipID);
                if (theClip != null) {
                    // only keep the connection if its clip is already known
                    MJMoment theMoment = getMomentFromMomentsForConnectionsWithID(momentID);
                    if (theMoment == null) {
                        // no moment with this ID yet, so create it here
                        theMoment = new MJMoment(momentID);
                        setMomentDetailsFromJsonObject(jsonObject, theMoment);
                        momentsForConnections.add(theMoment);
                    }
                    MJConnection theConnection = new MJConnection(theClip, theMoment);
                    // Rows listed by the server are already linked, so they are marked connected
                    // rather than left unconnected.
                    theConnection.connectStatus = MJConnectStatus.MJConnectStatusConnected;
                    myConnections.add(theConnection);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces suggestedMoments with one new moment per element, reading unprefixed keys; repeated
     * IDs are not merged.
     */
    private void getSuggestedMomentsFromJsonArray(JSONArray jsonArray) {
        suggestedMoments = new ArrayList<MJMoment>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String momentID = jsonObject.optString("moment");
                // now create the full moment representation for this parsed moment
                MJMoment theMoment = new MJMoment(momentID);
                setMyMomentDetailsFromJsonObject(jsonObject, theMoment);
                suggestedMoments.add(theMoment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as the suggestion list, into myMoments.
     */
    private void getMyMomentsFromJsonArray(JSONArray jsonArray) {
        myMoments = new ArrayList<MJMoment>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String momentID = jsonObject.optString("moment");
                // now create the full moment representation for this parsed moment
                MJMoment theMoment = new MJMoment(momentID);
                setMyMomentDetailsFromJsonObject(jsonObject, theMoment);
                myMoments.add(theMoment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getErrorCodeFromJsonObject(JSONObject jsonObject) {
        return jsonObject.optString("Code");
    }

    /**
     * Linear scan returning the first clip with the given ID, or null when none matches or the
     * list is null.
     */
    private MJClip getClipFromMyClipsWithID(String clipID) {
        MJClip returnClip = null;
        if (myClips != null) {
            for (MJClip checkClip : myClips) {
                if (checkClip.clipID.equals(clipID)) {
                    returnClip = checkClip;
                    break;
                }
            }
        }
        return returnClip;
    }
    /**
     * Needs momentsForConnections to exist, which holds because getMyConnectionsFromJsonArray
     * creates it before looping.
     */
    private MJMoment getMomentFromMomentsForConnectionsWithID(String momentID) {
        MJMoment returnMoment = null;
        for (MJMoment checkMoment : momentsForConnections) {
            if (checkMoment.momentID.equals(momentID)) {
                returnMoment = checkMoment;
                break;
            }
        }
        return returnMoment;
    }

    /**
     * Reads the moment_-prefixed keys that connection rows carry. The text null for the duration
     * leaves it at 0, but an absent key yields empty text, which parseDouble rejects with an
     * exception.
     */
    private void setMomentDetailsFromJsonObject(JSONObject jsonObject, MJMoment theMoment) {
        theMoment.name = jsonObject.optString("moment_name");
        theMoment.setBeginningFromDateString(jsonObject.optString("moment_beginning"));

        String durationString = jsonObject.optString("moment_duration");
        if (!durationString.equals("null")) {
            theMoment.duration = Double.parseDouble(durationString);
        }

        theMoment.setLocationFromString(jsonObject.optString("moment_location_center"));
        theMoment.location_name = jsonObject.optString("moment_location_name");
        theMoment.description = jsonObject.optString("moment_description");
    }

    /**
     * Reads the unprefixed keys of moment lists, plus the radius; as with duration, the text null
     * leaves the radius at 0.
     */
    private void setMyMomentDetailsFromJsonObject(JSONObject jsonObject, MJMoment theMoment) {
        theMoment.name = jsonObject.optString("name");
        theMoment.setBeginningFromDateString(jsonObject.optString("beginning"));
        String durationString = jsonObject.optString("duration");
        if (!durationString.equals("null")) {
            theMoment.duration = Double.parseDouble(durationString);
        }

        theMoment.setLocationFromString(jsonObject.optString("location_center"));
        String locationRadiusString = jsonObject.optString("location_radius");
        if (locationRadiusString != null) {
            if (!locationRadiusString.equals("null")) {
                theMoment.location_radius = Float.parseFloat(locationRadiusString);
            }
        }
        theMoment.location_name = jsonObject.optString("location_name");
        theMoment.description = jsonObject.optString("description");
    }
}
