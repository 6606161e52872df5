/*
 * Stand-in for the OMA DM framework's DmtData, which no registry serves: the value of a DM tree
 * leaf and its format, with only what this plug-in calls.
 */
package com.android.omadm.plugin;

public class DmtData {
    /** Format codes, one digit each. */
    private static final int STRING = 1;
    private static final int BOOLEAN = 3;

    private final String mValue;
    private final int mFormat;

    public DmtData(String value) {
        this(value, STRING);
    }

    public DmtData(boolean value) {
        this(String.valueOf(value), BOOLEAN);
    }

    public DmtData(String value, int format) {
        mValue = value;
        mFormat = format;
    }

    /** The value as text: "true" or "false" for a boolean. */
    public String getString() {
        return mValue;
    }

    public int getFormat() {
        return mFormat;
    }
}
