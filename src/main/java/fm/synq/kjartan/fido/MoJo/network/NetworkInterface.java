/*
 * Callbacks ServerController makes from its response handlers: one per finished fetch, after the
 * matching list field is refilled, and others for each upload, connect, acquire, clip-create and
 * email step.
 */
package fm.synq.kjartan.fido.MoJo.network;

import fm.synq.kjartan.fido.MoJo.model.MJConnectionUpload;

public interface NetworkInterface {
    void sessionCreated();

    void myClipsFetchComplete();

    void myMomentsFetchComplete();
    void myConnectionsFetchComplete();

    void uploadFormError(MJConnectionUpload theConn);
    void uploadError(MJConnectionUpload theConn);
    void uploadCompleteForConnection(MJConnectionUpload theConn);
    void uploadFormPostedComplete();

    void clipCreateComplete();
    void clipConnectionComplete();

    void momentAcquireFailed(String errorCode);
    void momentAcquireComplete();
    void setEmailAddressComplete();
}
