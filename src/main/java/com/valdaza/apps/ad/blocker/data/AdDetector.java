/*
 * Drives a screen that lists installed apps the AdScanner reports, and lets the user act on each
 * one. The constructor finds the views and loads the live-detection preference into a Switch on
 * Ice Cream Sandwich and later, or a ToggleButton before it, then starts a scan. Each non-null
 * scan result is added to the adapter's list, which is kept sorted and redrawn as results arrive.
 * A tap opens a dialog and a long press opens a quick-action popup; both are built from the same
 * action list and routed through handleAction by the string resource id stored in each item.
 * Static helpers launch, uninstall or show a package, switch the package receiver on or off, and
 * enable or disable one component through a root shell `pm` command.
 */
package com.valdaza.apps.ad.blocker.data;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.ad.blocker.adapter.AppListAdapter;
import com.valdaza.apps.ad.blocker.receivers.PackageReceiver;
import com.valdaza.apps.ad.blocker.types.AdProvider;
import com.valdaza.apps.ad.blocker.types.ScannedApp;
import com.valdaza.apps.ad.blocker.util.AdScanner;
import com.valdaza.apps.ad.blocker.util.AdScanner.OnScanListener;
import com.valdaza.apps.ad.blocker.util.PremiumFeatures;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.quickaction.ActionItem;
import com.valdaza.apps.quickaction.QuickAction;
import com.valdaza.apps.root.shell.Shell.CommandResult;
import com.valdaza.apps.root.shell.Shell.RootShell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdDetector {
    
    
    private static final String TAG = "AdDetector";
    private static final int MENU_PREFS = 1;
    
    private static final String KEY_CLASS_PATH = "class_path";
    /**
     * Read once in the constructor and passed to scanApps, defaulting to false.
     */
    public static final String KEY_SCAN_SYSTEM_APPS = "scan_system_apps_for_ad_detection";
    /**
     * Written by mOnCheckedChangeListener and read back in the constructor and onRestart,
     * defaulting to false.
     */
    public static final String KEY_ENABLE_LIVE_AD_DETECTION = "enable_live_ad_detection";
    
    /**
     * Set to this by every constructor call, so getAdDetector returns the most recently built
     * instance, or null before any is built.
     */
    private static AdDetector mAdDetector;
    
    private Context mContext;
    private PackageManager mPm;
    private Resources resources;
    private AppListAdapter mAdapter;
    private SharedPreferences mPrefs;
    
    private ListView mListView;
    private TextView mEmptyText;
    private ToggleButton mLiveDetectionToggle;
    private Switch mLiveDetectionSwitch;
    
    private AdScanner mAdScanner;
    
    public static AdDetector getAdDetector() {
        return mAdDetector;
    }
    
    public AdDetector(Activity activity) {
        // Passes the root of the window's view tree, so the view lookups below search the whole
        // hierarchy rather than only the content frame.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }
    
    @SuppressWarnings("deprecation")
    public AdDetector(Context context, ViewGroup mainLayout) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        mAdScanner = new AdScanner(context);
        
        resources = context.getResources();
        mPm = context.getPackageManager();
        mContext = context;
        mAdDetector = this;
        mAdapter = new AppListAdapter(context);
        
        mListView = (ListView) mainLayout.findViewById(R.id.listview);
        mEmptyText = (TextView) mainLayout.findViewById(R.id.empty_list_text);
        
        // The same id is cast to Switch or ToggleButton depending on SDK level, so the layout for
        // each level must supply the matching widget, or the cast throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mLiveDetectionSwitch = (Switch) mainLayout.findViewById(R.id.toggle_live_detection);
            mLiveDetectionSwitch.setChecked(mPrefs.getBoolean(KEY_ENABLE_LIVE_AD_DETECTION, false));
            mLiveDetectionSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        } else {
            mLiveDetectionToggle = (ToggleButton) mainLayout.findViewById(R.id.toggle_live_detection);
            mLiveDetectionToggle.setChecked(mPrefs.getBoolean(KEY_ENABLE_LIVE_AD_DETECTION, false));
            mLiveDetectionToggle.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
        
        setLiveAdDetectionState();
        mAdapter.setListItems(new ArrayList<ScannedApp>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mAdScanner.setOnScanListener(mOnScanListener);
        mAdScanner.scanApps(mPrefs.getBoolean(KEY_SCAN_SYSTEM_APPS, false));
    }
    
    /**
     * Changes only whether the user can touch the control, not its checked state. It relies on the
     * constructor having filled the widget field that matches the running SDK level.
     */
    public void setLiveAdDetectionState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mLiveDetectionSwitch.setEnabled(PremiumFeatures.ENABLE_LIVE_AD_DETECTION);
        } else {
            mLiveDetectionToggle.setEnabled(PremiumFeatures.ENABLE_LIVE_AD_DETECTION);
        }
    }
    
    /**
     * Re-syncs the control from the stored preference. The listener is already attached, so a
     * changed value runs mOnCheckedChangeListener, which re-applies the receiver state and writes
     * the same value back.
     */
    public void onRestart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mLiveDetectionSwitch.setChecked(mPrefs.getBoolean(KEY_ENABLE_LIVE_AD_DETECTION, false));
        else
            mLiveDetectionToggle.setChecked(mPrefs.getBoolean(KEY_ENABLE_LIVE_AD_DETECTION, false));
    }
    
    public void onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_PREFS, Menu.NONE, mContext.getString(R.string.preferences)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }
    
    /**
     * Returns true only for MENU_PREFS; any other id returns false so the caller can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case MENU_PREFS:
                mContext.startActivity(new Intent(mContext, AdBlockerPrefs.class));
                ret = true;
                break;
        }
        return ret;
    }
    
    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * setOnScanListener is called.
     */
    private OnScanListener mOnScanListener = new OnScanListener() {
        
        @Override
        public void onStart() {}
        
        @Override
        public void onScanning(int totalApps) {}
        
        @Override
        public void onProgressUpdate(PackageInfo pi, ScannedApp scanResult, int totalScanned) {
            // Null results are skipped. Each hit is appended, then the whole list is re-sorted
            // with AdScanner.mScannedAppComparator before the adapter is notified, so the rows
            // stay ordered while the scan runs.
            if (scanResult != null) {
                mAdapter.getListItems().add(scanResult);
                Collections.sort(mAdapter.getListItems(), AdScanner.mScannedAppComparator);
                mAdapter.notifyDataSetChanged();
            }
        }
        
        @Override
        public void onFinished(List<ScannedApp> listItems) {
            // Checks the list handed over by the scanner, not the adapter's list. The list view is
            // only ever hidden here and is never shown again by this class.
            if (listItems.isEmpty()) {
                mListView.setVisibility(View.GONE);
                mEmptyText.setVisibility(View.VISIBLE);
            }
        }
    };
    
    /**
     * Always starts with uninstall, open and disable-components in that order. App details is
     * appended only if com.android.settings is installed, and Google Play only if
     * com.android.vending is, so the list holds three to five items. Because positions shift, each
     * item's data holds its string resource id for handleAction. For example, without the Play
     * Store there are four items and position 3 is app details.
     */
    private List<ListItem> getActions(final ScannedApp data) {
        List<ListItem> lis = new ArrayList<ListItem>();
        
        ListItem uninstall = new ListItem(resources.getDrawable(R.drawable.tb_delete), mContext.getString(R.string.db_uninstall));
        ListItem launch = new ListItem(data.getAppIcon(), mContext.getString(R.string.db_open));
        ListItem disable_components = new ListItem(resources.getDrawable(R.drawable.tb_prefs),
                mContext.getString(R.string.disable_components));
        
        uninstall.data = R.string.db_uninstall;
        launch.data = R.string.db_open;
        disable_components.data = R.string.disable_components;
        
        lis.add(uninstall);
        lis.add(launch);
        lis.add(disable_components);
        
        try {
            ApplicationInfo ai = mPm.getApplicationInfo("com.android.settings", 0);
            ListItem app_details = new ListItem(ai.loadIcon(mPm), mContext.getString(R.string.app_details));
            app_details.data = R.string.app_details;
            lis.add(app_details);
        } catch (NameNotFoundException e) {}
        
        try {
            ApplicationInfo ai = mPm.getApplicationInfo("com.android.vending", 0);
            ListItem google_play = new ListItem(ai.loadIcon(mPm), mContext.getString(R.string.google_play));
            google_play.data = R.string.google_play;
            lis.add(google_play);
        } catch (NameNotFoundException e) {}
        
        return lis;
    }
    
    /**
     * Matches data_id against the resource ids set in getActions. Any other value does nothing.
     */
    private void handleAction(ScannedApp data, int data_id) {
        if (data_id == R.string.db_uninstall) {
            AdDetector.uninstallApp(mContext, data.getPackageInfo().packageName);
        } else if (data_id == R.string.db_open) {
            AdDetector.launchApp(mContext, data.getPackageInfo().packageName);
        } else if (data_id == R.string.disable_components) {
            disableAdComponents(data);
        } else if (data_id == R.string.app_details) {
            AdDetector.openAppDetails(mContext, data.getPackageInfo().packageName);
        } else if (data_id == R.string.google_play) {
            AdDetector.openAppDetailsInGooglePlay(mContext, data.getPackageInfo().packageName);
        }
    }
    
    private void showActionsDialog(final ScannedApp data) {
        final List<ListItem> lis = getActions(data);
        
        // The click handler reads from the same captured list the dialog shows, so `which` indexes
        // the matching ListItem.
        new EasyDialog.Builder(mContext).setCanceledOnTouchOutside(true).setCancelable(true).setTitle(data.getAppName())
                .setItems(lis, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ListItem li = lis.get(which);
                        // Unboxing is safe for these items because getActions sets every item's
                        // data to an int resource id.
                        int data_id = (Integer) li.data;
                        handleAction(data, data_id);
                    }
                }).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * ActionItems are added in list order, so the click position maps straight back into lis. The
     * long-click listener calls this with the row view as the anchor.
     */
    public void showActionsAsQuickAction(View anchor, final ScannedApp data) {
        final List<ListItem> lis = getActions(data);
        
        final QuickAction qa = new QuickAction(mContext);
        ActionItem ai;
        
        for (ListItem li : lis) {
            ai = new ActionItem();
            ai.setTitle(li.label);
            ai.setIcon(li.icon);
            
            qa.addActionItem(ai);
        }
        
        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ListItem li = lis.get(pos);
                int data_id = (Integer) li.data;
                handleAction(data, data_id);
            }
        });
        
        qa.show(anchor);
    }
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ScannedApp data = mAdapter.getItem(position);
            showActionsDialog(data);
        }
    };
    
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ScannedApp data = mAdapter.getItem(position);
            showActionsAsQuickAction(view, data);
            // Returning true consumes the long press, so the plain item click does not also fire.
            return true;
        }
    };
    
    /**
     * Shows one checkable row per AdProvider, pre-checked from isEnabled. Each row's data holds
     * "package/component", the form that `pm enable` and `pm disable` take. For example, package
     * com.example.app with component com.ads.Banner gives "com.example.app/com.ads.Banner".
     */
    private void disableAdComponents(final ScannedApp data) {
        final List<ListItem> items = new ArrayList<ListItem>();
        final List<AdProvider> listData = data.getAdProviders();
        
        for (AdProvider ap : listData) {
            String fullClassPath = data.getPackageInfo().packageName + "/" + ap.getComponentName();
            ListItem li = new ListItem(ap.getProvider(), ap.isEnabled());
            li.subLabel = ap.getComponentName();
            li.data = fullClassPath;
            
            items.add(li);
        }
        
        new EasyDialog.Builder(mContext).setTitle(data.getAppName()).setIcon(data.getAppIcon())
                .setMultiChoiceItems(items, new DialogInterface.OnMultiChoiceClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        ListItem li = items.get(which);
                        String clsPath = (String) li.data;
                        // Each toggle runs a root command at once. The provider's enabled flag is
                        // then set whatever the command returned. items and listData share indexes
                        // because both come from the same loop.
                        setComponentState(isChecked, clsPath);
                        listData.get(which).setEnabled(isChecked);
                    }
                }).setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.db_close, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
    
    private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The receiver state is applied before the preference is saved. commit writes
            // synchronously on the calling thread.
            setPackageReceiverEnabledState(mContext, isChecked);
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean(KEY_ENABLE_LIVE_AD_DETECTION, isChecked);
            ed.commit();
        }
    };
    
    /**
     * Only COMPONENT_ENABLED_STATE_ENABLED counts as enabled, so a receiver in the default state
     * is treated as off. Asking to enable writes ENABLED. Asking to disable writes DISABLED only
     * when the receiver is currently ENABLED, so a receiver in the default state is left as it is.
     * DONT_KILL_APP keeps this app's process alive during the change.
     */
    public static void setPackageReceiverEnabledState(Context c, boolean enabled) {
        final PackageManager pm = c.getPackageManager();
        final ComponentName cn = new ComponentName(c, PackageReceiver.class);
        final int state = pm.getComponentEnabledSetting(cn);
        final boolean isEnabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (!isEnabled && enabled) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else if (isEnabled && !enabled) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
    
    /**
     * Returns true only when startActivity returns without an ActivityNotFoundException or a
     * NullPointerException. getLaunchIntentForPackage gives null for a package that has no
     * launcher entry.
     */
    public static boolean launchApp(Context c, String pkgName) {
        Intent i = c.getPackageManager().getLaunchIntentForPackage(pkgName);
        boolean stat = false;
        try {
            c.startActivity(i);
            stat = true;
        } catch (android.content.ActivityNotFoundException ex) {} catch (NullPointerException e) {}
        return stat;
    }
    
    /**
     * Picks the Settings screen and argument format by SDK level. Before Froyo the package goes in
     * the extra "com.android.settings.ApplicationPkgName". On Froyo it goes in the extra "pkg".
     * Later levels use a data URI, where Uri.fromParts("pkg", "com.example.app", null) gives
     * "pkg:com.example.app". Any exception from startActivity makes the method return false.
     */
    public static boolean openAppDetails(Context c, String pkgName) {
        Intent i = new Intent("android.intent.action.VIEW");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            i.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            i.putExtra("com.android.settings.ApplicationPkgName", pkgName);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            i.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            i.putExtra("pkg", pkgName);
        } else {
            i.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
            Uri uri = Uri.fromParts("pkg", pkgName, null);
            i.setData(uri);
        }
        boolean stat = false;
        try {
            c.startActivity(i);
            stat = true;
        } catch (Exception ex) {}
        return stat;
    }
    
    public static void uninstallApp(Context c, String pkgName) {
        // For example, "com.example.app" becomes the URI "package:com.example.app", which
        // ACTION_DELETE hands to the system uninstaller. A missing handler is ignored and nothing
        // reports back.
        Uri pUri = Uri.parse("package:" + pkgName);
        Intent i = new Intent(Intent.ACTION_DELETE, pUri);
        try {
            c.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {}
    }
    
    public static void openAppDetailsInGooglePlay(Context c, String pkgName) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        try {
            c.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {}
    }
    
    /**
     * Builds a command like "pm disable 'pkg/cls'", runs it through RootShell and returns its
     * result. The caller in disableAdComponents ignores that result.
     */
    public static CommandResult setComponentState(boolean enabled, String fullClassPath) {
        String opt = enabled ? "enable" : "disable";
        String cmd = "pm " + opt + " " + shellQuote(fullClassPath);
        CommandResult cmdResult = RootShell.execute(cmd);
        
        String logTitle = "--- " + fullClassPath + " ---";
        String logTail = "";
        // Builds a closing line of dashes the same length as the title. For "a/b" the title "---
        // a/b ---" has 11 characters, so the tail is 11 dashes.
        for (int i = 0; i < logTitle.length(); i++) {
            logTail += "-";
        }
        
        Log.i(TAG, logTitle);
        Log.i(TAG, "cmd:    " + cmd);
        Log.i(TAG, "stdout: " + cmdResult.stdout);
        Log.i(TAG, "stderr: " + cmdResult.stderr);
        Log.i(TAG, logTail);
        
        return cmdResult;
    }
    
    /**
     * Wraps the argument in single quotes so the shell takes it as one literal word. Each embedded
     * quote becomes '\'' (close the quote, add an escaped quote, reopen), so it's becomes
     * 'it'\''s'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
}
