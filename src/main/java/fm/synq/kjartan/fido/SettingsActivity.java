package fm.synq.kjartan.fido;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts SettingsFragment. A valid email entered there is left in newEmailIntent and returned to
 * MainActivity when the user goes back.
 */
public class SettingsActivity extends AppCompatActivity {

    public Intent newEmailIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (newEmailIntent != null) {
            setResult(RESULT_OK, newEmailIntent);
        }
        super.onBackPressed();
    }
}
