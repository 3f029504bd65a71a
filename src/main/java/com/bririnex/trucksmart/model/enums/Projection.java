/*
 * Holds an ordered list of columns from one IColumns enum and remembers each column's position, so
 * index(column) returns the position that column has in both arrays returned. forQuery gives the
 * alias names and forRawQuery gives the database expressions.
 */
package com.bririnex.trucksmart.model.enums;

import java.util.EnumMap;

public class Projection<T extends Enum<T>> {
    @SafeVarargs public Projection( Class<T> clazz, T... columns ) {
        myColumns = columns;
        map = new EnumMap<>( clazz );

        // If a column appears twice, the last position is kept. Calling index on a column not
        // passed here unboxes null and throws NullPointerException.
        for( int i = 0, j = 0, sz = columns.length; j < sz; ++j )
            map.put( columns[ j ], i++ );
    }

    public String[] forQuery() {
        String[] columns = new String[ myColumns.length ];
        int i = 0;
        for( T field : myColumns )
            columns[ i++ ] = BaseColumnHelper.IColumns.class.cast( field ).getColumn();
        return columns;
    }

    public String[] forRawQuery() {
        String[] columns = new String[ myColumns.length ];
        for( int i = 0, j = 0, sz = myColumns.length; i < sz; ++i ) {
            BaseColumnHelper.IColumns cols = BaseColumnHelper.IColumns.class.cast( myColumns[ i ] );
            String dbCol = cols.getDbColumn();
            if( dbCol == null ) dbCol = cols.getColumn();
            columns[ j++ ] = dbCol;
        }
        return columns;
    }

    public int index( T column ) {
        return map.get( column );
    }

    private T[] myColumns;
    private EnumMap<T, Integer> map;
}
