/*
 * Activity that both creates home-screen shortcuts for reboot actions and runs them. Launched with
 * ACTION_CREATE_SHORTCUT, it shows a picker dialog and broadcasts an install-shortcut intent whose
 * target is this activity, carrying EXECUTE_SHORTCUT and the chosen label as an extra. Launched
 * with EXECUTE_SHORTCUT, it maps that label back to a RebootOption and runs it, or opens the full
 * option dialog. The label list in showRebootShortcutDialog and the branches in handleShortcut
 * have to stay in step, since the label text is the only link between them.
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.Rebooter.RebootOption;
import com.valdaza.rebooter.RebootHelper.OnRebootOptionSelectedListener;

public class RebootShortcut extends Activity {

	private static final String TAG = "RebootShortcut";

	/**
	 * Holds the option's label text, not the enum name.
	 */
	public static final String EXTRA_REBOOT_OPTION = "reboot_option";
	/**
	 * Action of the launcher broadcast that adds a shortcut.
	 */
	public static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * Action put on shortcut intents so that onCreate knows to run one.
	 */
	public static final String EXECUTE_SHORTCUT = "com.valdaza.rebooter.EXECUTE_SHORTCUT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		String action = intent.getAction();

		// Any action other than the two known ones, or an EXECUTE_SHORTCUT intent without the
		// extra, just closes the activity.
		if (action == null) {
			finish();
		} else if (action.equals(Intent.ACTION_CREATE_SHORTCUT)) {
			showRebootShortcutDialog();
		} else if (action.equals(EXECUTE_SHORTCUT)) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				finish();
			} else {
				String rebootOption = extras.getString(EXTRA_REBOOT_OPTION);
				if (rebootOption == null) {
					finish();
				} else {
					handleShortcut(rebootOption);
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * The listener finishes the activity on either outcome, so the activity does not stay open
	 * behind a closed dialog.
	 */
	private void showRebootOptions() {
		RebootHelper rebooter = new RebootHelper(this);
		rebooter.setOnRebootOptionSelectedListener(new OnRebootOptionSelectedListener() {
			
			@Override
			public void OnOptionSelected(RebootOption option, boolean success) {
				RebootShortcut.this.finish();
			}
			
			@Override
			public void OnCancelled() {
				RebootShortcut.this.finish();
			}
		});
		rebooter.showOptions();
	}

	private void handleShortcut(String rebootOption) {
		// Compared against the current getString values, so a stored string that matches none of
		// them reboots nothing and just finishes. The Rebooter title opens the option dialog and
		// returns early, leaving finish to that dialog's listener.
		if (rebootOption.equals(getString(R.string.title_rebooter))) {
			showRebootOptions();
			return;
		} else if (rebootOption.equals(getString(R.string.db_reboot))) {
			// The result of reboot is ignored on this path.
			Rebooter.reboot(RebootOption.Reboot);
		} else if (rebootOption.equals(getString(R.string.db_fast_reboot))) {
			Rebooter.reboot(RebootOption.Hot_Reboot);
		} else if (rebootOption.equals(getString(R.string.db_reboot_recovery))) {
			Rebooter.reboot(RebootOption.Special_Reboot_Recovery);
		} else if (rebootOption.equals(getString(R.string.db_reboot_bootloader))) {
			Rebooter.reboot(RebootOption.Reboot_Bootloader);
		} else if (rebootOption.equals(getString(R.string.db_power_off))) {
			Rebooter.reboot(RebootOption.Shutdown);
		} else if (rebootOption.equals(getString(R.string.db_restart_systemui))) {
			Rebooter.reboot(RebootOption.Restart_Statusbar);
		}
		
		finish();
	}

	/**
	 * Returns false only if building or sending the broadcast throws; whether the launcher
	 * actually adds the shortcut is not known here.
	 */
	private boolean createShortcut(String rebootOption, String shortcutName) {
		boolean success;

		try {
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_launcher_rebooter);

			// Shortcut target: this activity with EXECUTE_SHORTCUT and the label, which onCreate
			// routes to handleShortcut.
			Intent intent = new Intent(this, RebootShortcut.class);
			intent.setAction(EXECUTE_SHORTCUT);
			intent.putExtra(EXTRA_REBOOT_OPTION, rebootOption);

			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			addIntent.setAction(INSTALL_SHORTCUT);
			sendBroadcast(addIntent);

			success = true;
		} catch (Exception e) {
			Log.e(TAG, "Failed creating reboot shortcut", e);
			success = false;
		}

		return success;
	}

	private void showRebootShortcutDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_rebooter_shortcut, null);

		final Spinner spinCommands = (Spinner) view.findViewById(R.id.spin_reboot_commands);
		final EditText etShortcutName = (EditText) view.findViewById(R.id.et_shortcut_name);

		// This order sets the spinner rows, and each text must match a branch in handleShortcut.
		final String[] rebootOptions = new String[] { 
			getString(R.string.title_rebooter),
			getString(R.string.db_reboot), 
			getString(R.string.db_fast_reboot), 
			getString(R.string.db_reboot_recovery), 
			getString(R.string.db_reboot_bootloader),
			getString(R.string.db_power_off), 
			getString(R.string.db_restart_systemui)
		};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, rebootOptions);
		spinCommands.setAdapter(adapter);

		spinCommands.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a row overwrites the name field with that row's label, so any name typed
				// before a pick is lost.
				etShortcutName.setText(rebootOptions[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		new EasyDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher_rebooter)
				.setTitle(R.string.dt_reboot_shortcut)
				.setView(view)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}

				})
				.setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Uses cancel so that the cancel listener above runs and finishes
								// the activity.
								dialog.cancel();
							}

						})
				.setPositiveButton(R.string.db_create,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int spinnerPosition = spinCommands
										.getSelectedItemPosition();
								// The shortcut stores the label text, not the position, and the
								// name field is passed as typed, even if empty.
								String rebootOption = rebootOptions[spinnerPosition];
								String shortcutName = etShortcutName.getText()
										.toString();
								createShortcut(rebootOption, shortcutName);
								dialog.dismiss();
								finish();
							}

						}).show();
	}
}
