/*
 * Describes one amenity with display strings and an aOrder rank. sortByaOrder orders amenities by
 * that rank.
 */
package com.bririnex.trucksmart.model;

public class AmenityFilter {
    private String f_or_a;
    private String iname;
    private String description;
    private String name;
    private int aOrder;


    public AmenityFilter(String f_or_a, String iname, String description, String name, int aOrder) {
        this.f_or_a = f_or_a;
        this.iname = iname;
        this.description = description;
        this.name = name;
        this.aOrder = aOrder;
    }


    public String getIname() {
        return iname;
    }

    public void setIname(String iname) {
        this.iname = iname;
    }

    public String getF_or_a() {
        return f_or_a;
    }

    public void setF_or_a(String f_or_a) {
        this.f_or_a = f_or_a;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getaOrder() {
        return aOrder;
    }

    public void setaOrder(int aOrder) {
        this.aOrder = aOrder;
    }

    /**
     * Fits the Comparator shape, so it can be passed as AmenityFilter::sortByaOrder. Ranks 3 and 5
     * give -2, putting the first ahead. Equal ranks give 0 and keep their relative order in a
     * stable sort such as List.sort.
     */
    public static int sortByaOrder(AmenityFilter t, AmenityFilter t1) {
        return t.aOrder - t1.aOrder;
    }
}
