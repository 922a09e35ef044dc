/*
 * Sorts connections by clip start time, newest first; both beginnings must be non-null.
 */
package fm.synq.kjartan.fido.MoJo.model;

import java.util.Comparator;

public class MJConnectionComparator implements Comparator<MJConnection> {
    @Override
    public int compare(MJConnection connection1, MJConnection connection2) {
        return connection2.clip.beginning.compareTo(connection1.clip.beginning);
    }
}
