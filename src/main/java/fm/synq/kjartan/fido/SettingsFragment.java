/*
 * Builds the settings screen from the preferences XML, fills the email and version titles from
 * stored and package data, and makes the contact, rate and privacy rows open outside activities.
 * While resumed it listens for preference changes. An edited email updates its row title and is
 * validated, then either handed to the hosting SettingsActivity as an Intent in its newEmailIntent
 * field or cleared there with a toast. The host must be a SettingsActivity, since both email
 * branches cast to it.
 */
package fm.synq.kjartan.fido;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Setup fragment showing the settings
    String currentEmail;

    /**
     * Preferences must be loaded from XML before any findPreference call here, otherwise the
     * lookups find nothing and the setTitle calls fail on null.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Make sure the current value of the email preference field also is populated
        // in the title
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // An absent key yields the empty string, which the next check turns into the not-set
        // title.
        currentEmail = settings.getString(
                getResources().getString(R.string.preferences_key_email),
                ""
        );
        Preference emailPref = findPreference(
                getResources().getString(R.string.preferences_key_email)
        );
        if (currentEmail.equals("")) {emailPref.setTitle("My email: not set yet");}
        else {emailPref.setTitle("My email: " + currentEmail);}

        // Make sure the version field is updated, so it displays the correct app version
        try {
            // Flag 0 asks for no extra package details. If the lookup throws, only the trace is
            // printed and the version row keeps its title from XML.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            Preference versionPref = findPreference(
                    getResources().getString(R.string.preferences_key_version)
            );
            versionPref.setTitle("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Add listener for Contact us - preference
        Preference contactPref = findPreference(
                getResources().getString(R.string.preferences_key_contact)
        );
        // Returning true from each click handler marks the click as handled.
        contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.e("f", "Contact preference has been clicked");
                // ACTION_SENDTO with a mailto URI limits the targets to apps that handle mail, and
                // the chooser lets the user pick one.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto","support@company.example", null
                        )
                );
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Body");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                return true;
            }
        });

        // Add listener for Rate us - preference
        Preference ratePref = findPreference(
                getResources().getString(R.string.preferences_key_rate)
        );
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The market scheme opens the store app directly. When no activity handles it,
                // ActivityNotFoundException is caught and the same package id is opened as a web
                // page instead.
                Uri uri = Uri.parse("market://details?id=" + MainActivity.PACKAGE_NAME);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.PACKAGE_NAME)));
                }
                return true;
            }
        });

        // Add listener for privacy policy - preference
        Preference privacyPref = findPreference(
                getResources().getString(R.string.preferences_key_privacy)
        );
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The policy address comes from string resources.
                Uri uri = Uri.parse(getResources().getString(R.string.privacy_policy_url));
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(privacyIntent);
                return true;
            }
        });
    }

    /**
     * Registering here and unregistering in onPause means changes are handled only while the
     * screen is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Setup listener for changes in the settings
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only the email key is acted on, and every other changed key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(getResources().getString(R.string.preferences_key_email))) {
            String email = sharedPreferences.getString(key, "");

            // Update title
            Preference pref = findPreference(key);
            // The title is set before validation, so an invalid address still shows in the row.
            // The instanceof check skips the update for other Preference types.
            if (pref instanceof EditTextPreference) {
                EditTextPreference etp = (EditTextPreference) pref;
                etp.setTitle("My email: " + email);
            }

            if (!isValidEmail(email)) {
                ((SettingsActivity) getActivity()).newEmailIntent =
                        null;

                Toast.makeText(
                        this.getActivity().getApplicationContext(),
                        "Invalid email. Please enter a valid email address",
                        Toast.LENGTH_LONG
                ).show();
            } else {
                // The email rides as an extra under the email_key resource string in an otherwise
                // empty Intent left on the activity.
                Intent emailIntent = new Intent();
                emailIntent.putExtra(getResources().getString(R.string.email_key), email);
                SettingsActivity activity = (SettingsActivity) getActivity();
                activity.newEmailIntent = emailIntent;
            }
        }
    }

    // validating email id
    private boolean isValidEmail(CharSequence target) {
        // matches requires the whole input to fit the pattern, so an empty string or surrounding
        // text fails.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
