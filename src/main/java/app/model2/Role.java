/*
 * A user role that travels both as JSON and through Android Parcels. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, and CREATOR links them so Android can
 * rebuild a Role. toUser turns a role into a FormRole.
 */
package app.model2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Role implements Parcelable {
    public static final Creator<Role> CREATOR = new Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel in) {
            return new Role(in);
        }

        @Override
        public Role[] newArray(int size) {
            return new Role[size];
        }
    };
    @SerializedName("Slug")
    private String slug;
    @SerializedName("Name")
    private String name;
    @SerializedName("Type")
    private int type;
    @SerializedName("PrimusId")
    private int primusId;
    @SerializedName("FormKey")
    private String formKey;
    @SerializedName("Photo")
    private Bitmap photo;
    @SerializedName("EarlyEduUser")
    private boolean earlyEduUser;
    @SerializedName("School")
    private String school;

    /**
     * Reads must mirror writeToParcel exactly; inserting or swapping a field on one side shifts
     * every later read.
     */
    protected Role(Parcel in) {
        slug = in.readString();
        name = in.readString();
        type = in.readInt();
        primusId = in.readInt();
        formKey = in.readString();
        // Uses Bitmap's class loader to rebuild the photo; a null photo written by writeParcelable
        // reads back as null.
        photo = in.readParcelable(Bitmap.class.getClassLoader());
        // The boolean is sent as a byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        earlyEduUser = in.readByte() != 0;
        school = in.readString();
    }

    public Role(String slug, String name, int type, int primusId, String formKey, Bitmap photo, boolean earlyEduUser, String school) {
        this.slug = slug;
        this.name = name;
        this.type = type;
        this.primusId = primusId;
        this.formKey = formKey;
        this.photo = photo;
        this.earlyEduUser = earlyEduUser;
        this.school = school;
    }

    public String getFormKey() {
        return formKey;
    }

    public String getName() {
        return name;
    }

    /**
     * A null slug gives "", otherwise the slug itself is returned.
     */
    public String getSlugOrEmpty() {
        return (slug == null) ? "" : slug;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPrimusId() {
        return primusId;
    }

    public String getSchool() {
        return school;
    }

    public String getSlug() {
        return slug;
    }

    public int getType() {
        return type;
    }

    public boolean isEarlyEduUser() {
        return earlyEduUser;
    }

    /**
     * Keeps only name, type, primusId and formKey; slug, photo, earlyEduUser and school are
     * dropped.
     */
    public FormRole toUser() {
        return new FormRole(name, type, primusId, formKey);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slug);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(primusId);
        dest.writeString(formKey);
        dest.writeParcelable(photo, flags);
        // Must stay in step with the readByte in the Parcel constructor.
        dest.writeByte((byte) (earlyEduUser ? 1 : 0));
        dest.writeString(school);
    }
}
