package com.gallavio.storage;

import java.io.IOException;

/**
 * A table stored in an SQL database, which also takes SQL.
 */
public abstract class SQLTable extends Table {

    protected SQLTable(TableSchema schema) {
        super(schema);
    }

    /**
     * Runs a statement on the database of the table, as it is.
     */
    public abstract void execSQL(String sql) throws IOException;

    /**
     * Adds a column of the given SQL type ("integer", "text", ...) to the table.
     */
    public abstract void addColumn(String name, String sqlType) throws IOException;

    public abstract void addColumn(String name, String sqlType, String defaultValue) throws IOException;

    /**
     * The rows of filter that also match the SQL condition rawSelection.
     */
    public abstract QueryResult queryWithRawSelection(QueryFilter filter, String rawSelection) throws IOException;
}
