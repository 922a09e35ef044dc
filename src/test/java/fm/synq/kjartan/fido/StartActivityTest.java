/*
 * Checks how StartActivity routes a launch. It opens IntroActivity and finishes until the
 * link-clicked flag in the links preferences is true; after that it opens MainActivity. A new
 * activity is built for each case because the choice is made during setup.
 */
package fm.synq.kjartan.fido;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void opensTheIntroScreenUntilALinkWasClickedThenTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        // Writes the flag that the second launch must pick up. commit() makes it visible before
        // that activity is built.
        app.getSharedPreferences(app.getString(R.string.preferences_name_links), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.preferences_key_link_clicked), true).commit();
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
