/*
 * Robolectric tests for SettingsActivity's preference screen, which is found as the
 * PreferenceFragment placed in android.R.id.content. The first test writes the email straight into
 * the default shared preferences and checks several things after each write: that the preference
 * title follows it, that newEmailIntent is kept only for a valid address, and that back returns
 * the latest valid one to the caller. A freshly built activity must then show the stored value.
 * The second test fires the contact, privacy and rate entries through their click listeners and
 * inspects the intents they start.
 */
package fm.synq.kjartan.fido;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsTheStoredEmailAndHandsBackOnlyAValidNewOne() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String key = RuntimeEnvironment.getApplication().getString(R.string.preferences_key_email);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = fragment(activity);
        // Before any email is stored, the title shows a placeholder instead of an address.
        assertEquals("My email: not set yet", fragment.findPreference(key).getTitle());
        assertEquals("Version 1.0", fragment.findPreference(activity.getString(R.string.preferences_key_version)).getTitle());

        // commit() writes synchronously, so the assertions that follow already see the activity's
        // reaction to the change.
        preferences.edit().putString(key, "runner@example.com").commit();
        assertEquals("My email: runner@example.com", fragment.findPreference(key).getTitle());
        assertNotNull(activity.newEmailIntent);

        // An address with no domain is rejected: the pending result intent is dropped and a toast
        // explains the reason.
        preferences.edit().putString(key, "runner@").commit();
        assertNull(activity.newEmailIntent);
        assertEquals("Invalid email. Please enter a valid email address", ShadowToast.getTextOfLatestToast());

        // A later valid address replaces the rejected one, and it is what back returns as the
        // result.
        preferences.edit().putString(key, "walker@example.com").commit();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("walker@example.com", shadowOf(activity).getResultIntent().getStringExtra(activity.getString(R.string.email_key)));

        // A new activity reads the stored address, so the title survives building the screen
        // again.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = fragment(activity);
        assertEquals("My email: walker@example.com", fragment.findPreference(key).getTitle());
    }

    private static PreferenceFragment fragment(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Finds the preference by its key string and calls its click listener directly, not through a
     * view. It returns the next activity started by that click.
     */
    private static Intent click(SettingsActivity activity, int key) {
        Preference preference = fragment(activity).findPreference(activity.getString(key));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensContactRateAndPrivacy() {
        // Sets MainActivity's static package name before the rate entry is clicked, since the
        // store links checked below carry this package.
        MainActivity.PACKAGE_NAME = RuntimeEnvironment.getApplication().getPackageName();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Contact does not send mail itself; it opens a chooser wrapping a SENDTO intent with a
        // mailto address.
        Intent chooser = click(activity, R.string.preferences_key_contact);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());

        assertEquals(Uri.parse(activity.getString(R.string.privacy_policy_url)),
                click(activity, R.string.preferences_key_privacy).getData());

        // Robolectric does not check intent resolution by default, so the store-app link is
        // started as it is.
        assertEquals(Uri.parse("market://details?id=fm.synq.kjartan.fido"), click(activity, R.string.preferences_key_rate).getData());
        // Without a store app the same page opens on the web.
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=fm.synq.kjartan.fido");
        // Registers an activity only for the web page, and not for the store-app link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        // From now on, starting an activity succeeds only if some activity resolves the intent, so
        // the store-app link is refused and the rate entry must use the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(web, click(activity, R.string.preferences_key_rate).getData());
    }
}
