/*
 * Reads and edits an SQLite database file by running the sqlite3 command-line tool in a shell and
 * parsing its text output. The constructor finds sqlite3 through RootUtils and decides once
 * whether the database needs a su shell or plain sh. Each method builds one sqlite3 command line
 * with the database path shell-quoted and stderr sent to /dev/null, so errors show only as empty
 * output or a failed result. Rows arrive in sqlite3's list format, one row per line with fields
 * separated by |, which the methods split apart.
 */
package com.valdaza.apps.root;

import android.util.Log;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SqliteHelper {

    private static final String TAG = "SqliteHelper";

    private String sqlite3;
    private File mDatabase;
    private boolean mNeedRootShell;
    
    private static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /**
     * Makes an SQL string literal by doubling embedded quotes, e.g. O'Neil becomes 'O''Neil'; the
     * whole statement is then shell-quoted, so the two escapings nest.
     */
    private static String sqlString(String s) {
        return "'" + String.valueOf(s).replace("'", "''") + "'";
    }

    public SqliteHelper(File database) {
        mDatabase = database;
        sqlite3 = RootUtils.findUtility("sqlite3");
        // Readability is checked only here; a later change in file permissions does not switch the
        // shell.
        mNeedRootShell = !database.canRead();
    }

    /**
     * .tables output is split on whitespace into names; an exception or missing stdout returns
     * null, while empty output gives a list holding one empty string.
     */
    public List<String> getTables() {
        try {
            String commands = sqlite3 + " " + shellQuote(mDatabase.getPath()) + " .tables 2>/dev/null";
            Shell shell = new Shell(mNeedRootShell ? "su" : "sh");
            Shell.CommandResult result = shell.run(commands);
            if (result != null) {
                String out = result.stdout;
                if (out != null)
                    return Arrays.asList(out.split("\\s+"));
            }
        } catch (Exception e) {
        }
        return null;
    }

    public List<String> getColumns(String table) {
        List<String> columns = new ArrayList<String>();
        String commands = sqlite3 + " " + shellQuote(mDatabase.getPath()) + " "
                + shellQuote("PRAGMA table_info( " + table + " ) ") + " 2>/dev/null";
        Shell shell = new Shell(mNeedRootShell ? "su" : "sh");
        Shell.CommandResult result = shell.run(commands);
        String out = result.stdout;
        if (out != null) {
            String[] split = out.split("\n");
            for (String line : split) {
                // Each table_info row reads cid|name|type|notnull|default|pk, so field 1 is the
                // column name, e.g. 0|id|INTEGER|0||1 gives id.
                columns.add(line.split("\\|")[1]);
            }
        }
        return columns;
    }

    public List<String[]> getRows(String table) {
        return getRows(table, 1000);
    }
    
    public List<String[]> getRows(String table, int limit) {
        List<String[]> rows = new ArrayList<String[]>();
        // sqlite3 prints this marker for SQL NULL, so NULL can be told apart from an empty string;
        // each marker is later replaced by the text null.
        String nullvalue = "@@NULL@@";
        String commands = sqlite3 + " -nullvalue '" + nullvalue + "' " + shellQuote(mDatabase.getPath()) + " "
                + shellQuote("SELECT * FROM " + table + " LIMIT " + limit) + " 2>/dev/null";
        Shell shell = new Shell(mNeedRootShell ? "su" : "sh");
        Shell.CommandResult result = shell.run(commands);
        String out = result.stdout;
        // Output is parsed only when the command succeeded; a failure gives an empty list.
        if (result.success()) {
            if (out != null) {
                String[] split = out.split("[\r\n]+");
                for (String line : split) {
                    String[] values = line.split("\\|");
                    for (int i=0; i<values.length; i++) {
                        if (values[i].equals(nullvalue)) values[i] = "null";
                    }
                    rows.add(values);
                }
            }
        }
        return rows;
    }

    public List<String> getRow(String table, String column, String value) {
        String commands = sqlite3 + " " + shellQuote(mDatabase.getPath()) + " "
                + shellQuote("SELECT * FROM " + table + " WHERE " + column + "=" + sqlString(value))
                + " 2>/dev/null";
        Shell shell = new Shell(mNeedRootShell ? "su" : "sh");
        Shell.CommandResult result = shell.run(commands);
        String out = result.stdout;
        // Empty output means no matching row and yields null; otherwise the output is split on |
        // into field values.
        if (out == null || out.trim().equals("")) return null;
        return Arrays.asList(out.split("\\|"));
    }

    public List<String> getColumnValues(String table, String column) {
        return getColumnValues(table, column, -1);
    }

    /**
     * A negative limit reads every row.
     */
    public List<String> getColumnValues(String table, String column, int limit) {
        List<String> values = new ArrayList<String>();
        // -nullvalue ' ' prints NULL as a single space. The split lines are copied into a
        // LinkedList because Arrays.asList is fixed-size, so the returned list can be resized.
        String commands = sqlite3 + " -list -nullvalue ' ' " + shellQuote(mDatabase.getPath()) + " "
                + shellQuote("SELECT " + column + " FROM " + table + " LIMIT " + limit) + " 2>/dev/null";
        Shell shell = new Shell(mNeedRootShell ? "su" : "sh");
        Shell.CommandResult result = shell.run(commands);
        String out = result.stdout;
        if (out != null) {
            values = new LinkedList<String>(Arrays.asList(out.split("\n")));
        }
        return values;
    }

    /**
     * Builds a column-oriented view: one map per column with keys name and values, the latter an
     * array of up to limit values. It runs sqlite3 once for the column list and once more for each
     * column.
     */
    public List<HashMap<String, Object>> getTable(String tableName, int limit) {
        List<HashMap<String, Object>> table = new ArrayList<HashMap<String, Object>>();
        List<String> columns = getColumns(tableName);
        for (String column : columns) {
            Log.i(TAG, "column: " + column);
            HashMap<String, Object> columnInfo = new HashMap<String, Object>();
            columnInfo.put("name", column);
            columnInfo.put("values",
                    getColumnValues(tableName, column, limit)
                            .toArray(new String[0]));
            table.add(columnInfo);
        }
        return table;
    }

    /**
     * where is a column name compared for equality with whereValue, which is escaped as an SQL
     * string; the result shows only whether the command succeeded, not how many rows were deleted.
     */
    public boolean deleteRow(String table, String where, String whereValue) {
        String commands = sqlite3 + " " + shellQuote(mDatabase.getPath()) + " "
                + shellQuote("DELETE FROM " + table + " WHERE " + where + "=" + sqlString(whereValue))
                + " 2>/dev/null";
        Shell shell = new Shell(mNeedRootShell ? "su" : "sh");
        Shell.CommandResult result = shell.run(commands);
        return result.success();
    }

    /**
     * Values are given in table column order and each is written as a quoted string literal, e.g.
     * {"1","a'b"} gives VALUES('1','a''b'); INSERT OR REPLACE replaces a row whose unique key
     * already exists.
     */
    public boolean insertValues(String table, String[] values) {

        StringBuilder command = new StringBuilder();
        int numOfValues = values.length;
        int max = numOfValues - 1;
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT OR REPLACE INTO " + table + " ");
        sql.append("VALUES(");
        for (int i = 0; i < numOfValues; i++) {
            sql.append(sqlString(values[i]));
            // max is the last index, so commas go only between values.
            if (i < max) {
                sql.append(",");
            }
        }
        sql.append(")");
        command.append(sqlite3 + " " + shellQuote(mDatabase.getPath()) + " ");
        command.append(shellQuote(sql.toString()));
        command.append(" 2>/dev/null");
        
        Shell shell = new Shell(mNeedRootShell ? "su" : "sh");
        Shell.CommandResult result = shell.run(command.toString());
        return result.success();
    }
}
