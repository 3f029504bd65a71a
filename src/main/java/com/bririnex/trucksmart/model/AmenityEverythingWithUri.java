/*
 * Holds one amenity entry with the same fields as AmenityFilter, plus a Bitmap and a Uri, and
 * implements Parcelable so an instance can be carried in a Parcel. The Parcel constructor and
 * writeToParcel must handle the fields in the same order. CREATOR ties them together for the
 * platform.
 */
package com.bririnex.trucksmart.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AmenityEverythingWithUri implements Parcelable, Comparable<MapFilter> {
    private String f_or_a;
    private String iname;
    private String description;
    private String name;
    private int aOrder;
    private Bitmap bitmap;
    private Uri uri;


    public AmenityEverythingWithUri(String f_or_a, String iname, String description, String name, int aOrder, Bitmap bitmap, Uri uri) {
        this.f_or_a = f_or_a;
        this.iname = iname;
        this.description = description;
        this.name = name;
        this.aOrder = aOrder;
        this.bitmap = bitmap;
        this.uri = uri;
    }

    /**
     * Reads in the order writeToParcel writes: four strings, the int, then bitmap and uri, each
     * with its own class loader. Adding a field means changing both methods at the same position.
     */
    protected AmenityEverythingWithUri(Parcel in) {
        this.f_or_a = in.readString();
        this.iname = in.readString();
        this.description = in.readString();
        this.name = in.readString();
        this.aOrder = in.readInt();
        this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        this.uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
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


    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(f_or_a);
        dest.writeString(iname);
        dest.writeString(description);
        dest.writeString(name);
        dest.writeInt(aOrder);
        // writeParcelable records the concrete class along with the data, which is what lets
        // readParcelable rebuild it. A null bitmap or uri is written as null and read back as
        // null.
        dest.writeParcelable(bitmap, flags);
        dest.writeParcelable(uri, flags);
    }

    /**
     * The platform looks up this static field by name to rebuild instances. newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<AmenityEverythingWithUri> CREATOR = new Creator<AmenityEverythingWithUri>() {
        @Override
        public AmenityEverythingWithUri createFromParcel(Parcel in) {
            return new AmenityEverythingWithUri(in);
        }

        @Override
        public AmenityEverythingWithUri[] newArray(int size) {
            return new AmenityEverythingWithUri[size];
        }
    };

    @Override
    public int compareTo(MapFilter mapFilter) {
        return 0;
    }

}
