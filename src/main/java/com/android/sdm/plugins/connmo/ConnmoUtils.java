/*
 * Applies APN setting changes from the ConnMO management tree to the telephony carriers provider,
 * and keeps a per-subscription SharedPreferences backup of each change so it can be replayed
 * later. updateValue first records the change through backupAPNChange. It then maps the path's
 * profile segment to a profile id and APN type, and queries the subscription's SIM APN rows. It
 * keeps the rows whose network-type bitmask passes bitmaskHasTech and updates them through the
 * carriers content URI, narrowed by a SIM operator filter. NodeInfo entries, rebuilt on every
 * call, map node names to database columns, and the carrier-enabled path helpers let Enable and
 * Disable share one backup key and be rebuilt from it.
 */
package com.android.sdm.plugins.connmo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.omadm.plugin.DmtData;
import com.android.omadm.plugin.DmtPathUtils;

import java.util.HashMap;

/*
 * This class offers utility methods to be used in ConnMO tree.
 */
public abstract class ConnmoUtils {

    private static final String TAG = "ConnmoUtils";
    private static final boolean DBG = ConnmoPlugin.DBG;

    private static final String PLUGIN_PATH = "./ManagedObjects/ConnMO";
    /**
     * Prefix of the backup SharedPreferences file name; the subscription id is appended, so each
     * subscription keeps its own file, and RestoreAPNService opens the same name.
     */
    static final String SP_NAME = "backup_apn_sp";

    /**
     * Result codes returned by updateValue: 0 when the update is applied or not needed, 1 when the
     * profile segment is unsupported or the query throws SQLiteException, 404 when no matching row
     * or node exists.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_ABORT = 1;
    private static final int CODE_NOT_FOUND = 404;

    /*
     * Update an APN Value.
     */
    public static int updateValue(Context context, String path, DmtData value, int subId) {
        // Delegates with save set to true, so rows are matched without the edited filter that
        // restores add.
        return updateValue(context, path, value, subId, true);
    }

    /**
     * Returns CODE_SUCCESS also when nothing is written: no old value, an unchanged value, or an
     * empty Name. After the plugin prefix is removed, index 2 of the path selects the profile,
     * index 4 a setting node and index 5 an operation node. A setting path therefore needs at
     * least five segments and an operation path six.
     */
    public static int updateValue(Context context, String path, DmtData value, int subId,
            boolean save) {

        if (DBG) logd("Entered updateValue function", subId);

        // The backup is written before any validation, so it is recorded even when this call later
        // returns abort or not found.
        backupAPNChange(context, path, value, subId);

        /*
         * Hide this apn unless it belongs to the default profile.
         */
        ContentValues values = new ContentValues();
        // Every row written through this call is marked hidden unless the profile segment is 3,
        // which sets user_visible back to true below.
        values.put("user_visible" , false);
        String relativePath = DmtPathUtils.toRelativePath(PLUGIN_PATH, path);
        if (DBG) logd("relativePath for the node is :" + relativePath, subId);

        HashMap<String, NodeInfo> apnNodesMap = new HashMap<>();
        HashMap<String, NodeInfo> apnOpNodesMap = new HashMap<>();
        // Both maps are rebuilt on each call because the setting entries carry this call's value;
        // the Enable and Disable entries carry fixed values instead.
        initApnNodesData(apnNodesMap, apnOpNodesMap, value);
        try {
            String[] splitPath = relativePath.split("/");
            for (String names : splitPath) {
                if (DBG) logd("names in splitPath is: " + names, subId);
            }
            if(splitPath.length > 0) {
                if (DBG) logd ("Inside splitPath.length > 0", subId);
                // Example: a relative path LTE/APN/3/Setting/Operations/Enable splits into LTE,
                // APN, 3, Setting, Operations, Enable. Index 4 (Operations) is not a setting node,
                // so index 5 (Enable) selects the carrier_enabled column with value 1, and profile
                // segment 3 selects profile id 0 with type default.
                NodeInfo nodeInfo = null;
                //Treating the node at index 4 as the APN setting node, else index 5 as operation.
                if (apnNodesMap.get(splitPath[4]) != null)
                    nodeInfo = apnNodesMap.get(splitPath[4]);
                else
                    nodeInfo = apnOpNodesMap.get(splitPath[5]);
                //The node at index 2 selects the apn profile.
                String where = null;
                String apnTypeLongForm = null;
                String apnProfileId;
                // Profile segments 1 to 5 each map to one provider profile_id and an APN type
                // substring matched with LIKE; any other segment aborts before the database is
                // queried.
                if("1".equals(splitPath[2])) {
                    apnTypeLongForm = "ims";
                    apnProfileId = "2";
                } else if("3".equals(splitPath[2])) {
                    apnTypeLongForm = "default";
                    values.put("user_visible" , true);
                    apnProfileId = "0";
                } else if("2".equals(splitPath[2])) {
                    apnTypeLongForm = "fota";
                    apnProfileId = "3";
                } else if("4".equals(splitPath[2])) {
                    apnTypeLongForm = "cbs";
                    apnProfileId = "4";
                } else if("5".equals(splitPath[2])) {
                    apnTypeLongForm = "dun";
                    apnProfileId = "1";
                } else {
                    logd("Not support updated for this node, path= " + path, subId);
                    return CODE_ABORT;
                }
                where = "profile_id = '" + apnProfileId + "'  AND " +
                        "type LIKE '%" + apnTypeLongForm + "%'";
                // Restores pass save false, so rows whose edited column is 1 are left out of both
                // the query and the update.
                if (save == false) {
                    where += " AND edited!=1";
                }
                if (DBG) logd("where=" + where, subId);

                // The query reads this subscription's APN rows, while the update below goes
                // through the general carriers URI and is narrowed by the operator clause instead.
                Uri uri = Uri.withAppendedPath(Telephony.Carriers.SIM_APN_URI,
                        String.valueOf(subId));
                Cursor cursor = context.getContentResolver().query(uri, null, where,
                        null, null);

                StringBuilder networkTypeBitMaskPreffered = new StringBuilder();

                boolean firstInListdefault = true;
                String oldValue = null;

                // Each row whose NETWORK_TYPE_BITMASK passes bitmaskHasTech for 13 or 14 adds its
                // bitmask to an OR list, and its current column value becomes oldValue, so the
                // last matching row supplies the value compared below.
                if (cursor != null && cursor.getCount() != 0){
                    cursor.moveToFirst();
                    do {
                        int bearerBitMask = cursor.getInt(cursor.getColumnIndex(
                                Telephony.Carriers.NETWORK_TYPE_BITMASK));
                        if (bitmaskHasTech(bearerBitMask, 13)
                                || bitmaskHasTech(bearerBitMask, 14)) {
                            if (nodeInfo != null) {
                                oldValue = cursor.getString(cursor.getColumnIndex(
                                        nodeInfo.getDbColumnName()));
                            }
                            // Example: matching rows with bitmasks 4096 and 0 produce
                            // NETWORK_TYPE_BITMASK = 4096 OR NETWORK_TYPE_BITMASK = 0.
                            networkTypeBitMaskPreffered.append(
                                    (firstInListdefault ? "" : " OR ") +
                                    "NETWORK_TYPE_BITMASK = " + bearerBitMask);
                            firstInListdefault = false;
                        }
                    } while (cursor.moveToNext());
                    /*
                     * If found, updating the APN node with the new value
                     */
                    cursor.close();
                    String networkTypeBitMask = networkTypeBitMaskPreffered.toString();
                    // An empty list means rows were found but none passed the bitmask check.
                    if (TextUtils.isEmpty(networkTypeBitMask)) {
                        logd("Not found in db. Returning 404", subId);
                        return CODE_NOT_FOUND;
                    }

                    if (nodeInfo != null) {
                        // Each of these early returns reports success without writing anything to
                        // the database.
                        if (oldValue == null) {
                            logd("APN not found." ,subId);
                            return CODE_SUCCESS;
                        } else if (oldValue.equals(nodeInfo.getNewValue())) {
                            logd("The value same as database.", subId);
                            return CODE_SUCCESS;
                        } else if (nodeInfo.getNewValue().isEmpty()) {
                            if (splitPath[4].equals("Name")) {
                                logd("APN name not accepted null value", subId);
                                return CODE_SUCCESS;
                            }
                        }
                        logd("Update " + nodeInfo.getDbColumnName()  + " to "
                                + nodeInfo.getNewValue(), subId);
                        values.put(nodeInfo.getDbColumnName(), nodeInfo.getNewValue());
                        // Written rows get edited 4, not 1, so a later restore with save false
                        // still matches them.
                        values.put("edited", 4);
                    } else {
                        logd("Node path format is invalid", subId);
                        return CODE_NOT_FOUND;
                    }
                    // concatenateWhere wraps each side in parentheses, so the final filter is
                    // (operator clause) AND (profile and type clause) AND (bitmask list), limiting
                    // the update to the bitmask values seen in the query.
                    String simOperatorWhere = getSimOperatorWhereClause(context, subId);
                    where = DatabaseUtils.concatenateWhere(simOperatorWhere, where);
                    where = DatabaseUtils.concatenateWhere(where, networkTypeBitMask);
                    int updated = context.getContentResolver().update(
                            Telephony.Carriers.CONTENT_URI, values, where, null);
                    // Zero updated rows maps to 404 even though matching rows were read above, for
                    // example when the operator clause excludes them.
                    if(updated > 0) {
                        return CODE_SUCCESS;
                    } else {
                        return CODE_NOT_FOUND;
                    }
                } else {
                    // A null cursor and a cursor with no rows both end here with 404.
                    if(null != cursor)
                        cursor.close();
                    logd("Not found in db. Returning 404", subId);
                    return CODE_NOT_FOUND;
                }
            } else {
                return CODE_ABORT;
            }
        } catch (SQLiteException e){
            loge("SQLiteException occurred", e, subId);
            return CODE_ABORT;
        }
    }

    /**
     * Stores the raw string under the full path, or, for an Enable or Disable operation, under its
     * parent path. The two operations therefore overwrite one shared entry and the last one
     * written wins. commit writes synchronously before the database update runs.
     */
    private static void backupAPNChange(Context context, String path, DmtData value, int subId) {
        String key = path;
        if (isCarrierEnabledApnNodes(path)) {
            key = formatCarrierEnabledApnNodePath(path);
        }

        SharedPreferences sharedPref = context.getSharedPreferences(
                SP_NAME + subId, Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = sharedPref.edit();
        sp.putString(key, value.getString());
        sp.commit();
    }

    /**
     * Matches only these six exact full paths; any other APN number or node name returns false.
     */
    public static boolean isCarrierEnabledApnNodes(String path) {
        return (PLUGIN_PATH + "/LTE/APN/3/Setting/Operations/Enable").equals(path)
                || (PLUGIN_PATH + "/LTE/APN/4/Setting/Operations/Enable").equals(path)
                || (PLUGIN_PATH + "/VZW800/APN/5/Setting/Operations/Enable").equals(path)
                || (PLUGIN_PATH + "/LTE/APN/3/Setting/Operations/Disable").equals(path)
                || (PLUGIN_PATH + "/LTE/APN/4/Setting/Operations/Disable").equals(path)
                || (PLUGIN_PATH + "/VZW800/APN/5/Setting/Operations/Disable").equals(path);
    }

    /**
     * Matches the parent path left by formatCarrierEnabledApnNodePath, with any single digit as
     * the APN number, so it recognizes stored backup keys rather than live operation paths.
     */
    public static boolean isFormattedCarrierEnabledPath(String path) {
        return path.matches(PLUGIN_PATH + "/LTE/APN/\\d/Setting/Operations")
                || path.matches(PLUGIN_PATH + "/VZW800/APN/\\d/Setting/Operations");
    }

    /**
     * Drops the last path segment, for example .../LTE/APN/3/Setting/Operations/Enable becomes
     * .../LTE/APN/3/Setting/Operations; a path with no slash makes substring throw.
     */
    public static String formatCarrierEnabledApnNodePath(String path) {
        return path.substring(0, path.lastIndexOf("/"));
    }

    /**
     * Inverse of formatCarrierEnabledApnNodePath: the stored value true, in any letter case,
     * rebuilds the Enable path, and any other value rebuilds the Disable path.
     */
    public static String restoreCarrierEnabledApnNodePath(String path, String value) {
        if (Boolean.parseBoolean(value)) {
            return path + "/Enable";
        }
        return path + "/Disable";
    }

    /**
     * Removes one key from this subscription's backup file, committing synchronously.
     */
    public static void cleanupBackupAPN(Context context, String key, int subId) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SP_NAME + subId, Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = sharedPref.edit();
        sp.remove(key).commit();
    }

    /**
     * Setting nodes take this call's string, with IP normalized through parseIP; Enable and
     * Disable write fixed 1 and 0 into carrier_enabled whatever the value is.
     */
    private static void initApnNodesData(HashMap<String, NodeInfo> apnNodesMap,
            HashMap<String, NodeInfo> apnOpNodesMap, DmtData value){
            apnNodesMap.put( "Name", new NodeInfo(value.getString(), Telephony.Carriers.APN));
            apnNodesMap.put("IP", new NodeInfo(parseIP(value.getString()), Telephony.Carriers.PROTOCOL));
            apnNodesMap.put("MAX_CONN_T", new NodeInfo(value.getString(), "max_conns_time"));
            apnNodesMap.put("MAX_CONN", new NodeInfo(value.getString(), "max_conns"));
            apnNodesMap.put("WAIT_TIME", new NodeInfo(value.getString(), "wait_time"));
            apnOpNodesMap.put("Enable",new NodeInfo("1", Telephony.Carriers.CARRIER_ENABLED));
            apnOpNodesMap.put("Disable",new NodeInfo("0", Telephony.Carriers.CARRIER_ENABLED));
    }

    /**
     * Picks a fixed filter over the numeric, mvno_type and mvno_match_data columns from this
     * subscription's SIM carrier id; any carrier id not listed, including an unknown one, gets the
     * default clause.
     */
    private static String getSimOperatorWhereClause(Context context, int subId) {
        int carrierId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .createForSubscriptionId(subId).getSimCarrierId();
        switch (carrierId) {
            case 1802:
                return "(numeric = '310600' OR numeric = '311850' OR "+
                        "(numeric = '311480' AND mvno_type = 'gid' AND mvno_match_data = 'BA00040000000000') OR "+
                        "(numeric = '310599' AND mvno_type = 'gid' AND mvno_match_data = 'BA00040000000000') OR "+
                        "(numeric = '310590' AND mvno_type = 'gid' AND mvno_match_data = 'BA00040000000000'))";
            case 2022:
                return "((numeric = '311480' AND mvno_type = 'gid' AND mvno_match_data = 'BA01270000000000') OR "+
                        "(numeric = '310599' AND mvno_type = 'gid' AND mvno_match_data = 'BA01270000000000') OR "+
                        "(numeric = '310590' AND mvno_type = 'gid' AND mvno_match_data = 'BA01270000000000'))";
            case 2032:
                return "((numeric = '311480' AND mvno_type = 'gid' AND mvno_match_data = 'BA01450000000000') OR "+
                        "(numeric = '310599' AND mvno_type = 'gid' AND mvno_match_data = 'BA01450000000000') OR "+
                        "(numeric = '310590' AND mvno_type = 'gid' AND mvno_match_data = 'BA01450000000000'))";
            case 2126:
                return "((numeric = '311480' AND mvno_type = 'gid' AND mvno_match_data = 'BA01490000000000') OR "+
                        "(numeric = '310599' AND mvno_type = 'gid' AND mvno_match_data = 'BA01490000000000') OR "+
                        "(numeric = '310590' AND mvno_type = 'gid' AND mvno_match_data = 'BA01490000000000'))";
            case 2146:
                return "((numeric = '311480' AND mvno_type = 'gid' AND mvno_match_data = 'BAE1000000000000') OR "+
                        "(numeric = '310599' AND mvno_type = 'gid' AND mvno_match_data = 'BAE1000000000000') OR "+
                        "(numeric = '310590' AND mvno_type = 'gid' AND mvno_match_data = 'BAE1000000000000'))";
            default:
                return "((numeric = '311480' AND mvno_type = '') OR (numeric = '310599' AND mvno_type = '')"
                        + " OR (numeric = '310590' AND mvno_type = '')"
                        + " OR (numeric = '310004' AND mvno_type = '')"
                        + " OR (numeric = '20404' AND mvno_type = 'gid' AND mvno_match_data = 'BAE0000000000000'))";
        }
    }

    /*
     * Parse IPV value and normalize it.
     */
    public static String parseIP(String value) {
        if(DBG) logd("Inside parseIP");
        // Example: " ipv4 v6 " loses its whitespace to ipv4v6 and matches IPV4V6 ignoring case;
        // null, empty or unrecognized input returns an empty string.
        if (!TextUtils.isEmpty(value)) {
            value = value.replaceAll("\\s", ""); //removing all the white spaces
            if (DBG) logd("Trimed ipvalue : " + value);
            if (value.equalsIgnoreCase("IPV4") || value.equalsIgnoreCase("IP")) {
                return "IP";
            } else if (value.equalsIgnoreCase("IPV6")) {
                return "IPV6";
            } else if (value.equalsIgnoreCase("IPV4V6") || value.equalsIgnoreCase("IPV6V4")
                    || value.equalsIgnoreCase("IPV4ANDIPV6")
                    || value.equalsIgnoreCase("IPV6ANDIPV4")) {
                return "IPV4V6";
            }
        }
        return "";
    }

    /**
     * Returns true when neither a SIM operator nor a subscriber id can be read; otherwise an entry
     * of supported_plmns must equal the SIM operator or be a prefix of the subscriber id.
     */
    static boolean isVerizon(Context context, int subId) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        String simOperator = telephonyManager.getSimOperator();
        String subscriberId = telephonyManager.getSubscriberId();

        logd("simOperator: " + simOperator, subId);

        // Without any SIM information, treat it as supported.
        if (TextUtils.isEmpty(simOperator) && TextUtils.isEmpty(subscriberId)) {
            return true;
        }

        String[] supportedPlmns = context.getResources().getStringArray(R.array.supported_plmns);
        for (String plmn : supportedPlmns) {
            if ((!TextUtils.isEmpty(simOperator) && simOperator.equals(plmn)) ||
                    (!TextUtils.isEmpty(subscriberId) && subscriberId.startsWith(plmn))) {
                logd("We have a Verizon UICC", subId);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches two SIM operators outright and three more only together with a fixed GID1 value; the
     * same combinations appear in the operator clause for carrier id 1802.
     */
    static boolean isCellcom(Context context, int subId) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        String simOperator = telephonyManager.getSimOperator();
        String gid1 = telephonyManager.getGroupIdLevel1();

        logd("simOperator: " + simOperator + ", gid1:" + gid1);

        return "310600".equals(simOperator) ||
               "311850".equals(simOperator) ||
               ("311480".equals(simOperator) &&
               "BA00040000000000".equals(gid1)) ||
               ("310599".equals(simOperator) &&
               "BA00040000000000".equals(gid1)) ||
               ("310590".equals(simOperator) &&
               "BA00040000000000".equals(gid1));
    }


    private static void logd(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Prefixes each message with the subscription id so that logs from several SIMs can be told
     * apart.
     */
    private static void logd(String msg, int subId) {
        Log.d(TAG, "[SUBID" + subId + "]" + msg);
    }

    private static void loge(String msg, Throwable e, int subId) {
        Log.e(TAG, "[SUBID" + subId + "]" + msg, e);
    }

    /**
     * A zero bitmask counts as supporting every technology; otherwise technology n is bit n-1, so
     * 13 tests 1 << 12 = 4096, and a technology below 1 returns false.
     */
    public static boolean bitmaskHasTech(int bearerBitmask, int radioTech) {
        if (bearerBitmask == 0) {
            return true;
        } else if (radioTech >= 1) {
            int bitmask = 1 << (radioTech - 1);
            return ((bearerBitmask & bitmask) != 0);
        }
        return false;
    }

    /**
     * Pairs the value to write with the carriers column it goes to; updateValue compares this
     * value with the column's current content before writing.
     */
    static class NodeInfo {
        String newValue;
        String dbColumnName;

        NodeInfo(String newValue, String dbColumnName){
            this.newValue = newValue;
            this.dbColumnName = dbColumnName;
        }
        String getNewValue(){
            return newValue;
        }
        String getDbColumnName(){
            return dbColumnName;
        }
    }

}
