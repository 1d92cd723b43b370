/*
 * Gives each session its own copy of the Video and Image DAO configurations, with the identity
 * scope chosen in DaoMaster.newSession, and builds one DAO per entity on those copies.
 */
package com.screenshot.dao;

import android.database.sqlite.SQLiteDatabase;

import com.screenshot.entity.Image;
import com.screenshot.entity.Video;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Registers each entity's DAO, so that the session's generic insert, update, delete and loadAll
 * find it by the entity class.
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig videoDaoConfig;
    private final DaoConfig imageDaoConfig;

    private final VideoDao videoDao;
    private final ImageDao imageDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that the identity scope set next belongs to this session only; a config
        // missing from the map (its DAO not registered in DaoMaster) fails here with a
        // NullPointerException.
        videoDaoConfig = daoConfigMap.get(VideoDao.class).clone();
        videoDaoConfig.initIdentityScope(type);

        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);

        videoDao = new VideoDao(videoDaoConfig, this);
        imageDao = new ImageDao(imageDaoConfig, this);

        registerDao(Video.class, videoDao);
        registerDao(Image.class, imageDao);
    }

}
