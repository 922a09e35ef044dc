/*
 * Callback that receives upload byte progress and completion with an error or event id.
 */
package fm.synq.android.synqapi;

public interface SynqUploadHandler {
    public void onProgress(long bytesUploaded, long totalBytes);
    public void onCompleted(Exception e, String eventId);
}
