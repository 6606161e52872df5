/*
 * Receives the DM service's ConnMO tree operations and turns each into a work intent queued on
 * ConnmoBackupService, so the binder call itself never touches the APN rows. Leaf writes are
 * queued for keeping, and the one supported exec is queued as its own action. Commit queues the
 * action that applies what was kept, so a session must write before it commits for its writes to
 * take effect.
 */
package com.android.sdm.plugins.connmo;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import com.android.omadm.plugin.DmtData;

/**
 * The binder that the OMA DM service gets from ConnmoService. Writes to the ConnMO tree are kept
 * by ConnmoBackupService and applied to the APN database when the DM session commits.
 */
public class ConnmoPlugin extends Binder {

    private static final String TAG = "DM_ConnmoPlugin";
    static final boolean DBG = false;

    /**
     * Result codes handed back to the DM service: 0 once work is queued, and 404 for an exec path
     * that has no handler.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_NOT_FOUND = 404;

    private final Context mContext;

    public ConnmoPlugin(Context context) {
        mContext = context;
    }

    /**
     * Keeps the write as "<format>:<value>" until commit.
     */
    public int updateLeafNode(String path, DmtData data) {
        if (DBG) Log.d(TAG, "updateLeafNode " + path);
        // The value's format and string are joined with a colon into one extra, so the later step
        // gets both from a single string.
        Intent intent = new Intent(ConnmoBackupService.ACTION_REMEMBER_DELAY_DATA);
        intent.putExtra(ConnmoBackupService.EXTRA_DATA_PATH, path);
        intent.putExtra(ConnmoBackupService.EXTRA_DATA_VALUE,
                data.getFormat() + ":" + data.getString());
        ConnmoBackupService.enqueueWork(mContext, intent);
        // Success here only means the write was queued; nothing reaches the APN rows until a later
        // commit is handled.
        return CODE_SUCCESS;
    }

    /**
     * Only the Disable operation of APN 2 can be executed.
     */
    public int exec(String path) {
        if (!ConnmoBackupService.APN2_DISABLE_NODE.equals(path)) {
            Log.d(TAG, "exec is not supported for " + path);
            return CODE_NOT_FOUND;
        }
        ConnmoBackupService.enqueueWork(mContext,
                new Intent(ConnmoBackupService.ACTION_DISABLE_APN2));
        return CODE_SUCCESS;
    }

    /**
     * The end of the DM session: applies the kept writes.
     */
    public void commit() {
        ConnmoBackupService.enqueueWork(mContext,
                new Intent(ConnmoBackupService.ACTION_HANDLE_DELAY_DATA));
    }
}
