/*
 * Immutable record of six amenity values fixed at construction, among them iname, description,
 * name, aOrder and a Bitmap. Only iname and bitmap can be read back; the other fields have no
 * getter.
 */
package com.bririnex.trucksmart.model;

import android.graphics.Bitmap;

public class AmenityEverything {
    private final String f_or_a;
    private final String iname;
    private final String description;
    private final String name;
    private final int aOrder;
    private final Bitmap bitmap;

    public AmenityEverything(String f_or_a, String iname, String description, String name, int aOrder, Bitmap bitmap) {
        this.f_or_a = f_or_a;
        this.iname = iname;
        this.description = description;
        this.name = name;
        this.aOrder = aOrder;
        this.bitmap = bitmap;
    }

    public String getIname() {
        return iname;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
