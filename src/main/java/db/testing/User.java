/*
 * Maps one row of the user table: a contact with a generated id, a name, a status flag, a message
 * and a defualtEnable flag. Only id, name, message and defualtEnable have getters.
 */
package db.testing;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user")
public class User {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private boolean status;
    @DatabaseField
    private String message;
    @DatabaseField
    private boolean defualtEnable;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public boolean isDefualtEnable() {
        return defualtEnable;
    }
}
