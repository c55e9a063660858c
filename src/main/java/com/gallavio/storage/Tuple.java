/*
 * Holds one row as two parallel arrays sized by the schema's arity: the values and a defined flag
 * per column. setField converts each value by column type, so integer columns hold Long and other
 * columns hold String, and then marks the field defined; setUndefined clears both arrays. A field
 * counts as undefined when it was never set or holds null, so a field set to null is both defined
 * and undefined. Typed getters throw IllegalArgumentException on an undefined field, while the
 * OrNull and OrDefault variants return a fallback instead.
 */
package com.gallavio.storage;

/**
 * A row of a table. Fields that were never set (or are NULL in the database) are undefined.
 */
public class Tuple {

    private final TableSchema schema;
    private final Object[] fields;
    private final boolean[] defined;

    public Tuple(TableSchema schema) {
        this.schema = schema;
        this.fields = new Object[schema.getArity()];
        this.defined = new boolean[schema.getArity()];
    }

    public TableSchema getTableSchema() {
        return schema;
    }

    public int getArity() {
        return fields.length;
    }

    public int getColIndexOrThrow(String colName) {
        return schema.getColIndexOrThrow(colName);
    }

    public boolean containsColumn(String colName) {
        return schema.getColIndex(colName) != -1;
    }

    /**
     * The value of the key column, as the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T> T getKey() {
        // The cast is unchecked, so a wrong expected type fails with ClassCastException where the
        // caller assigns the result, not here.
        return (T) fields[schema.getKeyIdx()];
    }

    public void setKey(Object key) {
        setField(schema.getKeyIdx(), key);
    }

    public void setField(int idx, long value) {
        setField(idx, Long.valueOf(value));
    }

    public void setField(int idx, String value) {
        setField(idx, (Object) value);
    }

    /**
     * Sets a field. Numbers and booleans given for an integer column are kept as Long; a null
     * value makes the field defined as NULL.
     */
    public void setField(int idx, Object value) {
        if (schema.getColType(idx) == Table.INT_TYPE) {
            // Integer 7 becomes Long 7; a Long is kept as it is, and a null value stays null.
            if (value instanceof Number && !(value instanceof Long)) {
                value = Long.valueOf(((Number) value).longValue());
            } else if (value instanceof Boolean) {
                // Boolean true is stored as 1L and false as 0L.
                value = Long.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
            } else if (value instanceof String) {
                // "42" becomes 42L; a non-numeric string throws NumberFormatException and leaves
                // the field unchanged.
                value = Long.valueOf(Long.parseLong((String) value));
            }
        } else if (value != null && !(value instanceof String)) {
            // Non-string values in other columns are kept as text, for example Long 5 becomes "5".
            value = value.toString();
        }
        fields[idx] = value;
        defined[idx] = true;
    }

    public void setUndefined(int idx) {
        fields[idx] = null;
        defined[idx] = false;
    }

    /**
     * True if the field was never set or holds NULL.
     */
    public boolean isUndefined(int idx) {
        // The null check also covers a field set through setField(idx, null).
        return !defined[idx] || fields[idx] == null;
    }

    /**
     * True if the field was set, even to NULL.
     */
    public boolean isDefined(int idx) {
        return defined[idx];
    }

    public Object getField(int idx) {
        return fields[idx];
    }

    public Object getFieldOrNullIfUndefined(int idx) {
        return isUndefined(idx) ? null : fields[idx];
    }

    public String getStringField(int idx) {
        if (isUndefined(idx)) {
            throw new IllegalArgumentException("Field " + schema.getColName(idx) + " is undefined");
        }
        return fields[idx].toString();
    }

    public String getStringFieldOrNullIfUndefined(int idx) {
        return isUndefined(idx) ? null : fields[idx].toString();
    }

    public Long getLongField(int idx) {
        if (isUndefined(idx)) {
            throw new IllegalArgumentException("Field " + schema.getColName(idx) + " is undefined");
        }
        Object v = fields[idx];
        if (v instanceof Long) {
            return (Long) v;
        }
        // Non-Long values are parsed from their text, so a string column holding "12" yields 12L
        // and non-numeric text throws NumberFormatException.
        return Long.valueOf(v.toString());
    }

    public Long getLongFieldOrNullIfUndefined(int idx) {
        return isUndefined(idx) ? null : getLongField(idx);
    }

    public Long getLongFieldOrDefault(int idx, Long defaultValue) {
        return isUndefined(idx) ? defaultValue : getLongField(idx);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Never-set and null fields both print as "undefined".
            sb.append(isUndefined(i) ? "undefined" : String.valueOf(fields[i]));
        }
        sb.append("]");
        return sb.toString();
    }
}
