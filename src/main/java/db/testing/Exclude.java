/*
 * Maps one row of the exclude table: a generated id and a sender name, read through getName.
 */
package db.testing;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "exclude")
public class Exclude {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;

    public String getName() {
        return name;
    }
}
