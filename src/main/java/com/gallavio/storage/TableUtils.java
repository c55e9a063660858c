package com.gallavio.storage;

/**
 * Helpers to build SQL for tables.
 */
public class TableUtils {

    /**
     * A column as reported by the database: name, declared type and whether it is the key.
     */
    public static class TableField {
        public final String name;
        public final String type;
        public final boolean primaryKey;

        public TableField(String name, String type, boolean primaryKey) {
            this.name = name;
            this.type = type;
            this.primaryKey = primaryKey;
        }
    }

    /**
     * "CREATE TABLE IF NOT EXISTS name (col type [PRIMARY KEY], ...);"
     */
    public static String generateCreateTableQuery(String tableName, TableField[] fields) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fields[i].name);
            if (fields[i].type != null && fields[i].type.length() > 0) {
                sb.append(" ").append(fields[i].type);
            }
            if (fields[i].primaryKey) {
                sb.append(" PRIMARY KEY");
            }
        }
        sb.append(");");
        return sb.toString();
    }
}
