/*
 * Generic wrapper that inserts, loads, updates and deletes entities of type T through the
 * DaoManager singleton's session. The constructor passes its context to that shared manager, so
 * each new repository sets the context on the same singleton. Update and delete print the stack
 * trace and return false when they fail. Insert and loadAll let exceptions propagate.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.Context;

import java.util.List;

public class EntityRepository<T> {

    private DaoManager manager;

    public EntityRepository(Context context) {
        manager = DaoManager.getInstance();
        manager.setContext(context);
    }

    public long insertEntity(T entity) {
        return manager.getDaoSession().insert(entity);
    }

    public boolean deleteAllEntities(Class<T> classT) {
        try {
            manager.getDaoSession().deleteAll(classT);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<T> loadAllEntities(Class<T> classT) {
        return manager.getDaoSession().loadAll(classT);
    }

    public boolean updateEntity(T entity) {
        try {
            manager.getDaoSession().update(entity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean deleteEntity(T entity) {
        try {
            manager.getDaoSession().delete(entity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
