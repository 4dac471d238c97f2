/*
 * Gives the one xUtils database of the games downloads. xUtils must have been initialised
 * (x.Ext.init, done by the Application in the main process), so this is for the main process only.
 */
package com.ralnoro.iwawa.util;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DbProvider {

    private static final String DB_NAME = "iwawagames.db";
    private static final int DB_VERSION = 1;

    private static DbManager dbManager;

    /**
     * Returns null when the database cannot be opened.
     */
    public static synchronized DbManager getDbManager() {
        if (dbManager == null) {
            DbManager.DaoConfig config = new DbManager.DaoConfig()
                    .setDbName(DB_NAME)
                    .setDbVersion(DB_VERSION);
            try {
                dbManager = x.getDb(config);
            } catch (DbException e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
        return dbManager;
    }
}
