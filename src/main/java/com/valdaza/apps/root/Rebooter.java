/*
 * Reboots, shuts down or restarts parts of a rooted Android device by running shell commands
 * through Root.executeAsRoot. A Rebooter instance only stores a RebootOption and passes it to the
 * static reboot method. That method picks commands for each option and tries a utility found on
 * PATH before a copy returned by RootUtils.getAssetFromPackageWithSuAccess. The special recovery
 * option first tries a command chosen from Build.DEVICE or Build.MODEL, then falls back to the
 * plain recovery reboot. Every result is a boolean built from the success of each command run.
 */
package com.valdaza.apps.root;

import android.os.Build;

public class Rebooter {
    public enum RebootOption {
        Reboot,
        Hot_Reboot,
        Shutdown,
        Reboot_Recovery,
        Special_Reboot_Recovery,
        Reboot_Bootloader,
        Restart_Statusbar
    }

    /**
     * Fixed at construction, so execute can be called more than once with the same option.
     */
    private RebootOption mRebootOption;

    /**
     * Constructor
     *
     * @param rebootOption option of how you would like to reboot
     */
    public Rebooter(RebootOption rebootOption) {
        mRebootOption = rebootOption;
    }

    /**
     * Execute the command to reboot.
     *
     * @return <b>true if device is rebooting, else false if there was some error.</b>
     */
    public boolean execute() {
        return reboot(mRebootOption);
    }

    /**
     * Reboots the device.
     *
     * @param rebootOption option of how to reboot
     * @return true if device is rebooting
     */
    public static boolean reboot(RebootOption rebootOption) {
        // Starts true, and each case clears it only after its last fallback also fails, so success
        // of any single attempt counts as rebooting.
        boolean executed = true;
        String reboot = RootUtils.findUtilityInPath("reboot");
        final String AUTO_ASSET = "reboot";

        // With no packaged copy, the bare name "reboot" is used as the fallback and is left for
        // the root shell to resolve.
        String assetPath = RootUtils.getAssetFromPackageWithSuAccess(AUTO_ASSET);
        if (assetPath == null) {
            assetPath = AUTO_ASSET;
        }

        // Switching on a null option throws NullPointerException before any command runs.
        switch (rebootOption) {
            case Reboot:
                // The PATH reboot runs first, and the fallback with the same arguments runs only
                // if it reports failure. Shutdown, recovery and bootloader below follow this
                // pattern with "-p", "recovery" and "bootloader" appended.
                if (!Root.executeAsRoot(reboot).success()) {
                    if (!Root.executeAsRoot(assetPath).success()) {
                        executed = false;
                    }
                }
                break;
            case Hot_Reboot:
                String busybox = RootUtils.findUtilityInPath("busybox");
                // Up to four attempts: killall zygote, then killall system_server, first with the
                // busybox found on PATH and then with the packaged busybox. executed becomes false
                // only when all of them fail or no packaged copy exists.
                if (!Root.executeAsRoot(busybox + " killall zygote").success()) {
                    if (!Root.executeAsRoot(busybox + " killall system_server").success()) {
                        busybox = RootUtils.getAssetFromPackageWithSuAccess("busybox");
                        if (busybox != null) {
                            if (!Root.executeAsRoot(busybox + " killall zygote").success()) {
                                if (!Root.executeAsRoot(busybox + " killall system_server").success()) {
                                    executed = false;
                                }
                            }
                        } else {
                            executed = false;
                        }
                    }
                }
                break;
            case Shutdown:
                if (!Root.executeAsRoot(reboot + " -p").success()) {
                    if (!Root.executeAsRoot(assetPath + " -p").success()) {
                        executed = false;
                    }
                }
                break;
            case Reboot_Recovery:
                if (!Root.executeAsRoot(reboot + " recovery").success()) {
                    if (!Root.executeAsRoot(assetPath + " recovery").success()) {
                        executed = false;
                    }
                }
                break;
            case Special_Reboot_Recovery:
                executed = rebootRecovery();
                break;
            case Reboot_Bootloader:
                if (!Root.executeAsRoot(reboot + " bootloader").success()) {
                    if (!Root.executeAsRoot(assetPath + " bootloader").success()) {
                        executed = false;
                    }
                }
                break;
            case Restart_Statusbar:
                // busybox was declared in the Hot_Reboot case, and all cases share the switch
                // block's scope, so it is reassigned here instead of being redeclared.
                busybox = RootUtils.findUtilityInPath("busybox");
                // Kills the process named com.android.systemui, first with the PATH busybox and
                // then with the packaged one.
                if (!Root.executeAsRoot(busybox + " killall com.android.systemui").success()) {
                    busybox = RootUtils.getAssetFromPackageWithSuAccess("busybox");
                    if (busybox != null) {
                        if (!Root.executeAsRoot(busybox + " killall com.android.systemui").success()) {
                            executed = false;
                        }
                    } else {
                        executed = false;
                    }
                }
                break;
            // Reached only by an enum constant that has no case of its own.
            default:
                executed = false;
                break;
        }

        return executed;
    }

    /**
     * Reboot the device into recovery
     *
     * @return <b>true if device is rebooting into recovery, else false if an error occured</b>
     */
    public static boolean rebootRecovery() {
        boolean rebooting = false;
        String recovery = getSpecialRebootRecoveryCommand();

        // null means the device matched nothing in the table, so no special command is tried.
        if (recovery != null) {
            rebooting = Root.executeAsRoot(recovery).success();
        }

        if (!rebooting) {
            // Falls back to Reboot_Recovery rather than Special_Reboot_Recovery, so this method
            // and reboot cannot call each other in a loop.
            rebooting = reboot(RebootOption.Reboot_Recovery);
        }

        return rebooting;
    }

    /**
     * Based on the device's name, get a special reboot into recovery command.
     *
     * @return command that is specific for a device to reboot into recovery
     */
    public static String getSpecialRebootRecoveryCommand() {
        // Both names are compared with exact, case-sensitive equals. A match on either one is
        // enough, and the first matching branch wins.
        String device = Build.DEVICE;
        String model = Build.MODEL;

        String rebootRecovery;
        if (device.equals("droidx") || model.equals("droidx")) {
            // Steps are joined with ';', so the shell runs every step even when an earlier one
            // such as rm fails. sync flushes pending writes before the final reboot.
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("shadow") || model.equals("shadow")) {
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("droid2") || model.equals("droid2")) {
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("vega") || model.equals("vega")) {
            rebootRecovery = "echo start > /proc/ota";
        } else if (device.equals("encore") || model.equals("encore")) {
            rebootRecovery = "dd if=/dev/zero of=/rom/bcb bs=64 count=1 ; echo 'recovery' >> /rom/bcb ; reboot";
        } else if (device.equals("captivatemtd") || model.equals("captivatemtd")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("showcasemtd") || model.equals("showcasemtd")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("mesmerizemtd") || model.equals("mesmerizemtd")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("fascinatemtd") || model.equals("fascinatemtd")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("vibrantmtd") || model.equals("vibrantmtd")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("galaxysbmtd") || model.equals("galaxysbmtd")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("galaxysmtd") || model.equals("galaxysmtd")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("p999") || model.equals("p999")) {
            rebootRecovery = "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
        } else if (device.equals("p990") || model.equals("p990")) {
            rebootRecovery = "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
        } else if (device.equals("p920") || model.equals("p920")) {
            rebootRecovery = "echo '518 R 1' > /sys/kernel/kobject_lge_nvdata/dynamic_nvdata_raw_write ; reboot";
        } else if (device.equals("droid2we") || model.equals("droid2we")) {
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("targa") || model.equals("targa")) {
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("daytona") || model.equals("daytona")) {
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("solana") || model.equals("solana")) {
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("epicmtd") || model.equals("epicmtd")) {
            rebootRecovery = "/system/xbin/busybox devmem 0x57fff800 32 0x5EC0B007; sync ; reboot";
        } else if (device.equals("maserati") || model.equals("maserati")) {
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("spyder") || model.equals("spyder")) {
            rebootRecovery = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
        } else if (device.equals("p1") || model.equals("p1")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else if (device.equals("p1c") || model.equals("p1c")) {
            rebootRecovery = "echo 1 > /cache/.startrecovery ; sync ; reboot";
        } else {
            // Any other device gets null, which makes rebootRecovery use the standard recovery
            // reboot instead.
            rebootRecovery = null;
        }
        return rebootRecovery;
    }
}
