/*
 * Screen that collects an email address and returns it to the calling activity as a result. A
 * button click validates the text field. Invalid input shows an alert and keeps the screen open.
 * Valid input is stored in the result Intent under a key taken from string resources, the result
 * is set to RESULT_OK, and the activity finishes. The toolbar home action behaves like the back
 * button.
 */
package fm.synq.kjartan.fido;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EmailActivity extends AppCompatActivity {
	Button emailButton;
	EditText emailTextField;
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_email);
		emailTextField = (EditText) findViewById(R.id.email_textfield);
		emailButton = (Button) findViewById(R.id.email_button);

		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both empty text and text that does not match Patterns.EMAIL_ADDRESS fail
				// validation.
				String enteredEmail = emailTextField.getText().toString();
				if (!isValidEmail(enteredEmail))
					showAlert();
				else {
					Intent intent = new Intent();
					// The caller must read the extra using the same resource string as its key.
					intent.putExtra(getResources().getString(R.string.email_key), enteredEmail);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Returning true marks the home item as handled.
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private boolean isValidEmail(CharSequence target) {
		return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}

	private void showAlert() {
		new AlertDialog.Builder(this)
				.setTitle("Incorrect email")
				.setMessage("You need to enter a valid email address to continue uploading")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}
}
