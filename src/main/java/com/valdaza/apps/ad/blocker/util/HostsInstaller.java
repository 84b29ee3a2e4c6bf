/*
 * Writes the system hosts file through root shell commands on a background thread while a
 * non-cancelable dialog is shown. install writes a header to a temporary file in app storage and
 * checks free space. It then remounts /system read-write, copies the header into place and appends
 * each named list file. After that it applies the user's own entries, optionally rewrites the
 * default IP, sets owner and mode, and remounts read-only. disableAdBlocking copies a local hosts
 * file into place instead, downloading it first if it is absent. Results reach OnInstallListener
 * through mHandler: onFailed ends the run and closes the dialog, onError reports a step that
 * failed but did not stop the run, and onInstalled passes the collected errors.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.data.AdBlocker;
import com.valdaza.apps.ad.blocker.data.AdLists;
import com.valdaza.apps.ad.blocker.types.HostsInfoHolder;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class HostsInstaller {

	private static final String TAG = "HostsInstaller";

	/**
	 * Set only by the AdBlocker constructor; when present, its hosts info is reloaded after a
	 * successful write.
	 */
	private AdBlocker mAdBlocker;
	private SharedPreferences mPrefs;
	private int mThemeId;
	private Context mContext;
	/**
	 * One root shell is shared by every command this class runs.
	 */
	private Shell mShell = new Shell.RootShell();
	private OnInstallListener mOnInstallListener;
	private EasyDialog mPbarDialog;	
	/**
	 * Bound to the looper of the constructing thread; the worker threads post every listener call
	 * and dialog dismissal through it.
	 */
	private Handler mHandler;

	public HostsInstaller(Context context, int themeId) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mHandler = new Handler();
		mContext = context;
		mThemeId = themeId;
	}

	/**
	 * Uses the AdBlocker's preferences in place of the default ones.
	 */
	public HostsInstaller(AdBlocker adBlocker) {
		this(adBlocker.getContext(), EasyDialog.THEME_HOLO);
		mPrefs = adBlocker.getPrefs();
		mAdBlocker = adBlocker;
	}

	public HostsInstaller(Context context) {
		this(context, EasyDialog.THEME_HOLO);
	}

	public void setOnInstallListener(OnInstallListener listener) {
		mOnInstallListener = listener;
	}

	/**
	 * Wraps a value in single quotes so the shell treats it as one literal word. Each embedded
	 * quote becomes '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Escapes characters that are special in a sed pattern, plus the | and / delimiters, and turns
	 * a newline into \n. For example, "ads.x.com" becomes "ads\.x\.com", so each dot matches only
	 * a dot.
	 */
	private static String sedRegex(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\n') {
				sb.append("\\n");
				continue;
			}
			if ("\\.*[]^$|/".indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	private static String sedReplacement(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\n') {
				sb.append("\\n");
				continue;
			}
			if ("\\&|/".indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Dismisses mPbarDialog, so it may only be called after that dialog has been shown.
	 */
	private void sendFailedMessage(final String error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPbarDialog.dismiss();
				if (mOnInstallListener != null)
					mOnInstallListener.onFailed(error);				
			}
		});
	}

	/**
	 * Leaves the dialog open, because the run continues after these errors.
	 */
	private void sendErrorMessage(final String error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnInstallListener != null)
					mOnInstallListener.onError(error);				
			}
		});
	}

	/**
	 * If the local copy is missing, it is downloaded first. The finish callback then calls this
	 * method again, which now takes the copy branch. A failed or cancelled download leaves the
	 * hosts file untouched.
	 */
	public void disableAdBlocking(final String path) {

		/*
		 * Check if the hosts.local file exists; if it doesn't then
		 * download the file before proceeding.
		 */
		File localHosts = new File(mContext.getFilesDir(), Consts.Hosts.HOSTS_LOCAL);
		if (!localHosts.exists()) {
			DownloadUtil downloadUtil = new DownloadUtil(mContext);
			downloadUtil.setDownloadListener(new DownloadUtil.DownloadListener() {
				@Override
				public void OnFinished(String dlPath) {
					disableAdBlocking(path);
				}
				@Override
				public void OnDownloadError(String errorMessage) {
					new EasyDialog.Builder(mContext, EasyDialog.THEME_HOLO)
					.setTitle(R.string.dt_error)
					.setMessage(errorMessage)
					.setPositiveButton(R.string.db_ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).show();
				}
				@Override
				public void OnCancelled() {
					Toast.makeText(mContext, R.string.tst_download_cancelled,
							Toast.LENGTH_LONG).show();
				}
				@Override
				public void OnAborted() {
					Toast.makeText(mContext, R.string.tst_download_aborted,
							Toast.LENGTH_LONG).show();
				}
			});

			String name = Consts.Hosts.HOSTS_LOCAL;
			String url = "http://downloads.example/hosts/hosts.local";
			String dlPath = localHosts.getAbsolutePath();

			downloadUtil.download(name, url, dlPath);
		} else {
			// The local file exists, so copy it over the hosts file on a worker thread.
			mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
			.setCanceledOnTouchOutside(false)
			.setCancelable(false)
			.setTitle(R.string.please_wait)
			.setTitleBarProgress(true)
			.setIndeterminateProgress(
					R.string.dm_disabling_ad_blocking)
					.show();

			Thread installThread = new Thread() {
				@Override
				public void run() {
					// Gives the worker thread a Looper, so code it calls that creates a Handler on
					// the current thread does not throw.
					Looper.prepare();
					// No step in this path adds to this list, so onInstalled gets an empty list
					// here.
					List<String> errors = new ArrayList<String>();
					
					/*
					 * Check if there is enough space to copy the hosts file to
					 * the device - if hosts is being installed to internal storage
					 */
					long size = localHosts.length();
					// The only size needed is that of the local copy, which replaces the whole
					// file.
					if (!FileUtil.hasEnoughSpaceOnPartition(path, size)) {
						sendFailedMessage(mContext
								.getString(R.string.error_not_enough_space));
						return;
					}
	
					/*
					 * Mount /system as rw
					 */
					if (!Remounter.mountSystemRw()) {
						sendFailedMessage(mContext
								.getString(R.string.error_mounting_system));
						return;
					}
	
					/*
					 * Create the hosts file
					 */
					String command = "cat " + shellQuote(localHosts.getPath()) + " > " + shellQuote(path);
					// On failure, /system is remounted read-only before reporting, so it is not
					// left writable.
					if (!mShell.run(command).success()) {
						Remounter.mountSystemRo();
						sendFailedMessage(mContext
								.getString(R.string.error_creating_hosts));
						return;
					}
					// Every app reads the hosts file, and only root writes it
					RootCommands.chmod(path, "0644");
					RootCommands.chown(path, "0", "0");
	
					/*
					 * Mount /system as ro
					 */
					Remounter.mountSystemRo();
	
					// The installed file is reread after the read-only remount, and the reload
					// runnable runs on mHandler's thread.
					if (mAdBlocker != null) {
						HostsInfoHolder hostsInfo = mAdBlocker
								.getHostsInfo(mAdBlocker.getInstallPath());
						mAdBlocker.setHostsInfo(hostsInfo);
						mHandler.post(mAdBlocker.mLoadHostsInfo);
					}

					// Done
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mPbarDialog.dismiss();
							if (mOnInstallListener != null)
								mOnInstallListener.onInstalled(errors);
						}
					});
				}
			};
			installThread.start();
		}
	}

	/**
	 * Each item's data is an Object[] holding the type at 1, the hostname at 2, the IP at 3 and an
	 * enabled flag at 4. Disabled items are skipped. Blacklist and redirection items append an "ip
	 * hostname" line. Whitelist items blank every line containing the hostname, so whitelisting
	 * "ads.x.com" also blanks a line for "sub.ads.x.com". Failures are only logged. The method
	 * must run after the hosts file exists and while /system is writable.
	 */
	public void applyUserLists(String path) {
		List<EasyDialog.ListItem> items = AdLists.getAdLists(mContext);
		for (EasyDialog.ListItem item : items) {
			Object[] data = (Object[]) item.data;
			String type = (String) data[1];
			String hostname = (String) data[2];
			String ip = (String) data[3];
			if (!(Boolean) data[4])
				continue;
			// Quote the values so they stay inside the shell arguments
			if (type.equals(AdDatabase.BLACKLIST) || type.equals(AdDatabase.REDIRECTION)) {
				String command = 
						"echo " + shellQuote(ip + "    " + hostname) + " >> " + shellQuote(path);
				if (!mShell.run(command).success())
					Log.i(TAG, "Failed adding " + hostname + " to the hosts file");
			} else if (type.equals(AdDatabase.WHITELIST)) {
				String busybox = RootUtils.getBusyboxUtil(mContext);
				String command = 
						busybox + " sed -i " + shellQuote("s|.*" + sedRegex(hostname) + ".*||g") + " " + shellQuote(path);
				if (!mShell.run(command).success())
					Log.i(TAG, "Failed removing " + hostname + " from the hosts file");
			}
		}		
	}

	/**
	 * Returns at once; the work runs on a new thread. filenames are names in the app's files
	 * directory, appended in list order.
	 */
	public void install(final String path, final List<String> filenames,
			final boolean useCustomIp, final String customIp) {

		mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
		.setCanceledOnTouchOutside(false)
		.setCancelable(false)
		.setTitle(R.string.please_wait)
		.setTitleBarProgress(true)
		.setIndeterminateProgress(
				R.string.dm_installing_hosts)
				.show();

		Thread installThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				List<String> errors = new ArrayList<String>();

				File filesDir = mContext.getFilesDir();

				/*
				 * Create a temporary hosts file with the most basic header
				 * information
				 */
				File tmpHosts = new File(filesDir, Consts.Hosts.HOSTS_TEMP);
				// The header goes into app storage first and is then copied into place with a root
				// cat.
				try {
					FileWriter fstream = new FileWriter(tmpHosts);
					BufferedWriter out = new BufferedWriter(fstream);
					out.write(Consts.Hosts.HOSTS_HEADER);
					out.close();
				} catch (Exception e) {
					sendFailedMessage(mContext
							.getString(R.string.error_creating_hosts));
					return;
				}

				/*
				 * Check if there is enough space to copy the hosts file to the
				 * device - if hosts is being installed to internal storage
				 */
				long size = tmpHosts.length();
				// Needed space is the header plus every list file; a missing file has length 0 and
				// adds nothing.
				for (String filename : filenames) {
					File app = new File(filesDir, filename);
					size += app.length();
				}
				if (!FileUtil.hasEnoughSpaceOnPartition(path, size)) {
					sendFailedMessage(mContext
							.getString(R.string.error_not_enough_space));
					return;
				}

				/*
				 * Mount /system as rw
				 */
				if (!Remounter.mountSystemRw()) {
					sendFailedMessage(mContext
							.getString(R.string.error_mounting_system));
					return;
				}

				/*
				 * Create the new hosts file and add the basic header
				 */
				String command = "cat " + shellQuote(tmpHosts.getPath()) + " > " + shellQuote(path);
				// On failure, /system is set back to read-only and the temporary file is deleted
				// before stopping.
				if (!mShell.run(command).success()) {
					Remounter.mountSystemRo();
					sendFailedMessage(mContext
							.getString(R.string.error_creating_hosts));
					tmpHosts.delete();
					return;
				}

				tmpHosts.delete();

				/*
				 * Append blacklists to "hosts" file
				 */
				for (String filename : filenames) {
					File file = new File(filesDir, filename);
					command = "cat " + shellQuote(file.getPath()) + " >> " + shellQuote(path);
					if (!mShell.run(command).success()) {
						String error = mContext.getString(
								R.string.error_appending_hosts,
								filename);
						errors.add(error);
						sendErrorMessage(error);
					}
				}

				// Runs after the lists are appended, so whitelist entries also remove matching
				// lines the lists brought in.
				applyUserLists(path);

				/*
				 * Set the custom IP and update the preference value
				 */
				if (useCustomIp) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString(Consts.Prefs.KEY_CUSTOM_IP, customIp);
					editor.commit();
					command = RootUtils.getBusyboxUtil(mContext) + " sed -i "
							+ shellQuote("/^127.0.0.1 localhost$/!s|" + Consts.Hosts.DEFAULT_IP + "|" + sedReplacement(customIp) + "|g")
							+ " " + shellQuote(path);
					if (!mShell.run(command).success()) {
						String error = mContext
								.getString(R.string.error_setting_custom_ip);
						errors.add(error);
						sendErrorMessage(error);
					}
				}

				/*
				 * Set the correct permissions to the new "hosts" file: every app reads it, only
				 * root writes it
				 */
				RootCommands.chmod(path, "0644");
				RootCommands.chown(path, "0", "0");

				/*
				 * Mount /system as ro
				 */
				Remounter.mountSystemRo();

				if (mAdBlocker != null) {
					HostsInfoHolder hostsInfo = mAdBlocker.getHostsInfo(mAdBlocker.getInstallPath());
					mAdBlocker.setHostsInfo(hostsInfo);
					mHandler.post(mAdBlocker.mLoadHostsInfo);
				}

				// Done
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mPbarDialog.dismiss();
						if (mOnInstallListener != null)
							mOnInstallListener.onInstalled(errors);
					}
				});
			}
		};
		installThread.start();		
	}

	/**
	 * Every callback runs on mHandler's thread.
	 */
	public static interface OnInstallListener {
		public void onInstalled(List<String> errors);
		public void onError(String error);
		public void onFailed(String error);
	}
}
