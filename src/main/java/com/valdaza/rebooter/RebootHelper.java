/*
 * Builds and shows dialogs that let the user pick a reboot action, then runs it through
 * Rebooter.reboot. A RebootHelper instance holds a context, a dialog theme and an optional
 * listener, and uses them for showOptions and rebootRecovery. The static getRebootOptionsDialog
 * and getPromptRebootDialog families build the same kinds of dialog without an instance, and
 * promptReboot only shows what they return. Every option list comes from getRebootOptions, which
 * pairs a label from getRebootOptionStringResourceId with the RebootOption itself as the row's
 * data, and the click handlers read that data back to decide what to run. Listeners hear either
 * OnOptionSelected with the reboot result or OnCancelled.
 */
package com.valdaza.rebooter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.Rebooter.RebootOption;

import java.util.ArrayList;
import java.util.List;

public class RebootHelper {

	private static final String TAG = "RebootHelper";

	public static final String KEY_REBOOT_OPTION = "reboot_option";

	/**
	 * Array order is the row order of the default list; it uses Special_Reboot_Recovery rather
	 * than Reboot_Recovery, and both map to the same label.
	 */
	public static final Rebooter.RebootOption[] DEFAULT_REBOOT_OPTIONS = {
		Rebooter.RebootOption.Reboot,
		Rebooter.RebootOption.Hot_Reboot,
		Rebooter.RebootOption.Special_Reboot_Recovery,
		Rebooter.RebootOption.Reboot_Bootloader,
		Rebooter.RebootOption.Shutdown,
		Rebooter.RebootOption.Restart_Statusbar
	};

	/**
	 * Callback for the option and prompt dialogs: OnOptionSelected gets the chosen option and what
	 * Rebooter.reboot returned, and OnCancelled fires on back, on the Cancel button, or on the No
	 * button of the yes/no prompt.
	 */
	public interface OnRebootOptionSelectedListener {
		public abstract void OnOptionSelected(RebootOption option,
				boolean success);

		public abstract void OnCancelled();
	}

	/**
	 * Context and theme are fixed at construction and passed to every dialog this instance builds.
	 */
	private Context mContext;
	private int mDialogTheme;

	/**
	 * May stay null; each handler in this class checks for null before calling a listener.
	 */
	private OnRebootOptionSelectedListener mOnRebootOptionSelectedListener;

	/**
	 * Uses EasyDialog's default theme, while the static prompt overloads fall back to THEME_HOLO
	 * instead.
	 */
	public RebootHelper(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public RebootHelper(Context context, int dialogTheme) {
		mContext = context;
		mDialogTheme = dialogTheme;
	}

	/**
	 * Set this before showOptions, because each dialog captures the listener when it is built.
	 */
	public void setOnRebootOptionSelectedListener(
			OnRebootOptionSelectedListener listener) {
		mOnRebootOptionSelectedListener = listener;
	}

	/**
	 * Confirm dialog for a recovery reboot; unlike the option dialogs it closes on a touch
	 * outside, and it never reports to the listener.
	 */
	public void rebootRecovery() {
		new EasyDialog.Builder(mContext, mDialogTheme).setCanceledOnTouchOutside(true)
				.setCancelable(true).setIcon(R.drawable.ic_launcher_rebooter)
				.setTitle(R.string.db_reboot_recovery)
				.setMessage(R.string.dm_confirm_reboot_recovery)
				.setNegativeButton(R.string.db_cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.db_ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only a false result from reboot is reported, as a long toast; a success
						// gives no feedback here.
						if (!Rebooter.reboot(RebootOption.Special_Reboot_Recovery)) {
							Toast.makeText(mContext,
									R.string.tst_reboot_failed,
									Toast.LENGTH_LONG).show();
						}
					}

				}).show();
	}

	public void showOptions() {
		getRebootOptionsDialog(mContext, mDialogTheme,
				mOnRebootOptionSelectedListener).show();
	}

	public void showOptions(Rebooter.RebootOption[] options) {
		getRebootOptionsDialog(mContext, mDialogTheme,
				mOnRebootOptionSelectedListener, options).show();
	}

	/**
	 * Builds, but does not show, a list dialog of the given options. Touch outside is off, so only
	 * back (through the cancel listener), the Cancel button or picking a row closes it.
	 */
	public static final EasyDialog getRebootOptionsDialog(final Context context, int themeId,
			final OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {

		List<ListItem> listItems = getRebootOptions(context, options);

		return new EasyDialog.Builder(context, themeId)
				.setCanceledOnTouchOutside(false).setCancelable(true)
				.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.OnCancelled();
						}
					}
				}).setIcon(R.drawable.ic_launcher_rebooter)
				.setTitle(R.string.title_rebooter)
				.setItems(listItems, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The row's data is the RebootOption that getRebootOptions stored for it.
						ListItem listItem = ((EasyDialog) dialog)
								.getListItem(which);
						Object data = listItem.data;
						boolean rebooted = false;

						// A row whose data is not a RebootOption skips both the reboot and the
						// listener, leaving rebooted false so the error toast below still shows.
						if (data != null && data instanceof RebootOption) {
							RebootOption option = (RebootOption) data;
							Log.i(TAG, "Performing reboot option: " + option);
							rebooted = Rebooter.reboot(option);
							if (listener != null) {
								listener.OnOptionSelected(option, rebooted);
							}
						}
						// Shown both for a failed reboot and for a row with no option; for
						// example, reboot returning false for Shutdown first passes false to the
						// listener and then shows this toast.
						if (!rebooted) {
							Toast.makeText(context,
									R.string.tst_error_with_command,
									Toast.LENGTH_LONG).show();
						}
					}

				}).setPositiveButton(R.string.db_cancel, new OnClickListener() {
					// The Cancel label sits on the positive button, and it reports OnCancelled
					// just as back does.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.OnCancelled();
						}
					}
				}).create();
	}

	/**
	 * Same dialog, filled with DEFAULT_REBOOT_OPTIONS.
	 */
	public static final EasyDialog getRebootOptionsDialog(final Context context, int themeId,
			final OnRebootOptionSelectedListener listener) {
		return getRebootOptionsDialog(context, themeId, listener, DEFAULT_REBOOT_OPTIONS);
	}
	
	/**
	 * Gets the label string resource for a reboot option
	 * @param option
	 * @return Label string resource
	 */
	public static int getRebootOptionStringResourceId(Rebooter.RebootOption option) {
		int stringResId;
		// Reboot_Recovery and Special_Reboot_Recovery share one label, and any option not listed
		// falls back to the Reboot label, so labels are not unique per option. A null option
		// throws NullPointerException at the switch.
		switch (option) {
		case Reboot:
			stringResId = R.string.db_reboot;
			break;
		case Hot_Reboot:
			stringResId = R.string.db_fast_reboot;
			break;
		case Shutdown:
			stringResId = R.string.db_power_off;
			break;
		case Reboot_Recovery:
		case Special_Reboot_Recovery:
			stringResId = R.string.db_reboot_recovery;
			break;
		case Reboot_Bootloader:
			stringResId = R.string.db_reboot_bootloader;
			break;
		case Restart_Statusbar:
			stringResId = R.string.db_restart_systemui;
			break;
		default:
			stringResId = R.string.db_reboot;
			break;
		}
		return stringResId;
	}

	/**
	 * Creates a list of EasyDialog.ListItems containing the default reboot options
	 * @param context
	 */
	public static final List<ListItem> getDefaultRebootOptions(Context context) {
		return getRebootOptions(context, DEFAULT_REBOOT_OPTIONS);
	}
	
	/**
	 * Creates a list of EasyDialog.ListItems containing the specified reboot options
	 * @param context
	 * @param options
	 */
	public static final List<ListItem> getRebootOptions(Context context, Rebooter.RebootOption[] options) {
		
		// One row per option, in array order; duplicate options give duplicate rows, and an empty
		// array gives an empty list.
		List<ListItem> listItems = new ArrayList<ListItem>();
		for (RebootOption curOption : options) {
			int resId = getRebootOptionStringResourceId(curOption);
			
			ListItem item = new ListItem();
			item.label = context.getString(resId);
			// Storing the enum itself lets click handlers get the option back without parsing the
			// label.
			item.data = curOption;
			
			listItems.add(item);
		}
		return listItems;
	}
	


	/**
	 * The short overloads fill in THEME_HOLO, no check box, no preference key and no listener
	 * wherever an argument is left out. Those without an options array lead to the yes/no form,
	 * and those with one lead to the list form.
	 */
	public static final EasyDialog getPromptRebootDialog(Context context) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, false, null, null);
	}
	
	public static final EasyDialog getPromptRebootDialog(Context context, Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, false, null, null, options);
	}

	public static final EasyDialog getPromptRebootDialog(Context context,
			final OnRebootOptionSelectedListener listener) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, false, null, listener);
	}
	
	public static final EasyDialog getPromptRebootDialog(Context context,
		final OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, false, null, listener, options);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, int themeId) {
		return getPromptRebootDialog(context, themeId, false, null, null);
	}
	
	public static final EasyDialog getPromptRebootDialog(Context context, int themeId,
		Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, themeId, false, null, null, options);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, int themeId,
			final OnRebootOptionSelectedListener listener) {
		return getPromptRebootDialog(context, themeId, false, null, listener);
	}
	
	public static final EasyDialog getPromptRebootDialog(Context context, int themeId,
		final OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, themeId, false, null, listener, options);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, boolean showCheckBox,
			final String checkBoxPropId) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, showCheckBox, checkBoxPropId, null);
	}
	
	public static final EasyDialog getPromptRebootDialog(Context context, boolean showCheckBox,
		final String checkBoxPropId, Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, showCheckBox, checkBoxPropId, null, options);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, int themeId,
			boolean showCheckBox, final String checkBoxPropId) {
		return getPromptRebootDialog(context, themeId, showCheckBox, checkBoxPropId, null);
	}
	
	/**
	 * Yes/no prompt: Yes always runs a plain Reboot and reports its result, while No or back
	 * report OnCancelled.
	 */
	public static final EasyDialog getPromptRebootDialog(final Context context, int themeId,
			boolean showCheckBox, final String checkBoxPropId, final OnRebootOptionSelectedListener listener) {
		EasyDialog.Builder builder = new EasyDialog.Builder(context, themeId)
			.setCanceledOnTouchOutside(false).setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			}).setIcon(R.drawable.ic_launcher_rebooter)
			.setTitle(R.string.dt_reboot_required)
			.setMessage(R.string.dm_prompt_reboot)
			.setPositiveButton(R.string.db_no, new OnClickListener() {
				// No ends the prompt the same way back does: dismiss, then OnCancelled.
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			}).setNegativeButton(R.string.db_yes, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RebootOption option = RebootOption.Reboot;
					boolean rebooted = Rebooter.reboot(option);
					if (listener != null) {
						listener.OnOptionSelected(option, rebooted);
					}
				}
			});
		// The check box is added only when asked for, and its handler writes under checkBoxPropId.
		if (showCheckBox) {
			builder.setCheckBox(R.string.cb_never_show_again, false,
					new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							// The stored value is the inverse of the box, so checking "never show
							// again" writes false and unchecking writes true. commit writes
							// synchronously on the calling thread.
							editor.putBoolean(checkBoxPropId, !isChecked);
							editor.commit();
						}

					});
		}
		return builder.create();
	}
	
	/**
	 * List form of the prompt: same title, message, cancel handling and check box as the yes/no
	 * form, but each row runs its own option.
	 */
	public static final EasyDialog getPromptRebootDialog(final Context context, int themeId,
		boolean showCheckBox, final String checkBoxPropId,
		final OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {
		
		List<ListItem> rebootOptions = getRebootOptions(context, options);

		EasyDialog.Builder builder = new EasyDialog.Builder(context, themeId)
			.setCanceledOnTouchOutside(false).setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			}).setIcon(R.drawable.ic_launcher_rebooter)
			.setTitle(R.string.dt_reboot_required)
			.setMessage(R.string.dm_prompt_reboot)
			.setItems(rebootOptions, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ListItem item = ((EasyDialog)dialog).getListItem(which);
					// The cast has no check and relies on getRebootOptions having put a
					// RebootOption in every row. Unlike the options dialog, a false result here
					// shows no toast and reaches only the listener's success flag.
					RebootOption rebootOption = (RebootOption) item.data;
					boolean rebooted = Rebooter.reboot(rebootOption);
					if (listener != null) {
						listener.OnOptionSelected(rebootOption, rebooted);
					}
				}
			})
			.setPositiveButton(R.string.db_cancel, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (listener != null) {
						listener.OnCancelled();
					}
				}
			});
		if (showCheckBox) {
			builder.setCheckBox(R.string.cb_never_show_again, false,
					new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							// Same inverse write as in the yes/no form.
							editor.putBoolean(checkBoxPropId, !isChecked);
							editor.commit();
						}

					});
		}
		return builder.create();
	}

	/**
	 * The promptReboot overloads mirror getPromptRebootDialog with the same defaults and only add
	 * show().
	 */
	public static final void promptReboot(Context context) {
		promptReboot(context, EasyDialog.THEME_HOLO, false,
				null, null);
	}
	
	public static final void promptReboot(Context context, Rebooter.RebootOption[] options) {
		promptReboot(context, EasyDialog.THEME_HOLO, false,
				null, null, options);
	}

	public static final void promptReboot(Context context, OnRebootOptionSelectedListener listener) {
		promptReboot(context, EasyDialog.THEME_HOLO, false,
				null, listener);
	}
	
	public static final void promptReboot(Context context, OnRebootOptionSelectedListener listener,
		Rebooter.RebootOption[] options) {
		promptReboot(context, EasyDialog.THEME_HOLO, false,
				null, listener, options);
	}

	public static final void promptReboot(Context context, int themeId) {
		promptReboot(context, themeId, false, null,
				null);
	}
	
	public static final void promptReboot(Context context, int themeId,
		Rebooter.RebootOption[] options) {
		promptReboot(context, themeId, false, null,
				null, options);
	}

	public static final void promptReboot(Context context, int themeId,
			OnRebootOptionSelectedListener listener) {
		promptReboot(context, themeId, false, null, listener);
	}
	
	public static final void promptReboot(Context context, int themeId,
		OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {
		promptReboot(context, themeId, false, null, listener, options);
	}

	public static final void promptReboot(Context context, boolean showCheckBox,
			String checkBoxPropId) {
		promptReboot(context, EasyDialog.THEME_HOLO, showCheckBox,
				checkBoxPropId, null);
	}
	
	public static final void promptReboot(Context context, boolean showCheckBox,
		String checkBoxPropId, Rebooter.RebootOption[] options) {
		promptReboot(context, EasyDialog.THEME_HOLO, showCheckBox,
			checkBoxPropId, null, options);
	}

	public static final void promptReboot(Context context, int themeId,
			boolean showCheckBox, String checkBoxPropId) {
		promptReboot(context, themeId, showCheckBox, checkBoxPropId, null);
	}

	/**
	 * Creates and shows the dialog in one step, so the caller gets no handle to dismiss it.
	 */
	public static final void promptReboot(Context context, int themeId,
			boolean showCheckBox, String checkBoxPropId,
			OnRebootOptionSelectedListener listener) {
		getPromptRebootDialog(context, themeId, showCheckBox,
				checkBoxPropId, listener).show();
	}
	
	public static final void promptReboot(Context context, int themeId,
			boolean showCheckBox, String checkBoxPropId,
			OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {
		getPromptRebootDialog(context, themeId, showCheckBox,
				checkBoxPropId, listener, options).show();
	}
	
	
}
