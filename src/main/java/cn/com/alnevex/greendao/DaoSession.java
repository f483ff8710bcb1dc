/*
 * Holds one InfoDao for a single session. The session copies InfoDao's config from the master's
 * map, gives the copy its own identity cache, and registers the DAO against the Info entity class
 * so that session-level calls route to it.
 */
package cn.com.alnevex.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import cn.com.alnevex.kaicheng.entity.Info;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig infoDaoConfig;

    private final InfoDao infoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned, so each session gets its own identity scope and sessions do not
        // share cached entities.
        infoDaoConfig = daoConfigMap.get(InfoDao.class).clone();
        infoDaoConfig.initIdentityScope(type);

        infoDao = new InfoDao(infoDaoConfig, this);

        // Maps Info to its DAO, so generic session calls such as insert(entity) find the right DAO
        // by the entity's class.
        registerDao(Info.class, infoDao);
    }

    public void clear() {
        // Empties this session's entity cache, so later loads read from the database again; rows
        // in the table are not touched.
        infoDaoConfig.clearIdentityScope();
    }

    public InfoDao getInfoDao() {
        return infoDao;
    }

}
