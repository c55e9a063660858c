package com.gallavio.storage;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * What a query selects: the rows (by key and by column values), the columns, grouping and order.
 */
public class QueryFilter {

    /** column = value */
    public static final int EQUAL = 0;
    /** column <> value */
    public static final int NOT_EQUAL = 1;
    /** column LIKE value */
    public static final int LIKE = 6;
    /** column NOT LIKE value */
    public static final int NOT_LIKE = 7;
    /** column IS value, where value is the SQL text "NULL" or "NOT NULL" */
    public static final int IS = 8;

    private static class ValueFilter {
        final int colIdx;
        final boolean and;
        final int operator;
        final Object value;

        ValueFilter(int colIdx, boolean and, int operator, Object value) {
            this.colIdx = colIdx;
            this.and = and;
            this.operator = operator;
            this.value = value;
        }
    }

    private Object key = null;
    private Vector keys = null;
    private final Vector<ValueFilter> valueFilters = new Vector<ValueFilter>();
    private String[] projection = null;
    private Map<String, String> projectionMap = null;
    private String orderBy = null;
    private String groupByColumn = null;
    private String countColumnName = null;
    private String countColumnExpression = null;
    private String having = null;

    public QueryFilter() {
    }

    /**
     * Selects the row with this key.
     */
    public QueryFilter(Object key) {
        this.key = key;
    }

    /**
     * Selects the rows with any of these keys.
     */
    public QueryFilter(Vector keys) {
        this.keys = keys;
    }

    /**
     * Adds a condition on a column, joined to the previous ones with AND (and = true) or OR
     * (and = false); for the first condition the joiner is not used.
     */
    public void addValueFilter(int colIdx, boolean and, int operator, Object value) {
        valueFilters.addElement(new ValueFilter(colIdx, and, operator, value));
    }

    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    public String[] getProjection() {
        return projection;
    }

    /**
     * Maps the names of the projection to the SQL expressions that give them ("_id" to
     * "id AS _id").
     */
    public void setProjectionMap(Map<String, String> projectionMap) {
        this.projectionMap = projectionMap;
    }

    public Map<String, String> getProjectionMap() {
        return projectionMap;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setGroupByColumn(String groupByColumn) {
        this.groupByColumn = groupByColumn;
    }

    public String getGroupByColumn() {
        return groupByColumn;
    }

    /**
     * Adds to the selected columns a count, under name, computed by the SQL expression.
     */
    public void setCountColumn(String name, String expression) {
        this.countColumnName = name;
        this.countColumnExpression = expression;
    }

    public String getCountColumnName() {
        return countColumnName;
    }

    public String getCountColumnExpression() {
        return countColumnExpression;
    }

    public void setHaving(String having) {
        this.having = having;
    }

    public String getHaving() {
        return having;
    }

    /**
     * The SQL columns to select: the projection mapped through the projection map, plus the
     * count column. Null selects all the columns.
     */
    public String[] getSqlColumns() {
        if (projection == null) {
            return null;
        }
        int n = projection.length + (countColumnExpression != null ? 1 : 0);
        String[] cols = new String[n];
        for (int i = 0; i < projection.length; i++) {
            String mapped = projectionMap != null ? projectionMap.get(projection[i]) : null;
            cols[i] = mapped != null ? mapped : projection[i];
        }
        if (countColumnExpression != null) {
            cols[n - 1] = countColumnExpression;
        }
        return cols;
    }

    /**
     * The WHERE clause of this filter for a table with the given schema, or null if it selects
     * every row. The values go to args, one for each '?'.
     */
    public String buildSelection(TableSchema schema, List<String> args) {
        StringBuilder sb = new StringBuilder();
        String keyName = schema.getColName(schema.getKeyIdx());
        if (key != null) {
            sb.append(keyName).append(" = ?");
            args.add(key.toString());
        } else if (keys != null) {
            sb.append(keyName).append(" IN (");
            for (int i = 0; i < keys.size(); i++) {
                sb.append(i > 0 ? ", ?" : "?");
                args.add(keys.elementAt(i).toString());
            }
            sb.append(")");
        }
        if (!valueFilters.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" AND (");
            } else {
                sb.append("(");
            }
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilter vf = valueFilters.elementAt(i);
                if (i > 0) {
                    sb.append(vf.and ? " AND " : " OR ");
                }
                sb.append(schema.getColName(vf.colIdx));
                switch (vf.operator) {
                    case EQUAL:
                        sb.append(" = ?");
                        break;
                    case NOT_EQUAL:
                        sb.append(" <> ?");
                        break;
                    case LIKE:
                        sb.append(" LIKE ?");
                        break;
                    case NOT_LIKE:
                        sb.append(" NOT LIKE ?");
                        break;
                    case IS:
                        // The value is SQL text: NULL or NOT NULL
                        sb.append(" IS ").append(vf.value);
                        continue;
                    default:
                        throw new IllegalArgumentException("Unknown operator " + vf.operator);
                }
                args.add(toSqlArg(vf.value));
            }
            sb.append(")");
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String toSqlArg(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? "1" : "0";
        }
        return String.valueOf(value);
    }
}
