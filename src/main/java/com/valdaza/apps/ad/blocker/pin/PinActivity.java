/*
 * Drives one text field with mMode choosing what the OK button does. Set mode stores a PIN of at
 * least four characters and finishes with RESULT_OK; ask mode finishes with RESULT_OK only when
 * the entry equals the stored PIN. Change mode checks the current PIN, then switches itself to set
 * mode so the next entry becomes the new PIN.
 */
package com.valdaza.apps.ad.blocker.pin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.ad.blocker.R;

/**
 * Sets, changes or asks for the PIN that locks the hosts and DNS changes. The extra "mode" says
 * which; a PIN set or asked for rightly gives RESULT_OK, back gives RESULT_CANCELED.
 */
public class PinActivity extends Activity {

	public static final String EXTRA_MODE = "mode";
	public static final int MODE_SET = 1;
	public static final int MODE_CHANGE = 2;
	public static final int MODE_ASK = 3;

	private static final String KEY_PIN = "adblock_pin";
	private static final int MIN_LENGTH = 4;

	private SharedPreferences mPrefs;
	private TextView mPrompt;
	private EditText mEntry;
	private int mMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrompt = (TextView) findViewById(R.id.pin_prompt);
		mEntry = (EditText) findViewById(R.id.pin_entry);
		// A missing extra falls back to set mode.
		setMode(getIntent().getIntExtra(EXTRA_MODE, MODE_SET));
		findViewById(R.id.pin_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPinEntered(mEntry.getText().toString());
			}
		});
	}

	private void setMode(int mode) {
		mMode = mode;
		mPrompt.setText(mode == MODE_SET ? R.string.pin_enter_new
				: mode == MODE_CHANGE ? R.string.pin_enter_current : R.string.pin_enter);
		// Clears the field so an entry from the previous mode isn't carried into the next prompt.
		mEntry.setText("");
	}

	private void onPinEntered(String pin) {
		if (mMode == MODE_SET) {
			if (pin.length() < MIN_LENGTH) {
				Toast.makeText(this, R.string.pin_too_short, Toast.LENGTH_SHORT).show();
				return;
			}
			mPrefs.edit().putString(KEY_PIN, pin).commit();
			setResult(RESULT_OK);
			finish();
		} else if (!pin.equals(mPrefs.getString(KEY_PIN, null))) {
			Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
			mEntry.setText("");
		} else if (mMode == MODE_CHANGE) {
			// No result is set here; the activity finishes only after the new PIN passes the set
			// branch.
			setMode(MODE_SET);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
