/*
 * Reads a file's ls-style permission string and turns it into an octal mode or into per-class
 * read, write and execute answers. getPermissionLine gets the string by listing one path with LS
 * and keeping the first whitespace-separated token. parsePermissionMode pads a 9-character string
 * with a leading '-', takes the special-bits digit from parseSpecialPermissions, and takes one
 * digit for each of the owner, group and other triplets from parsePermissions. PermissionInfo
 * keeps a padded 10-character line and answers each question by character position.
 */
package com.valdaza.apps.root;

import com.valdaza.apps.root.exceptions.InvalidPermissionException;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.Shell;

public class Permission {

    public static final int READ_PERMISSION = 1;
    public static final int WRITE_PERMISSION = 2;
    public static final int EXECUTE_PERMISSION = 3;

    public static final int OWNER = 1;
    public static final int GROUP = 2;
    public static final int OTHER = 3;

    public static String getPermissionLine(String path) {
        LS ls = new LS().path(path).listSingle(true);
        Shell.CommandResult result = ls.execute();
        // Returns null when the ls command fails or prints nothing; otherwise it returns the first
        // token, for example "-rw-r--r--" from a line starting "-rw-r--r-- root root".
        return result.success() && result.stdout != null ? result.stdout.split("\\s+")[0] : null;
    }

    /**
     * Parses a permission line into a four-digit string of permission numbers.
     * Example: parsePermissionMode("-rw-r--r--") returns "0644"
     *
     * @param permissionLine permission line with 9 or 10 characters
     * @return the octal mode as a four-digit string
     */
    public static String parsePermissionMode(String permissionLine) throws
            InvalidPermissionException {
        int length = permissionLine.length();
        if (length == 9) {
            // The added '-' fills the file-type position, so the three triplets always start at
            // index 1, 4 and 7.
            permissionLine = '-' + permissionLine;
        } else if (length != 10) {
            throw new InvalidPermissionException("Expecting 9 or 10 characters in this String");
        }
        // Worked example: "-rwsr-xr-t" gives special 4 + 1 = 5, user "rws" 4 + 2 + 1 = 7, group
        // "r-x" 5 and other "r-t" 5, so the result is "5755".
        int special = parseSpecialPermissions(permissionLine);
        int user = parsePermissions(permissionLine.substring(1, 4));
        int group = parsePermissions(permissionLine.substring(4, 7));
        int other = parsePermissions(permissionLine.substring(7, 10));

        return String.format("%d%d%d%d", special, user, group, other);
    }

    public static int parsePermissions(String subPermissionLine) throws
            InvalidPermissionException {
        // In the execute place, s and t also mean execute is set; S and T mean it is not.
        boolean execute = subPermissionLine.matches("..[xst]");
        // Lowercasing comes only after the execute test, so 'S' and 'T' still count as unset
        // there, while the read and write tests below ignore case.
        subPermissionLine = subPermissionLine.toLowerCase();
        if (subPermissionLine.length() != 3) {
            throw new InvalidPermissionException("Expecting 9 or 10 characters in this String");
        }
        int permissions = 0;
        // Each triplet maps to one octal digit: 'r' adds 4, 'w' adds 2 and execute adds 1, so
        // "r-x" gives 5 and "---" gives 0.
        if (subPermissionLine.charAt(0) == 'r') {
            permissions += 4;
        }
        if (subPermissionLine.charAt(1) == 'w') {
            permissions += 2;
        }
        if (execute) {
            permissions += 1;
        }
        return permissions;
    }

    public static int parseSpecialPermissions(String permissionLine) throws
            InvalidPermissionException {
        int length = permissionLine.length();
        if (length == 9) {
            permissionLine = '-' + permissionLine;
        } else if (length != 10) {
            throw new InvalidPermissionException("Expecting 9 or 10 characters in this String");
        }

        // Because of the lowercasing, 'S' and 'T' count as set here too, since the special bits
        // are present even when execute is not.
        permissionLine = permissionLine.toLowerCase();

        int permissions = 0;

        // Index 3 is the owner execute place (setuid, 4), index 6 is the group one (setgid, 2) and
        // index 9 is the other one (sticky, only 't', 1).
        if (permissionLine.charAt(3) == 's') {
            permissions += 4;
        }
        if (permissionLine.charAt(6) == 's') {
            permissions += 2;
        }
        if (permissionLine.charAt(9) == 't') {
            permissions += 1;
        }

        return permissions;
    }

    /**
     * Holds a 10-character line. The constructor rejects null or any other length with
     * IllegalArgumentException, so every query can index positions 1 to 9 safely within bounds.
     */
    public static class PermissionInfo {
        private String permissionLine;

        public PermissionInfo(String permissionLine) {
            if (permissionLine == null) {
                throw new IllegalArgumentException("");
            }

            if (permissionLine.length() == 9) {
                permissionLine = "-" + permissionLine;
            } else if (permissionLine.length() != 10) {
                throw new IllegalArgumentException(
                        "Permission line must be 9 or 10 characters long.");
            }

            this.permissionLine = permissionLine;
        }

        /**
         * Any character other than '-' in the read place counts as readable, not only 'r'. Flags
         * other than OWNER, GROUP and OTHER throw.
         */
        public boolean canRead(int ownershipFlag) {
            boolean canRead = true;
            switch (ownershipFlag) {
                case OWNER:
                    canRead = (permissionLine.charAt(1) != '-');
                    break;
                case GROUP:
                    canRead = (permissionLine.charAt(4) != '-');
                    break;
                case OTHER:
                    canRead = (permissionLine.charAt(7) != '-');
                    break;
                default:
                    throw new IllegalArgumentException("Unknown ownership flag: " + ownershipFlag);
            }
            return canRead;
        }

        public boolean canWrite(int ownershipFlag) {
            boolean canWrite = true;
            switch (ownershipFlag) {
                case OWNER:
                    // Write places are index 2, 5 and 8, with the same "anything but '-'" rule as
                    // canRead.
                    canWrite = (permissionLine.charAt(2) != '-');
                    break;
                case GROUP:
                    canWrite = (permissionLine.charAt(5) != '-');
                    break;
                case OTHER:
                    canWrite = (permissionLine.charAt(8) != '-');
                    break;
                default:
                    throw new IllegalArgumentException("Unknown ownership flag: " + ownershipFlag);
            }
            return canWrite;
        }

        public boolean canExecute(int ownershipFlag) {
            boolean canExecute = true;
            switch (ownershipFlag) {
                case OWNER:
                    // In the execute place, 's' and 't' also mean executable; 'S' and 'T' do not.
                    canExecute = "xst".indexOf(permissionLine.charAt(3)) >= 0;
                    break;
                case GROUP:
                    // Group and other use the owner rule at index 6 and 9, so a capital 'S' at
                    // index 6 reports not executable.
                    canExecute = "xst".indexOf(permissionLine.charAt(6)) >= 0;
                    break;
                case OTHER:
                    canExecute = "xst".indexOf(permissionLine.charAt(9)) >= 0;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown ownership flag: " + ownershipFlag);
            }
            return canExecute;
        }
    }
}
