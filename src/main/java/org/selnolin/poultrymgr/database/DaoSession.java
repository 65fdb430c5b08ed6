/*
 * Builds one set of thirteen DAOs that share a database and, per entity type, an identity scope
 * for the life of the session. The constructor copies each DaoConfig from the master's map, gives
 * the copy a scope of the requested type, creates the DAO from that copy and registers it under
 * its entity class, so generic session calls can find the DAO for an entity. clear empties those
 * scopes without touching stored rows, and the getters return the same DAO instances built at
 * construction.
 */
package org.selnolin.poultrymgr.database;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each holds this session's identity scope, which
     * clear() empties.
     */
    private final DaoConfig appUserDaoConfig;
    private final DaoConfig eggCollectionDaoConfig;
    private final DaoConfig expenseDaoConfig;
    private final DaoConfig feedTransDaoConfig;
    private final DaoConfig flockDetailDaoConfig;
    private final DaoConfig flockHeaderDaoConfig;
    private final DaoConfig itemDaoConfig;
    private final DaoConfig itemCategoryDaoConfig;
    private final DaoConfig medicationDaoConfig;
    private final DaoConfig partyDaoConfig;
    private final DaoConfig saleDaoConfig;
    private final DaoConfig transOblDaoConfig;
    private final DaoConfig vaccinationDaoConfig;

    /**
     * Created once in the constructor and returned by the getters, so every caller on this session
     * uses the same DAO and cache.
     */
    private final AppUserDao appUserDao;
    private final EggCollectionDao eggCollectionDao;
    private final ExpenseDao expenseDao;
    private final FeedTransDao feedTransDao;
    private final FlockDetailDao flockDetailDao;
    private final FlockHeaderDao flockHeaderDao;
    private final ItemDao itemDao;
    private final ItemCategoryDao itemCategoryDao;
    private final MedicationDao medicationDao;
    private final PartyDao partyDao;
    private final SaleDao saleDao;
    private final TransOblDao transOblDao;
    private final VaccinationDao vaccinationDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // clone() gives this session its own config, so initIdentityScope does not share a cache
        // with other sessions made from the same DaoMaster. If the master did not register this
        // DAO class, get returns null and clone throws NullPointerException.
        appUserDaoConfig = daoConfigMap.get(AppUserDao.class).clone();
        // Runs before the DAO is constructed from this config, so the DAO starts with its scope in
        // place. With type Session, loading the same id twice returns the same instance.
        appUserDaoConfig.initIdentityScope(type);

        eggCollectionDaoConfig = daoConfigMap.get(EggCollectionDao.class).clone();
        eggCollectionDaoConfig.initIdentityScope(type);

        expenseDaoConfig = daoConfigMap.get(ExpenseDao.class).clone();
        expenseDaoConfig.initIdentityScope(type);

        feedTransDaoConfig = daoConfigMap.get(FeedTransDao.class).clone();
        feedTransDaoConfig.initIdentityScope(type);

        flockDetailDaoConfig = daoConfigMap.get(FlockDetailDao.class).clone();
        flockDetailDaoConfig.initIdentityScope(type);

        flockHeaderDaoConfig = daoConfigMap.get(FlockHeaderDao.class).clone();
        flockHeaderDaoConfig.initIdentityScope(type);

        itemDaoConfig = daoConfigMap.get(ItemDao.class).clone();
        itemDaoConfig.initIdentityScope(type);

        itemCategoryDaoConfig = daoConfigMap.get(ItemCategoryDao.class).clone();
        itemCategoryDaoConfig.initIdentityScope(type);

        medicationDaoConfig = daoConfigMap.get(MedicationDao.class).clone();
        medicationDaoConfig.initIdentityScope(type);

        partyDaoConfig = daoConfigMap.get(PartyDao.class).clone();
        partyDaoConfig.initIdentityScope(type);

        saleDaoConfig = daoConfigMap.get(SaleDao.class).clone();
        saleDaoConfig.initIdentityScope(type);

        transOblDaoConfig = daoConfigMap.get(TransOblDao.class).clone();
        transOblDaoConfig.initIdentityScope(type);

        vaccinationDaoConfig = daoConfigMap.get(VaccinationDao.class).clone();
        vaccinationDaoConfig.initIdentityScope(type);

        // Built only after all configs exist; each DAO keeps its scoped copy, so its reads and
        // inserts go through this session's identity scope.
        appUserDao = new AppUserDao(appUserDaoConfig, this);
        eggCollectionDao = new EggCollectionDao(eggCollectionDaoConfig, this);
        expenseDao = new ExpenseDao(expenseDaoConfig, this);
        feedTransDao = new FeedTransDao(feedTransDaoConfig, this);
        flockDetailDao = new FlockDetailDao(flockDetailDaoConfig, this);
        flockHeaderDao = new FlockHeaderDao(flockHeaderDaoConfig, this);
        itemDao = new ItemDao(itemDaoConfig, this);
        itemCategoryDao = new ItemCategoryDao(itemCategoryDaoConfig, this);
        medicationDao = new MedicationDao(medicationDaoConfig, this);
        partyDao = new PartyDao(partyDaoConfig, this);
        saleDao = new SaleDao(saleDaoConfig, this);
        transOblDao = new TransOblDao(transOblDaoConfig, this);
        vaccinationDao = new VaccinationDao(vaccinationDaoConfig, this);

        // Maps entity classes to DAOs for AbstractDaoSession's generic methods, e.g.
        // insert(eggCollection) is routed to eggCollectionDao; an entity class not registered here
        // cannot be used through those methods.
        registerDao(AppUser.class, appUserDao);
        registerDao(EggCollection.class, eggCollectionDao);
        registerDao(Expense.class, expenseDao);
        registerDao(FeedTrans.class, feedTransDao);
        registerDao(FlockDetail.class, flockDetailDao);
        registerDao(FlockHeader.class, flockHeaderDao);
        registerDao(Item.class, itemDao);
        registerDao(ItemCategory.class, itemCategoryDao);
        registerDao(Medication.class, medicationDao);
        registerDao(Party.class, partyDao);
        registerDao(Sale.class, saleDao);
        registerDao(TransObl.class, transOblDao);
        registerDao(Vaccination.class, vaccinationDao);
    }
    
    /**
     * Discards cached entities in every scope so later loads read fresh rows. Objects already
     * handed out stay as they are, and database rows are not changed.
     */
    public void clear() {
        appUserDaoConfig.clearIdentityScope();
        eggCollectionDaoConfig.clearIdentityScope();
        expenseDaoConfig.clearIdentityScope();
        feedTransDaoConfig.clearIdentityScope();
        flockDetailDaoConfig.clearIdentityScope();
        flockHeaderDaoConfig.clearIdentityScope();
        itemDaoConfig.clearIdentityScope();
        itemCategoryDaoConfig.clearIdentityScope();
        medicationDaoConfig.clearIdentityScope();
        partyDaoConfig.clearIdentityScope();
        saleDaoConfig.clearIdentityScope();
        transOblDaoConfig.clearIdentityScope();
        vaccinationDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the instance built in the constructor; no new DAO or scope is created per call.
     */
    public AppUserDao getAppUserDao() {
        return appUserDao;
    }

    public EggCollectionDao getEggCollectionDao() {
        return eggCollectionDao;
    }

    public ExpenseDao getExpenseDao() {
        return expenseDao;
    }

    public FeedTransDao getFeedTransDao() {
        return feedTransDao;
    }

    public FlockDetailDao getFlockDetailDao() {
        return flockDetailDao;
    }

    public FlockHeaderDao getFlockHeaderDao() {
        return flockHeaderDao;
    }

    public ItemDao getItemDao() {
        return itemDao;
    }

    public ItemCategoryDao getItemCategoryDao() {
        return itemCategoryDao;
    }

    public MedicationDao getMedicationDao() {
        return medicationDao;
    }

    public PartyDao getPartyDao() {
        return partyDao;
    }

    public SaleDao getSaleDao() {
        return saleDao;
    }

    public TransOblDao getTransOblDao() {
        return transOblDao;
    }

    public VaccinationDao getVaccinationDao() {
        return vaccinationDao;
    }

}
