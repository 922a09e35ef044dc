/*
 * Tests IntroActivity's two exits: a scan result leads to MainActivity with the scanned moment,
 * and a "finish_activity" broadcast closes the screen. Started activities are read from
 * Robolectric's record of started intents instead of being launched.
 */
package fm.synq.kjartan.fido;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void aScannedMomentOpensTheMainScreenWithIt() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.intro_scan_button).performClick();
        Intent scan = shadowOf(intro).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("StartedFromIntroActivity", false));

        // receiveResult hands back the scan reply as if ScanActivity had returned, which drives
        // onActivityResult with the scan intent's request code.
        shadowOf(intro).receiveResult(scan, IntroActivity.RESULT_OK, new Intent().putExtra("Moment", AppTestSupport.MARATHON));
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(AppTestSupport.MARATHON, main.getStringExtra("Moment"));
    }

    @Test
    public void closesWhenALinkIsOpened() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertFalse(intro.isFinishing());
        intro.sendBroadcast(new Intent("finish_activity"));
        // The broadcast is delivered through the main looper, so the looper must run before the
        // receiver can finish the activity.
        AppTestSupport.idle();
        assertTrue(intro.isFinishing());
    }
}
