/*
 * Lazily opens a greenDAO database file named greendao.db through a DevOpenHelper and hands out
 * one DaoMaster and one DaoSession built on it. setContext must run before the first getDaoMaster
 * or getDaoSession, because the helper is created from that context.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.Context;

import com.screenshot.dao.DaoMaster;
import com.screenshot.dao.DaoSession;

public class DaoManager {
    public static final String TAG = "b";
    /**
     * Static, so every DaoManager shares this master and its open database, while the session
     * belongs to the single instance.
     */
    private static DaoMaster daoMaster;
    private static DaoMaster.DevOpenHelper openHelper;
    private static volatile DaoManager instance;
    private DaoSession daoSession;
    private Context context;

    public static DaoManager getInstance() {
        if (instance == null) {
            synchronized (DaoManager.class) {
                if (instance == null) {
                    instance = new DaoManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public DaoMaster getDaoMaster() {
        if (daoMaster == null) {
            openHelper = new DaoMaster.DevOpenHelper(context, "greendao.db", null);
            daoMaster = new DaoMaster(openHelper.getWritableDatabase());
        }
        return daoMaster;
    }

    /**
     * Builds the master first when needed, so a single call opens the database and creates the
     * session.
     */
    public DaoSession getDaoSession() {
        if (daoSession == null) {
            if (daoMaster == null) {
                daoMaster = getDaoMaster();
            }
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }
}
