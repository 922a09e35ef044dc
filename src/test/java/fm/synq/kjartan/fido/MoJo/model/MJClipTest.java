/*
 * Checks that MJClip reads its beginning string as UTC, whatever the JVM default time zone is; the
 * default is set to New York for the check.
 */
package fm.synq.kjartan.fido.MoJo.model;

import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class MJClipTest {

    @Test
    public void readsThePlatformsBeginningAsUTCInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            MJClip clip = new MJClip("c1", "f1", "2016-05-01T12:00:00.000Z", "2.5", "null");
            assertEquals(1462104000000L, clip.beginning.getTime());
        } finally {
            // Restores the saved zone even when the assertion fails, because the default zone is
            // shared by every test in the same JVM.
            TimeZone.setDefault(zone);
        }
    }
}
