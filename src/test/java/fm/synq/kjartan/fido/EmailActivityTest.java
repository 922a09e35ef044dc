/*
 * Tests EmailActivity through its text field, button and action bar. A valid address finishes the
 * activity with RESULT_OK and returns the address under the email_key string. An empty or
 * malformed address raises a dialog and keeps the activity open. Up leaves with RESULT_CANCELED
 * and no data.
 */
package fm.synq.kjartan.fido;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

    @Test
    public void returnsAValidAddressUnderTheEmailKey() {
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_textfield)).setText("runner@example.com");
        // The asserts follow the click with no looper idling, so validation, setting the result
        // and finishing all happen within the click.
        activity.findViewById(R.id.email_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("runner@example.com",
                shadowOf(activity).getResultIntent().getStringExtra(activity.getString(R.string.email_key)));
    }

    @Test
    public void showsAnAlertAndStaysForAnEmptyOrInvalidAddress() {
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class).setup().get();
        // Both an empty string and an address with nothing after the @ are expected to fail
        // validation.
        for (String entered : new String[]{"", "runner@"}) {
            ((EditText) activity.findViewById(R.id.email_textfield)).setText(entered);
            activity.findViewById(R.id.email_button).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Dismissing each dialog means the next isShowing check passes only if a new dialog
            // was shown.
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(activity.isFinishing());
        // A null result intent means no result data was set at all, not even an empty intent.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void upOnItsActionBarLeavesWithTheResultCancelled() {
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue(actionBar.isShowing());
        // DISPLAY_HOME_AS_UP is one bit of the display options mask, so it is tested with a
        // bitwise AND.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // clickMenuItem returns true only when the activity handled the home item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
