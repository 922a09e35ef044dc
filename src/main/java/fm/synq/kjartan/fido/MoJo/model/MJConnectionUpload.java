/*
 * Wraps a connection with an upload percentage starting at 0 and an error flag that makes
 * uploading and connecting be skipped.
 */
package fm.synq.kjartan.fido.MoJo.model;

public class MJConnectionUpload {
    public MJConnection connection;
    public double uploadProgress;
    public boolean uploadError;

    public MJConnectionUpload(MJConnection theConnection) {
        connection = theConnection;
        uploadProgress = 0.0;
    }

    public void setUploadProgress(double percent) {
        uploadProgress = percent;
    }
}
