/*
 * Opens the SQLite file autoreply.db at schema version 1 through ORMLite and creates the user,
 * user_msg and exclude tables the first time the database is made. It hands out every table's DAO
 * as an EntityDao, so callers query without checked exceptions.
 */
package db.testing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import unnamed.EntityDao;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "autoreply.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, UserMsg.class);
            TableUtils.createTable(connectionSource, Exclude.class);
        } catch (SQLException e) {
            // Rethrown unchecked because onCreate cannot declare SQLException, so database
            // creation fails outright.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /** Returns the entity's table as an {@link EntityDao}. */
    @Override
    @SuppressWarnings("unchecked")
    public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
        try {
            Dao<T, Object> dao = getDao(clazz);
            // The unchecked cast relies on the caller's D accepting EntityDao; a narrower D fails
            // with ClassCastException at the call site.
            return (D) new EntityDao<>(dao);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
