/*
 * Callback reporting how many clip uploads succeeded and how many failed.
 */
package fm.synq.kjartan.fido.MoJo;

public interface FidoUploadListener {
    public void clipsUploadComplete(int numUploadsSuccess, int numUploadsError);
}
