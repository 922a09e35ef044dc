/*
 * Pairs one clip with one moment; both must be non-null since the identifier reads their IDs, and
 * every new pair starts unconnected.
 */
package fm.synq.kjartan.fido.MoJo.model;

public class MJConnection {
    public String identifier; // the moment ID & clip ID appended to each other
    public MJMoment moment;
    public MJClip clip;
    public MJConnectStatus connectStatus;

    public MJConnection(MJClip theClip, MJMoment theMoment) {
        this.clip = theClip;
        this.moment = theMoment;
        this.identifier = theMoment.momentID + theClip.clipID;
        connectStatus = MJConnectStatus.MJConnectStatusUnconnected;
    }
}
