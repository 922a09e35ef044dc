/*
 * Callbacks MoJo calls when its session, clip refresh, moment, connection and email requests
 * finish or fail.
 */
package fm.synq.kjartan.fido.MoJo;

public interface MoJoListener {

    void sessionCreated();
    void refreshClipsComplete();
    void clipCreateComplete();
    void connectionsFetchComplete();
    void momentsMineFetchComplete();
    void momentAcquireComplete();
    void momentAcquireFailed();
    void setEmailAddressComplete();
}
