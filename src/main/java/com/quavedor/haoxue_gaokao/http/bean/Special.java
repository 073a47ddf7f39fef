/*
 * Carries a special's server fields, including nested Course, Catalog and Teacher arrays, and
 * derives pricing and ownership from them. isFree, isDiscount and hadBeenPurchased each test one
 * field, and owned combines the first and last. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, and nested arrays go through each element type's CREATOR.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class Special implements Parcelable {

    public String id, slogan, title, poster, cover, name, course_num, group_id,
            description, description_h5;
    public int special_num, study_num;
    /**
     * is_paid counts as purchased only when it equals SPECIAL_IS_PURCHASED (1); any other value
     * reads as not purchased.
     */
    public int is_collect, is_paid;
    public double discounted_price, full_price;
    public Course[] courses;
    public Catalog[] catalogs;
    public Teacher[] teachers;
    private static final int SPECIAL_IS_PURCHASED = 1;
    private static final String TWO_DECIMAL_PLACES_WITH_COMMA = "###,##0.00";
    /**
     * Shared by every Special for getPriceString; the pattern groups thousands with commas and
     * always shows two decimals, so 1234.5 formats as 1,234.50.
     */
    private static DecimalFormat decimalFormat =
            new DecimalFormat(TWO_DECIMAL_PLACES_WITH_COMMA);


    /**
     * Named group of courses inside a special, parcelled as id, name, then its typed Course array;
     * the constructor must read in that same order.
     */
    public static class Catalog implements Parcelable {
        public String catalog_id, catalog_name;
        public Course[] courses;

        protected Catalog(Parcel in) {
            catalog_id = in.readString();
            catalog_name = in.readString();
            courses = in.createTypedArray(Course.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(catalog_id);
            dest.writeString(catalog_name);
            dest.writeTypedArray(courses, flags);
        }

        public static final Creator<Catalog> CREATOR = new Creator<Catalog>() {
            @Override
            public Catalog createFromParcel(Parcel in) {
                return new Catalog(in);
            }

            @Override
            public Catalog[] newArray(int size) {
                return new Catalog[size];
            }
        };
    }


    /**
     * A discounted price of zero or below, including the 0.0 a new instance starts with, makes the
     * special free whatever full_price holds.
     */
    public boolean isFree() {
        return discounted_price <= 0;
    }

    /**
     * Formats any given price, not only this special's, as the ¥ sign, a space and the shared
     * pattern, e.g. 99 gives "¥ 99.00".
     */
    public String getPriceString(double price) {
        return "\u00a5 " + decimalFormat.format(price);
    }

    /**
     * True only when full_price is strictly above discounted_price; equal prices such as 50 and 50
     * show no discount.
     */
    public boolean isDiscount() {
        return full_price > discounted_price;
    }

    public boolean hadBeenPurchased() {
        return SPECIAL_IS_PURCHASED == is_paid;
    }

    /**
     * Free specials count as owned even when is_paid is not 1.
     */
    public boolean owned() {
        return isFree() || hadBeenPurchased();
    }


    public Special() {

    }

    protected Special(Parcel in) {
        id = in.readString();
        slogan = in.readString();
        title = in.readString();
        poster = in.readString();
        cover = in.readString();
        name = in.readString();
        special_num = in.readInt();
        course_num = in.readString();
        discounted_price = in.readDouble();
        full_price = in.readDouble();
        courses = in.createTypedArray(Course.CREATOR);
        is_collect = in.readInt();
        is_paid = in.readInt();
        group_id = in.readString();
        description = in.readString();
        description_h5 = in.readString();
        teachers = in.createTypedArray(Teacher.CREATOR);
        study_num = in.readInt();
        catalogs = in.createTypedArray(Catalog.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor field for field; adding or reordering a write without the
     * same change there shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(slogan);
        dest.writeString(title);
        dest.writeString(poster);
        dest.writeString(cover);
        dest.writeString(name);
        dest.writeInt(special_num);
        dest.writeString(course_num);
        dest.writeDouble(discounted_price);
        dest.writeDouble(full_price);
        dest.writeTypedArray(courses, flags);
        dest.writeInt(is_collect);
        dest.writeInt(is_paid);
        dest.writeString(group_id);
        dest.writeString(description);
        dest.writeString(description_h5);
        dest.writeTypedArray(teachers, flags);
        dest.writeInt(study_num);
        dest.writeTypedArray(catalogs, flags);
    }

    public static final Creator<Special> CREATOR = new Creator<Special>() {
        @Override
        public Special createFromParcel(Parcel in) {
            return new Special(in);
        }

        @Override
        public Special[] newArray(int size) {
            return new Special[size];
        }
    };
}
