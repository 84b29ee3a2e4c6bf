/*
 * Runs the hosts-file blocking screen: it binds the category toggles, IP radio buttons and info
 * labels found in a given view, scans the current hosts file on a worker thread, and posts the
 * result through mHandler to fill the labels and reset the toggles. Pressing the block button,
 * after an optional PIN round trip that ends in onActivityResult, turns the checked categories
 * into one of three actions: disable blocking, install cached lists, or download missing lists
 * first and install when the download finishes. Menu items add backup, root restore, opening the
 * file in a viewer, and links to other screens. Views are Switch or ToggleButton by API level, and
 * every method that reads them branches on the level in the same way.
 */
package com.valdaza.apps.ad.blocker.data;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.ad.blocker.activities.AdListsActivity;
import com.valdaza.apps.ad.blocker.pin.PinActivity;
import com.valdaza.apps.ad.blocker.types.HostsInfoHolder;
import com.valdaza.apps.ad.blocker.util.Consts;
import com.valdaza.apps.ad.blocker.util.DownloadUtil;
import com.valdaza.apps.ad.blocker.util.DownloadUtil.DownloadListener;
import com.valdaza.apps.ad.blocker.util.HostsInstaller;
import com.valdaza.apps.ad.blocker.util.UpdateChecker;
import com.valdaza.apps.ad.blocker.util.UpdateChecker.OnUpdateCheckListener;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.rebooter.RebootHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The hosting screen has to forward onRestart, onActivityResult and both options-menu calls to the
 * instance, or PIN results, menu items and rescans after returning do nothing.
 */
public class AdBlocker {

    /**
     * Set by the ViewGroup constructor, which every constructor reaches, so getAdBlocker returns
     * the instance built most recently, or null before the first one.
     */
    private static AdBlocker mAdBlocker;

    public static AdBlocker getAdBlocker() {
        return mAdBlocker;
    }

    /**
     * Milliseconds passed to Vibrator.vibrate when the block button is pressed.
     */
    private static final int VIBRATE_TIME = 20;
    private static final String TAG = "AdBlocker";
    /**
     * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; they must stay
     * distinct from each other and from any items the host activity adds.
     */
    private static final int MENU_DISABLE_AD_BLOCKING = 1;
    private static final int MENU_USER_LISTS = 2;
    private static final int MENU_OPEN_HOSTS = 3;
    private static final int MENU_BACKUP_HOSTS = 4;
    private static final int MENU_RESTORE_HOSTS = 5;
    private static final int MENU_ADBLOCK_PREFS = 6;
    /**
     * Request codes for PinActivity; onActivityResult uses them to choose between installing and
     * disabling once the PIN has passed.
     */
    private static final int REQUEST_INSTALL_HOSTS = 1116;
    private static final int REQUEST_DISABLE_ADBLOCKING = 1117;

    /**
     * Shared by all instances and created when the class loads, so it is bound to that thread's
     * looper; the worker threads post runnables here to reach the views.
     */
    private final static Handler mHandler = new Handler();

    /**
     * Read in the constructor and again in onRestart, so a change made on the preferences screen
     * applies after returning.
     */
    private boolean mVibrate;

    /**
     * Loaded from preferences, but installHosts overwrites it with the edit text's contents before
     * every install.
     */
    private String mCustomIp;
    /**
     * Follows the custom-IP radio button; the radio listener keeps it and its preference in step.
     */
    private boolean mUseCustomIp;
    /**
     * Null until the first scan finishes; written by the worker threads of mGetHosts and
     * restoreHosts and read by mLoadHostsInfo on the handler.
     */
    private HostsInfoHolder mHostsInfo;
    /**
     * Path of the hosts file every read, write, backup and restore works on; reread from
     * preferences in onRestart.
     */
    private String mInstallPath;
    private OnHostInfoLoadListener mOnHostInfoLoadListener;
    private Context mContext;
    /**
     * Holds the default backup name at first, then whatever the text watcher copies from the
     * backup dialog's field.
     */
    private String mBackupName;
    private UpdateChecker mUpdateChecker;
    private HostsInstaller mHostsInstaller;

    private SharedPreferences mPrefs;

    /**
     * Any update callback posts a notice; the list of updates itself is not read.
     */
    private OnUpdateCheckListener mOnUpdateCheckListener = new OnUpdateCheckListener() {

        @Override
        public void onUpdate(List<String> updates) {
            Intent notificationIntent = new Intent();
            Notification notification = new Notification(
                    R.drawable.ic_stat_adblocker, mContext.getString(R.string.notification_hosts_updates_available)
                    , System.currentTimeMillis());
            PendingIntent intent =
                    PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
            // DEFAULT_VIBRATE adds only the default vibration, and FLAG_AUTO_CANCEL removes the
            // notice once it is tapped.
            notification.defaults = Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(mContext,
                    mContext.getString(R.string.title_ad_blocker),
                    mContext.getString(R.string.notification_hosts_updates_available), intent);
            NotificationManager mng = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id makes a later notice replace the earlier one instead of stacking.
            mng.notify(68186, notification);
        }

    };

    /**
     * Callback interface for load of hosts info.
     */
    public static interface OnHostInfoLoadListener {

        /**
         * Called when getting hosts info starts
         */
        public void onLoading();

        /**
         * Called when hosts info load completes
         */
        public void onFinished();

    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Set the listener to receive callback when hosts info loading completes.
     *
     * @param listener the callback listener
     */
    public void setOnHostInfoLoadListener(OnHostInfoLoadListener listener) {
        mOnHostInfoLoadListener = listener;
    }

    /**
     * Returns null until the first background scan has stored a result.
     */
    public HostsInfoHolder getHostsInfo() {
        return mHostsInfo;
    }

    /**
     * Stores the value only; the labels and toggles change only when mLoadHostsInfo runs again.
     */
    public void setHostsInfo(HostsInfoHolder hostsInfo) {
        mHostsInfo = hostsInfo;
    }

    public String getInstallPath() {
        return mInstallPath;
    }

    private HostsInstaller.OnInstallListener mOnInstallListener = new HostsInstaller.OnInstallListener() {

        @Override
        public void onInstalled(List<String> updates) {
            // The reboot prompt appears only while its preference is true, which is the default,
            // and the helper is given the same key.
            if (mPrefs.getBoolean(Consts.Prefs.KEY_PROMPT_REBOOT, true)) {
                EasyDialog dialog = RebootHelper.getPromptRebootDialog(
                        mContext, true, Consts.Prefs.KEY_PROMPT_REBOOT);
                dialog.setMessage(R.string.dm_reboot_needed_for_adblocking);
                dialog.show();
            }
        }

        // Failure messages from the installer are shown in a dialog with a single OK button that
        // just dismisses it.
        @Override
        public void onFailed(String message) {
            EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
                    .setTitle(R.string.dt_error)
                    .setMessage(message)
                    .setPositiveButton(R.string.db_ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            builder.show();
        }

        // Errors go to the log only; no dialog is shown.
        public void onError(String errorMessage) {
            Log.e(TAG, errorMessage);
        }

    };

    /**
     * Instantiate a new AdBlocker class
     *
     * @param activity the parent activity whose content view holds the ad blocker views
     * @param listener the callback receiver
     */
    public AdBlocker(Activity activity, OnHostInfoLoadListener listener) {
        this(activity);
        mOnHostInfoLoadListener = listener;
    }

    /**
     * Instantiate a new AdBlocker class.
     *
     * @param activity the parent activity whose content view holds the ad blocker views
     */
    public AdBlocker(Activity activity) {
        // Searches the root view above the activity's content frame for the widgets, and the
        // activity itself serves as the Context.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    /**
     * Does all the setup in order: reads settings, binds and fills views, wires listeners, then
     * starts the hosts scan on a new thread and, if enabled, an update check. The view must hold
     * every id looked up here, with the widget class this API level expects, or the casts and
     * later calls fail.
     */
    public AdBlocker(Context context, ViewGroup view) {
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;

        mAdBlocker = this;

        mHostsInstaller = new HostsInstaller(this);
        mUpdateChecker = new UpdateChecker(mContext, mPrefs);

        // A missing preference falls back to the system hosts path and the default IP.
        mInstallPath = mPrefs.getString(Consts.Prefs.KEY_HOSTS_PATH, Consts.Hosts.SYSTEM_ETC_HOSTS);
        mCustomIp = mPrefs.getString(Consts.Prefs.KEY_CUSTOM_IP, Consts.Hosts.DEFAULT_IP);
        mUseCustomIp = mPrefs.getBoolean(Consts.Prefs.KEY_USE_CUSTOM_IP, false);

        mVibrate = mPrefs.getBoolean(Consts.Prefs.KEY_VIBRATE, true);

        mTextViewTotalBlocked = (TextView) view.findViewById(R.id.total_blocked);
        mTextViewLastModified = (TextView) view.findViewById(R.id.last_modified);
        mTextViewHostsSize = (TextView) view.findViewById(R.id.hosts_size);
        mTextViewHostsPath = (TextView) view.findViewById(R.id.hosts_path);
        mBlockAdsBtn = (ImageButton) view.findViewById(R.id.adblock_btn);
        mUseDefaultIpButton = (RadioButton) view.findViewById(R.id.radio_btn01);
        mUseCustomIpButton = (RadioButton) view.findViewById(R.id.radio_btn02);
        mCustomIpEditText = (EditText) view.findViewById(R.id.edit_custom_ip);

        // From API 14 the toggle ids are cast to Switch, below it to ToggleButton, so each level's
        // layout must use the matching class. Only one set of fields is filled and the other stays
        // null, which is why getEnabledHostNames, mLoadHostsInfo and the click listener test the
        // level again.
        if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
            mBlockAdsSwitch = (Switch) view.findViewById(R.id.toggle_ad_block);
            mBlockPornSwitch = (Switch) view.findViewById(R.id.toggle_porn_block);
            mBlockCasinoSwitch = (Switch) view.findViewById(R.id.toggle_casino_block);
            mBlockRiskySwitch = (Switch) view.findViewById(R.id.toggle_risky_block);
            // These flags come from the last scan that getHostsInfo saved, so the toggles show
            // something before this scan finishes; mLoadHostsInfo then overwrites them with what
            // the file holds now.
            mBlockAdsSwitch.setChecked(mPrefs.getBoolean("adblock_enabled", false));
            mBlockPornSwitch.setChecked(mPrefs.getBoolean("pornblock_enabled", false));
            mBlockCasinoSwitch.setChecked(mPrefs.getBoolean("casinoblock_enabled", false));
            mBlockRiskySwitch.setChecked(mPrefs.getBoolean("riskblock_enabled", false));
        } else {
            mBlockAdsToggle = (ToggleButton) view.findViewById(R.id.toggle_ad_block);
            mBlockPornToggle = (ToggleButton) view.findViewById(R.id.toggle_porn_block);
            mBlockCasinoToggle = (ToggleButton) view.findViewById(R.id.toggle_casino_block);
            mBlockRiskyToggle = (ToggleButton) view.findViewById(R.id.toggle_risky_block);
            mBlockAdsToggle.setChecked(mPrefs.getBoolean("adblock_enabled", false));
            mBlockPornToggle.setChecked(mPrefs.getBoolean("pornblock_enabled", false));
            mBlockCasinoToggle.setChecked(mPrefs.getBoolean("casinoblock_enabled", false));
            mBlockRiskyToggle.setChecked(mPrefs.getBoolean("riskblock_enabled", false));
        }

        // The edit text can be used only while the custom IP is chosen; with the default IP it is
        // disabled and cannot take focus.
        mUseDefaultIpButton.setChecked(!mUseCustomIp);
        mUseCustomIpButton.setChecked(mUseCustomIp);
        mCustomIpEditText.setText(mCustomIp);
        mCustomIpEditText.setEnabled(mUseCustomIp);
        mCustomIpEditText.setFocusable(mUseCustomIp);
        mCustomIpEditText.setFocusableInTouchMode(mUseCustomIp);

        // Only the block button and, while the tip is pending, the porn toggle get
        // mOnClickListener; the other toggles just hold state until installHosts reads them.
        mBlockAdsBtn.setOnClickListener(mOnClickListener);
        mUseDefaultIpButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mUseCustomIpButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mUpdateChecker.setOnUpdateCheckListener(mOnUpdateCheckListener);
        mHostsInstaller.setOnInstallListener(mOnInstallListener);

        // The tip listener is attached only while its preference is still true. Once the tip has
        // been shown the preference is false, so later constructions skip the listener, and in
        // this session the click handler returns early.
        if (mPrefs.getBoolean("show_pornblock_tip", true)) {
            if(VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
                mBlockPornSwitch.setOnClickListener(mOnClickListener);
            } else {
                mBlockPornToggle.setOnClickListener(mOnClickListener);
            }
        }

        // A new Thread runs each scan, so the file read and the preference write stay off the
        // calling thread.
        new Thread(this.mGetHosts).start();

        // The update check runs at construction unless its preference, true by default, is turned
        // off.
        if (mPrefs.getBoolean(Consts.Prefs.KEY_CHECK_ON_START, true)) {
            mUpdateChecker.runCheck();
        }
    }

    /**
     * Rereads the vibrate flag and install path and rescans, so a path changed on the preferences
     * screen is shown. The custom-IP settings are not reread here.
     */
    public void onRestart() {
        mVibrate = mPrefs.getBoolean(Consts.Prefs.KEY_VIBRATE, true);
        mInstallPath = mPrefs.getString(Consts.Prefs.KEY_HOSTS_PATH, Consts.Hosts.SYSTEM_ETC_HOSTS);
        new Thread(this.mGetHosts).start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED counts as a passed PIN; request codes other than
        // the two below are ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.i(TAG, "Failed entering PIN to change hosts file");
            return;
        }

        switch (requestCode) {

            case REQUEST_INSTALL_HOSTS:
                installHosts();
                break;
            case REQUEST_DISABLE_ADBLOCKING:
                mHostsInstaller.disableAdBlocking(mInstallPath);
                break;
        }
    }

    /**
     * Reads the toggles and picks one of three outcomes. With nothing checked, blocking is
     * disabled. If every checked list is already in the app's files directory, it installs at
     * once. Otherwise only the missing lists are downloaded, and downloadHosts installs after they
     * arrive. Example: ads and casino are checked and only the ads file is cached, so one download
     * pair is built for casino, and the install then gets both names.
     */
    private void installHosts() {

        // The IP is taken from the field even when the default IP is chosen; install decides
        // through mUseCustomIp whether to use it.
        mCustomIp = mCustomIpEditText.getText().toString();

        List<String> filenames = getEnabledHostNames();

        if (filenames.isEmpty()) {
            mHostsInstaller.disableAdBlocking(mInstallPath);
        } else {
            List<String[]> downloadItems = getDownloadItems(filenames);
            if (downloadItems.isEmpty()) {
                mHostsInstaller.install(mInstallPath, filenames, mUseCustomIp, mCustomIp);
            } else {
                downloadHosts(downloadItems);
            }
        }
    }

    /**
     * Adds six items in a fixed order, each with its id constant and a label from resources.
     */
    public void onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DISABLE_AD_BLOCKING, Menu.NONE,
                mContext.getString(R.string.m_disable_ad_blocking))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, MENU_USER_LISTS, Menu.NONE,
                mContext.getString(R.string.m_your_lists))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, MENU_OPEN_HOSTS, Menu.NONE,
                mContext.getString(R.string.m_open_hosts_file))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, MENU_BACKUP_HOSTS, Menu.NONE,
                mContext.getString(R.string.m_backup_hosts))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, MENU_RESTORE_HOSTS, Menu.NONE,
                mContext.getString(R.string.m_restore_hosts))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, MENU_ADBLOCK_PREFS, Menu.NONE,
                mContext.getString(R.string.preferences))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    // This method is called when an options menu item is selected
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // With the PIN setting on, disabling waits for PinActivity and finishes in
            // onActivityResult. The cast needs mContext to be an Activity, as it is with the
            // Activity constructors.
            case MENU_DISABLE_AD_BLOCKING:
                if (mPrefs.getBoolean(Consts.Prefs.KEY_SECURITY_PIN, false)) {
                    Intent pin = new Intent(mContext, PinActivity.class);
                    pin.putExtra(PinActivity.EXTRA_MODE, PinActivity.MODE_ASK);
                    ((Activity) mContext).startActivityForResult(pin, REQUEST_DISABLE_ADBLOCKING);
                } else {
                    mHostsInstaller.disableAdBlocking(mInstallPath);
                }
                return true;
            case MENU_USER_LISTS:
                mContext.startActivity(new Intent(mContext, AdListsActivity.class));
                return true;
            case MENU_OPEN_HOSTS:
                openHosts();
                return true;
            case MENU_BACKUP_HOSTS:
                backupHosts();
                return true;
            case MENU_RESTORE_HOSTS:
                restoreHosts();
                return true;
            case MENU_ADBLOCK_PREFS:
                mContext.startActivity(new Intent(mContext, AdBlockerPrefs.class));
                return true;
            // Unknown ids return false, so the caller can handle its own items.
            default:
                break;
        }

        return false;
    }

    /**
     * Asks for a backup name, defaulting to "hosts_" plus the current month-day-year, and copies
     * the hosts file into the backups directory on a worker thread. A progress dialog blocks input
     * until the copy is done.
     */
    public void backupHosts() {
        mBackupName = "hosts_" + new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        new EasyDialog.Builder(mContext)
                .setTitle(R.string.m_backup_hosts)
                .setMessage(R.string.dm_backup_name)
                .setEditText(mBackupName, new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        // Keeps mBackupName equal to the field on every edit, so Save reads the
                        // latest text.
                        mBackupName = s.toString();
                    }
                })
                .setNegativeButton(R.string.db_cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.db_save,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // A blank or whitespace-only name skips the backup with no
                                // message.
                                if (!mBackupName.trim().equals("")) {
                                    final EasyDialog pbarDialog = new EasyDialog.Builder(
                                            mContext)
                                            .setCanceledOnTouchOutside(false)
                                            .setCancelable(false)
                                            .setTitle(
                                                    R.string.please_wait)
                                            .setIndeterminateProgress(
                                                    R.string.dm_backing_up_hosts)
                                            .show();
                                    // The copy runs off the calling thread; dismissing the
                                    // progress dialog and the toast are posted back through
                                    // mHandler.
                                    new Thread() {
                                        public void run() {
                                            File srFile = new File(
                                                    mInstallPath);
                                            File dtFile = new File(
                                                    Consts.Places.HOSTS_BACKUPS_DIRECTORY,
                                                    mBackupName);
                                            // Creates the backups directory on first use; an
                                            // existing directory is left as it is.
                                            dtFile.getParentFile().mkdirs();
                                            FileUtil.copyFile(srFile, dtFile);
                                            mHandler.post(new Runnable() {
                                                public void run() {
                                                    pbarDialog.dismiss();
                                                    Toast.makeText(
                                                            mContext,
                                                            R.string.tst_backup_complete,
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            });
                                        }
                                    }.start();
                                    // The name dialog closes right after the thread starts, while
                                    // the progress dialog stays up until the copy ends.
                                    dialog.dismiss();
                                }
                            }
                        }
                )
                .show();
    }

    /**
     * Lists each backup with its name and modified date, and copies the chosen one over the
     * install path with root, remounting the system partition for the write.
     */
    public void restoreHosts() {
        // listFiles() returns null when the directory does not exist or cannot be read. That case
        // and an existing empty directory are both reported as "no backups".
        final File[] backups = new File(Consts.Places.HOSTS_BACKUPS_DIRECTORY).listFiles();
        if (backups != null && backups.length > 0) {
            List<ListItem> listItems = new ArrayList<ListItem>();
            // Seven M letters give the full month name, for example "March 05, 2021".
            SimpleDateFormat sdf = new SimpleDateFormat("MMMMMMM dd, yyyy");
            for (File file : backups) {
                ListItem listItem = new ListItem();
                listItem.icon = mContext.getResources().getDrawable(
                        R.drawable.fb_file);
                listItem.label = file.getName();
                listItem.subLabel = sdf.format(file.lastModified());
                listItems.add(listItem);
            }

            new EasyDialog.Builder(mContext)
                    .setTitle(R.string.m_restore_hosts)
                    .setItems(listItems,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    final int which) {
                                    dialog.dismiss();

                                    final EasyDialog pbarDialog = new EasyDialog.Builder(
                                            mContext)
                                            .setCanceledOnTouchOutside(false)
                                            .setCancelable(false)
                                            .setTitle(
                                                    R.string.please_wait)
                                            .setIndeterminateProgress(
                                                    R.string.dm_restoring_hosts)
                                            .show();
                                    new Thread() {
                                        public void run() {
                                            // which indexes backups directly, because listItems
                                            // was built from that array in the same order.
                                            File srFile = backups[which];
                                            File dtFile = new File(
                                                    mInstallPath);
                                            // The partition is mounted read-write only around the
                                            // copy and permission changes, then read-only again.
                                            Remounter.mountSystemRw();
                                            RootCommands.cp(srFile, dtFile);
                                            // Every app reads the hosts file (0644), and it is
                                            // owned by root (0:0), which alone writes it.
                                            RootCommands.chmod(mInstallPath, "0644");
                                            RootCommands.chown(mInstallPath,
                                                    "0", "0");
                                            Remounter.mountSystemRo();
                                            // Rescans the restored file on this worker thread. The
                                            // two posts that follow run in order on the handler,
                                            // so the labels refresh before the progress dialog
                                            // closes.
                                            mHostsInfo = getHostsInfo(mInstallPath);
                                            mHandler.post(mLoadHostsInfo);
                                            mHandler.post(new Runnable() {
                                                public void run() {
                                                    pbarDialog.dismiss();
                                                    Toast.makeText(
                                                            mContext,
                                                            R.string.tst_restore_complete,
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            }
                    )
                    .show();
        } else {
            Toast.makeText(mContext, R.string.tst_no_backups, Toast.LENGTH_LONG).show();
        }
    }

    private void openHosts() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + mInstallPath), "text/*");
        final PackageManager pm = mContext.getPackageManager();
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        List<ListItem> listItems = new ArrayList<ListItem>();
        for (final ResolveInfo ri : activities) {
            String text = ri.loadLabel(pm).toString();
            Drawable icon = ri.loadIcon(pm);
            listItems.add(new ListItem(icon, text));
        }

        new EasyDialog.Builder(mContext)
                .setTitle(R.string.dt_open_with)
                .setItems(listItems,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which indexes activities, because listItems was filled from it
                                // in the same order.
                                ResolveInfo resolveInfo = activities.get(which);
                                try {
                                    intent.setClassName(
                                            resolveInfo.activityInfo.packageName,
                                            resolveInfo.activityInfo.name
                                    );
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Start failures are logged only; the user sees nothing.
                                    Log.e(TAG, "Failed to start activity", e);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to start activity", e);
                                }
                            }
                        })
                .setPositiveButton(R.string.db_cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Callback runnable to load info on hosts
     */
    public Runnable mLoadHostsInfo = new Runnable() {

        public void run() {
            if (mOnHostInfoLoadListener != null) {
                mOnHostInfoLoadListener.onFinished();
            }
            mTextViewTotalBlocked.setText(mHostsInfo.getBlockedUrlsStr());
            mTextViewLastModified.setText(mHostsInfo.getLastModifiedStr());
            mTextViewHostsSize.setText(mHostsInfo.getSizeStr());
            mTextViewHostsPath.setText(mHostsInfo.getPath());

            if(VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
                mBlockAdsSwitch.setChecked(mHostsInfo.isAdsBlocked());
                mBlockPornSwitch.setChecked(mHostsInfo.isPornBlocked());
                mBlockCasinoSwitch.setChecked(mHostsInfo.isCasinoBlocked());
                mBlockRiskySwitch.setChecked(mHostsInfo.isRiskyBlocked());
            } else {
                mBlockAdsToggle.setChecked(mHostsInfo.isAdsBlocked());
                mBlockPornToggle.setChecked(mHostsInfo.isPornBlocked());
                mBlockCasinoToggle.setChecked(mHostsInfo.isCasinoBlocked());
                mBlockRiskyToggle.setChecked(mHostsInfo.isRiskyBlocked());
            }
        }
    };

    /**
     * Returns one pair per checked list that is not yet in the app's files directory: a remote
     * address made by appending the file name to a fixed base, and the local destination path. An
     * empty result means every list is cached.
     */
    private List<String[]> getDownloadItems(List<String> filenames) {
        List<String[]> downloadItems = new ArrayList<String[]>();

        for (String filename : filenames) {
            File f = new File(mContext.getFilesDir(), filename);
            if (!f.exists()) {
                downloadItems.add(
                        new String[]{
                                "https://downloads.example/romtoolbox/hosts/" + filename,
                                f.getPath()
                        }
                );
            }
        }

        return downloadItems;
    }

    private void downloadHosts(List<String[]> downloadItems) {
        DownloadUtil downloadUtil = new DownloadUtil(mContext);
        downloadUtil.setDownloadListener(new DownloadListener() {

            // Reads the toggles again when the download ends, so a toggle changed during the
            // download affects what gets installed.
            public void OnFinished(String downloadPath) {
                Toast.makeText(mContext, R.string.tst_download_finished, Toast.LENGTH_SHORT)
                        .show();
                mHostsInstaller.install(
                        mInstallPath, getEnabledHostNames(), mUseCustomIp, mCustomIp);
            }

            // Errors, cancellation and aborts each report to the user and stop there; nothing is
            // installed in those cases.
            public void OnDownloadError(String errorMessage) {
                final EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
                        .setTitle(R.string.dt_error)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }

            public void OnCancelled() {
                Toast.makeText(mContext, R.string.tst_download_cancelled, Toast.LENGTH_LONG)
                        .show();
            }

            public void OnAborted() {
                Toast.makeText(mContext, R.string.tst_download_aborted, Toast.LENGTH_LONG).show();
            }

        });
        downloadUtil.download(downloadItems);
    }

    /**
     * Maps checked toggles to list file names in the fixed order ads, porn, casino, risky; the
     * result is empty when none are checked.
     */
    private List<String> getEnabledHostNames() {

        List<String> filenames = new ArrayList<String>();

        if(VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mBlockAdsSwitch.isChecked()) {
                filenames.add(Consts.Hosts.HOSTS_ADBLOCK);
            }
            if (mBlockPornSwitch.isChecked()) {
                filenames.add(Consts.Hosts.HOSTS_PORNBLOCK);
            }
            if (mBlockCasinoSwitch.isChecked()) {
                filenames.add(Consts.Hosts.HOSTS_CASINOBLOCK);
            }
            if (mBlockRiskySwitch.isChecked()) {
                filenames.add(Consts.Hosts.HOSTS_RISKBLOCK);
            }
        } else {
            if (mBlockAdsToggle.isChecked()) {
                filenames.add(Consts.Hosts.HOSTS_ADBLOCK);
            }
            if (mBlockPornToggle.isChecked()) {
                filenames.add(Consts.Hosts.HOSTS_PORNBLOCK);
            }
            if (mBlockCasinoToggle.isChecked()) {
                filenames.add(Consts.Hosts.HOSTS_CASINOBLOCK);
            }
            if (mBlockRiskyToggle.isChecked()) {
                filenames.add(Consts.Hosts.HOSTS_RISKBLOCK);
            }
        }

        return filenames;
    }

    /**
     * Checks a hosts file on the device and returns an object with info about
     * the hosts file.
     *
     * @param hostsPath path to hosts file
     * @return info about the hosts file
     */
    public HostsInfoHolder getHostsInfo(String hostsPath) {
        File hostsFile = new File(hostsPath);
        // For a missing file, length and lastModified return 0 and opening the reader throws; the
        // exception is logged and the result shows size 0, count 0 and every flag false.
        long size = hostsFile.length();
        String sizeStr = Formatter.formatFileSize(mContext, size);
        long lastModified = hostsFile.lastModified();
        int blockedUrls = 0;

        boolean adsBlocked = false;
        boolean pornBlocked = false;
        boolean casinoBlocked = false;
        boolean riskyBlocked = false;

        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new FileReader(hostsPath));
            String line;

            while (reader.ready()) {
                line = reader.readLine();
                // Loopback, broadcast, IPv6 and local-address lines are left out of the count. A
                // null line ends the data when ready still reports true.
                if (line == null || line.length() == 0 ||
                        line.contains("localhost") || line.contains("broadcasthost") || line.contains("ip6-") ||
                        (line.startsWith("0.0.0.0") && line.contains("local"))) {
                    continue;
                }

                try {
                    // A whitespace-only line trims to empty, so charAt(0) throws and the catch
                    // below skips it as well.
                    if (line.trim().charAt(0) == '#') {
                        // The else-if chain means a comment naming more than one list sets only
                        // the first category checked.
                        if (line.contains(Consts.Hosts.HOSTS_ADBLOCK)) {
                            adsBlocked = true;
                        } else if (line.contains(Consts.Hosts.HOSTS_PORNBLOCK)) {
                            pornBlocked = true;
                        } else if (line.contains(Consts.Hosts.HOSTS_CASINOBLOCK)) {
                            casinoBlocked = true;
                        } else if (line.contains(Consts.Hosts.HOSTS_RISKBLOCK)) {
                            riskyBlocked = true;
                        }
                        continue;
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    continue;
                }

                blockedUrls++;

                // Ad blocking also counts as present when an entry mentions "admob" without a
                // marker comment.
                if (!adsBlocked && line.contains("admob")) {
                    adsBlocked = true;
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "Failed reading " + hostsPath);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        // commit writes synchronously, which is acceptable here because the scans run on worker
        // threads.
        Editor editor = mPrefs.edit();
        editor.putBoolean("adblock_enabled", adsBlocked);
        editor.putBoolean("pornblock_enabled", pornBlocked);
        editor.putBoolean("casinoblock_enabled", casinoBlocked);
        editor.putBoolean("riskblock_enabled", riskyBlocked);
        editor.commit();

        HostsInfoHolder info = new HostsInfoHolder();
        info.setAdsBlocked(adsBlocked);
        info.setBlockedUrls(blockedUrls);
        info.setCasinoBlocked(casinoBlocked);
        info.setLastModified(lastModified);
        info.setPath(hostsPath);
        info.setPornBlocked(pornBlocked);
        info.setRiskyBlocked(riskyBlocked);
        info.setSize(size);
        info.setSizeStr(sizeStr);
        // hh with a gives a 12-hour time with an AM/PM marker.
        info.setLastModifiedStr(new SimpleDateFormat(
                "MM-dd-yyyy hh:mm a"
        ).format(lastModified));
        // Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale.
        info.setBlockedUrlsStr(
                NumberFormat.getInstance().format(blockedUrls)
        );

        return info;

    }

    /**
     * Runnable to get hosts info
     */
    private Runnable mGetHosts = new Runnable() {

        public void run() {
            Looper.prepare();
            if (mOnHostInfoLoadListener != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mOnHostInfoLoadListener.onLoading();
                    }
                });
            }
            mHostsInfo = getHostsInfo(mInstallPath);
            mHandler.post(mLoadHostsInfo);
        }
    };

    /**
     * Both radio buttons share this listener and both fire on a switch, so it reads the custom
     * button's state rather than isChecked. Either call leaves the same result, which is also
     * saved to preferences.
     */
    private OnCheckedChangeListener mOnCheckedChangeListener =
            new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mUseCustomIp = mUseCustomIpButton.isChecked();
                    mCustomIpEditText.setEnabled(mUseCustomIp);
                    mCustomIpEditText.setFocusable(mUseCustomIp);
                    mCustomIpEditText.setFocusableInTouchMode(mUseCustomIp);
                    Editor editor = mPrefs.edit();
                    editor.putBoolean(Consts.Prefs.KEY_USE_CUSTOM_IP, mUseCustomIp);
                    editor.commit();
                }

            };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        // Clicks on the porn toggle only show the one-time tip and never install; any other view
        // with this listener, which is the block button, starts the install path.
        public void onClick(View view) {

            if (view == mBlockPornSwitch || view == mBlockPornToggle) {

                // Turning the toggle off passes by with no tip.
                if ((view == mBlockPornSwitch && !mBlockPornSwitch.isChecked())||
                        (view == mBlockPornToggle && !mBlockPornToggle.isChecked())) {
                    return;
                }

                if (mPrefs.getBoolean("show_pornblock_tip", true)) {
                    // The preference is cleared before the dialog opens, so the tip appears once
                    // even if it is closed without OK.
                    Editor editor = mPrefs.edit();
                    editor.putBoolean("show_pornblock_tip", false);
                    editor.commit();
                    final EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
                            .setCancelable(true)
                            .setTitle(R.string.dt_did_you_know)
                            .setMessage(R.string.dm_pornblock_tip)
                            .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
                return;
            }

            // A short buzz of VIBRATE_TIME milliseconds marks the press when vibration is enabled.
            if (mVibrate) {
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_TIME);
            }

            // PinActivity asks for the PIN. On success, onActivityResult finishes the install with
            // REQUEST_INSTALL_HOSTS.
            if (mPrefs.getBoolean(Consts.Prefs.KEY_SECURITY_PIN, false)) {
                Intent pin = new Intent(mContext, PinActivity.class);
                pin.putExtra(PinActivity.EXTRA_MODE, PinActivity.MODE_ASK);
                ((Activity) mContext).startActivityForResult(pin, REQUEST_INSTALL_HOSTS);
            } else {
                installHosts();
            }
        }
    };

    /**
     * Bound in the constructor from the given view; mLoadHostsInfo writes the scan results into
     * the four labels.
     */
    private TextView mTextViewTotalBlocked;
    private TextView mTextViewLastModified;
    private TextView mTextViewHostsSize;
    private TextView mTextViewHostsPath;
    private ImageButton mBlockAdsBtn;
    private RadioButton mUseDefaultIpButton;
    private RadioButton mUseCustomIpButton;
    private EditText mCustomIpEditText;

    /**
     * Filled only on API 14 and above, and null below it.
     */
    private Switch mBlockAdsSwitch;
    private Switch mBlockPornSwitch;
    private Switch mBlockCasinoSwitch;
    private Switch mBlockRiskySwitch;

    /**
     * Filled only below API 14, and null from API 14 on.
     */
    private ToggleButton mBlockAdsToggle;
    private ToggleButton mBlockPornToggle;
    private ToggleButton mBlockCasinoToggle;
    private ToggleButton mBlockRiskyToggle;
}
