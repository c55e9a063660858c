package com.gallavio.platform.storage;

import android.database.Cursor;

import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

public class CursorQueryResult implements QueryResult {
    
    private static final String TAG_LOG = "CursorQueryResult";
    
    /**
     * Represents the initial state of this QueryResult. It is used when
     * hasMoreElements is called to check if the inital state is before the
     * first or after the last element.
     * hasMoreElements checks the corrent state of this object and determines
     * if there is an element in the results set after the current one (true)
     * or not (false).
     * But in the initial state the object has just been instantiated (the iterator
     * does not point to the first element yet). To handle this case, the initial
     * state has been introduced. When hasMoreElements is called in this state, if
     * the cursor has not been moved to the first element yet, the first element is
     * the next element, otherwise (the cursor is pointing to the first element) the
     * second element is the next, if there is one.
     */ 
    private boolean initialState = true;
    
    private Cursor cursor;
    private TableSchema schema;
    
    public CursorQueryResult(Cursor cursor) {

        // Types are read from the values of the current row, so the cursor has to sit on a row
        // before the loop runs.
        int[] colsType = new int[cursor.getColumnCount()];
        int[] colsConstraint = new int[cursor.getColumnCount()];
        
        // Check if the cursor is before the first or after the last row. In
        // that case, move to the first position before getting the types.
        if (cursor.isAfterLast() || cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        // Populates the types array checking from the cursor the value.
        for(int i=0; i<colsType.length; i++) {
            colsType[i] = AndroidDataUtils.compatGetType(cursor, i);
            // no constraint on the column
            colsConstraint[i] = 0;
            
        }
        // Every column gets constraint 0, the key index is 0 and there is no autoincrement. The
        // schema name is derived from the cursor's string form.
        TableSchema schema = new TableSchema(
                "from_" + cursor.toString(), cursor.getColumnNames(), colsType, colsConstraint, 0, false);
        this.cursor = cursor;
        this.schema = schema;
        
    }
    
    public CursorQueryResult(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
    }
    
    public Cursor getCursor() {
        return cursor;
    }
    
    /**
     * Implementation of QueryResult interface.
     */
    @Override
    public boolean hasMoreElements() {
        
        int count = cursor.getCount();
        
        if (count > 0) {
            // In the initial state a non-empty result always has a next element, even though the
            // constructor may already have moved the cursor to the first row. After that, with
            // count 3, position 1 gives true and position 2 gives false.
            return initialState || cursor.getPosition() < (count - 1); 
        } else {
            return false;
        }
    }

    /**
     * Implementation of QueryResult interface.
     */
    @Override
    public Tuple nextElement() {
         return move(1);
    }
    
    /**
     * Implementation of QueryResult interface.
     */
    @Override
    public Tuple previousElement() {
         return move(-1);
    }
    
    private Tuple move(int offset) {
        
        boolean moveSucceded = false;
        
        // The first move always lands on the first row whatever the offset, so a first
        // previousElement() also returns row 0.
        if (initialState) {
            // Inital state is used to indicate that the iterator is before the
            // first position. Before setting the next element to be returned, reset
            // the initial value.
            moveSucceded = cursor.moveToFirst();
            
            // Reset the initial state as the iterator moved (to the first element)
            initialState = false;
            
        } else {
            moveSucceded = cursor.move(offset);
        }
        
        if (!moveSucceded) {
            // Moving past either end returns null instead of a tuple.
            return null;
        } else {
            return createTuple(cursor, schema);
        }
    }
    
    @Override
    public void close() {
        // Nulling the field makes a second close() do nothing.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public int getCount() {
       return cursor.getCount();
    }

    public void goTo(int position) {
        cursor.moveToPosition(position);
    }
    
    public static Tuple createTuple(Cursor cursor, TableSchema schema) {
        
        Tuple tuple = new Tuple(schema);
        int colCount = cursor.getColumnCount();
        int arity = schema.getArity();
        
        // Field index i is also used as the cursor column index, so the schema's column order must
        // match the cursor's columns.
        for(int i=0; i<schema.getArity(); i++) {
            
            int[] types = schema.getColsType();
            
            // Type codes are 0 and 2 for strings and 1 for integers. Any other code throws.
            switch(types[i]) {
                // integer column
                case Table.INT_TYPE:
                    if (cursor.isNull(i)) {
                        // Do nothing, leave a null field into the Tuple 
                    } else {
                        tuple.setField(i, cursor.getLong(i));
                    }
                    break;
                    
                // string columns (case sensitive or case insensitive)
                case Table.STRING_TYPE:
                case 2:
                    if (cursor.isNull(i)) {
                        // Do nothing, leave a null field into the Tuple 
                    } else {
                        tuple.setField(i, cursor.getString(i));
                    }
                    break;
                    
                default:
                    throw new IllegalStateException("Unknown field type " + types[i]);
            }
        }
        
        return tuple;
    }

    @Override
    public void rewind() {
        cursor.moveToFirst();
        // Setting the flag makes the next nextElement() return the first row again rather than the
        // second.
        initialState = true;
    }
    
    @Override
    public String toString() {
        // Get current position
        int pos = cursor.getPosition();
        boolean wasInitialState = initialState;
        // Restart the iteration from the first element
        rewind();
        StringBuilder sb = new StringBuilder();
        
        if (!hasMoreElements()) {
            // do nothing for empty query result
        } else {
            Tuple t = nextElement();
            TableSchema ts = t.getTableSchema();
            for (int i = 0; i < ts.getArity(); ++i) {
                sb.append(ts.getColName(i));
                if (i < ts.getArity() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(t.toString());
            
            while( hasMoreElements()) {
                sb.append(nextElement().toString());
            }
        }
        
        // Reset initial position
        cursor.moveToPosition(pos);
        initialState = wasInitialState;
        
        // The builder stays empty only when there are no rows.
        if (sb.toString().equals("")) {
            return "empty query result";
        } else {
            return sb.toString();
        }
    }
}
