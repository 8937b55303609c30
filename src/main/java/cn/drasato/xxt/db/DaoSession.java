/*
 * A greenDAO session holding the one OffLineFileEntity DAO. The constructor configures and
 * registers it, and clear empties its identity scope.
 */
package cn.drasato.xxt.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig offLineFileEntityDaoConfig;

    private final OffLineFileEntityDao offLineFileEntityDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so this session's identity scope is its own and not shared with the DaoMaster's
        // template config.
        offLineFileEntityDaoConfig = daoConfigMap.get(OffLineFileEntityDao.class).clone();
        offLineFileEntityDaoConfig.initIdentityScope(type);

        offLineFileEntityDao = new OffLineFileEntityDao(offLineFileEntityDaoConfig, this);

        // Registering by entity class lets the generic session methods route OffLineFileEntity
        // objects to this DAO.
        registerDao(OffLineFileEntity.class, offLineFileEntityDao);
    }
    
    public void clear() {
        offLineFileEntityDaoConfig.getIdentityScope().clear();
    }

    public OffLineFileEntityDao getOffLineFileEntityDao() {
        return offLineFileEntityDao;
    }

}
