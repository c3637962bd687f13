package app.plan;

import android.database.sqlite.SQLiteDatabase;

import app.config.PlanStatus;
import app.db.HealthDao;
import app.records.RecordDao;

/**
 * Base of PlanStats: the plan table (dao, repository and planTable are one HealthDao on "plan"),
 * the diary table whose entries go with a removed plan (planCallbacks), and the plan status.
 */
public class BaseDao {
    public HealthDao dao;
    public HealthDao repository;
    public HealthDao planTable;
    public RecordDao planCallbacks;
    public GlucoseTargetRepository targets;

    public BaseDao(SQLiteDatabase db) {
        dao = new HealthDao(db, 1);
        // repository and planTable are the same object as dao; reassigning one field leaves the
        // other two on the old one.
        repository = dao;
        planTable = dao;
        planCallbacks = new RecordDao(db, 0);
        targets = new GlucoseTargetRepository(db);
    }

    /** Current plan, historical plan or none, as GlucoseTargetRepository.getPlanType. */
    public PlanStatus getPlanStatus() {
        return targets.getPlanType();
    }
}
