/*
 * Routes each launch: after starting Crashlytics through Fabric, it reads a link-clicked flag from
 * a private preferences file. It opens MainActivity when the flag is true and IntroActivity
 * otherwise.
 */
package fm.synq.kjartan.fido;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class StartActivity extends Activity {
    // Starting point of the application
    boolean projectLinkSet;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Fabric.with(this, new Crashlytics());
        this.projectLinkSet = isLinkClicked();
        if (this.projectLinkSet) {
            Intent intent = new Intent(this, MainActivity.class);
            this.startActivity(intent);
        } else {
            Intent intent = new Intent(this, IntroActivity.class);
            this.startActivity(intent);
        }
        // finish drops this routing screen, so Back from the started screen does not return here.
        finish();
    }

    private boolean isLinkClicked() {
        SharedPreferences settings = getSharedPreferences(
                this.getResources().getString(R.string.preferences_name_links),
                Context.MODE_PRIVATE
        );

        // A missing key counts as false, so a fresh install goes to the intro.
        boolean linkClicked = settings.getBoolean(
                this.getResources().getString(R.string.preferences_key_link_clicked),
                false
        );

        return linkClicked;
    }
}
