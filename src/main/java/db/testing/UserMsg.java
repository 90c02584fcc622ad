/*
 * Maps one row of the user_msg table: a keyword and message pair tied to a userId, plus a
 * separated flag. Only keyword, message and separated can be read back.
 */
package db.testing;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user_msg")
public class UserMsg {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int userId;
    @DatabaseField
    private String keyword;
    @DatabaseField
    private String message;
    @DatabaseField
    private boolean separated;

    public String getKeyword() {
        return keyword;
    }

    public String getMessage() {
        return message;
    }

    public boolean getSeparated() {
        return separated;
    }
}
