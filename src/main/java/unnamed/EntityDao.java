/*
 * Adds two shorthand queries to RuntimeExceptionDao: every row of the table, and the rows where
 * one column equals a value. DatabaseHelper creates one of these for each entity class.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Collections;
import java.util.List;

/** The DAO of one entity table; SQL failures surface as RuntimeExceptions. */
public class EntityDao<T, ID> extends RuntimeExceptionDao<T, ID> {
    public EntityDao(Dao<T, ID> dao) {
        super(dao);
    }

    public List<T> queryAll() {
        return queryForAll();
    }

    /** Rows whose column {@code field} equals {@code value}, passed as a selection argument. */
    public List<T> queryByField(String field, Object value) {
        // The map holds a single entry, so exactly one column is compared.
        return queryForFieldValuesArgs(Collections.singletonMap(field, value));
    }
}
