/*
 * Robolectric tests for how ScanActivity handles scanned codes and how it behaves when started
 * from the intro screen. Codes are fed straight to onQRCodeRead with a null second argument. A
 * moment link or a bare ID must finish the activity with RESULT_OK and the ID in the "Moment"
 * extra. A malformed code only shows a toast and leaves the activity open. The last test checks
 * the camera permission request and the back navigation to IntroActivity.
 */
package fm.synq.kjartan.fido;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * 32 hex digits in both cases. The tests show that a code one character short, or one with a
     * non-hex letter, is rejected.
     */
    private static final String ID = "0123456789abcdefABCDEF0123456789";

    private ScanActivity scanner() {
        // The permission is granted before the activity is built; the third test leaves this out
        // so it can see the activity ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    @Test
    public void returnsTheMomentOfALinkOrABareID() {
        // The same ID must come back both from a full moment link and from the bare ID.
        for (String code : new String[]{"https://fido.studio/moment/" + ID, ID}) {
            // A fresh activity is built for each code, because a successful read finishes the
            // activity.
            ScanActivity scan = scanner();
            scan.onQRCodeRead(code, null);
            assertTrue(scan.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
            assertEquals(ID, shadowOf(scan).getResultIntent().getStringExtra("Moment"));
        }
    }

    @Test
    public void keepsScanningAfterAnIncorrectCode() {
        ScanActivity scan = scanner();
        // One bare ID one character short, and one link whose ID has each 'a' replaced by the
        // non-hex 'g'.
        for (String code : new String[]{ID.substring(1), "https://fido.studio/moment/" + ID.replace('a', 'g')}) {
            // Reset so that each assertion sees the toast of this read, not the one left by the
            // previous code.
            ShadowToast.reset();
            scan.onQRCodeRead(code, null);
            assertEquals("Incorrect QR", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(scan.isFinishing());
        assertNull(shadowOf(scan).getResultIntent());
        // After the rejected codes, the same activity still accepts a valid ID.
        scan.onQRCodeRead(ID, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void asksForTheCameraAndGoesBackToTheIntroScreen() {
        // The extra marks a start from the intro screen, which is what sends back navigation to
        // IntroActivity below.
        Intent fromIntro = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)
                .putExtra("StartedFromIntroActivity", true);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, fromIntro).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);

        scan.onBackPressed();
        Intent intro = shadowOf(scan).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings back an IntroActivity already in the task instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intro.getFlags());
        assertTrue(scan.isFinishing());
    }
}
