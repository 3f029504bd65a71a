/*
 * Builds column-name maps, in the form SQLiteQueryBuilder projection maps take, from any enum
 * whose constants implement IColumns. Any other enum fails the cast with ClassCastException.
 */
package com.bririnex.trucksmart.model.enums;

import java.util.HashMap;
import java.util.Map;

public class BaseColumnHelper {
    public static <E extends Enum<E>> Map<String, String> makeProjectionMap( Class<E> enumeration ) {
        Map<String, String> result = new HashMap<>();
        for( E column : enumeration.getEnumConstants() ) {
            IColumns baseColumns = IColumns.class.cast( column );
            // With a db column the alias is renamed, e.g. Site._ID maps _id to locations.site_id
            // AS _id; without one the alias maps to itself.
            if( baseColumns.getDbColumn() != null )
                result.put( baseColumns.getColumn(), baseColumns.getDbColumn() + " AS " + baseColumns.getColumn() );
            else
                result.put( baseColumns.getColumn(), baseColumns.getColumn() );
        }
        return result;
    }
    public interface IColumns {
        String getColumn();
        String getDbColumn();
    }
}
