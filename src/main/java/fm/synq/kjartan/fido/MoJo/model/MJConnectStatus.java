/*
 * Stages of linking a clip to a moment; connections start unconnected.
 */
package fm.synq.kjartan.fido.MoJo.model;

public enum MJConnectStatus {
    MJConnectStatusUnconnected,
    MJConnectStatusConnecting,
    MJConnectStatusConnected,
}
