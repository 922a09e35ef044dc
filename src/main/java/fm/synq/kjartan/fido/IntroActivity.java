/*
 * Runs the first-run flow. A button starts ScanActivity for a result, and a successful scan starts
 * MainActivity with the scanned Moment string. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. It finishes the activity when a "finish_activity" broadcast arrives,
 * so the intro leaves the back stack once the main screen takes over.
 */
package fm.synq.kjartan.fido;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * First-run screen: the user scans a project's QR code, and the scanned moment opens MainActivity.
 * It closes when MainActivity broadcasts "finish_activity" after a project link was opened.
 */
public class IntroActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the scanner's reply.
     */
    static int REQUEST_INT_SCAN = 1;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.intro_scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IntroActivity.this, ScanActivity.class);
                intent.putExtra("StartedFromIntroActivity", true);
                startActivityForResult(intent, REQUEST_INT_SCAN);
            }
        });

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity does; unregistering a receiver that was never registered throws.
        registerReceiver(finishReceiver, new IntentFilter("finish_activity"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or another request code leaves the intro showing; only a RESULT_OK
        // reply carries a Moment extra to forward.
        if (requestCode == REQUEST_INT_SCAN && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("Moment", data.getStringExtra("Moment"));
            startActivity(intent);
        }
    }
}
