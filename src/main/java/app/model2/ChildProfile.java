/*
 * Parcelable, Gson-annotated profile of a child session: cookies, current and original server
 * URLs, a form key, name, photo bitmap, role type and primus id. The Parcel constructor reads the
 * fields in the same order that writeToParcel writes them, and CREATOR rebuilds instances from
 * that layout. toFormRole turns the profile into a FormRole.
 */
package app.model2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChildProfile implements Parcelable {

    @SerializedName("cookies")
    private String cookies;
    @SerializedName("wilmaServerUrl")
    private String wilmaServerUrl;
    @SerializedName("origServerUrl")
    private String origServerUrl;
    @SerializedName("FormKey")
    private String formKey;
    @SerializedName("name")
    private String name;
    @SerializedName("image")
    private Bitmap image;
    @SerializedName("type")
    private int type;
    @SerializedName("primusID")
    private int primusId;

    /**
     * The read order must match writeToParcel field for field; a new field has to be added to both
     * at the same position, or every later value is read into the wrong field.
     */
    public ChildProfile(Parcel in) {
        this.cookies = in.readString();
        this.wilmaServerUrl = in.readString();
        this.origServerUrl = in.readString();
        this.formKey = in.readString();
        this.name = in.readString();
        this.image = in.readParcelable(Bitmap.class.getClassLoader());
        this.type = in.readInt();
        this.primusId = in.readInt();
    }

    public ChildProfile(String cookies, String wilmaServerUrl, String origServerUrl, String formKey, String name,
                        Bitmap image, int type, int primusId) {
        this.cookies = cookies;
        this.wilmaServerUrl = wilmaServerUrl;
        this.origServerUrl = origServerUrl;
        this.formKey = formKey;
        this.name = name;
        this.image = image;
        this.type = type;
        this.primusId = primusId;
    }

    public String getCookies() {
        // A missing cookie string is returned as an empty string rather than null.
        return cookies == null ? "" : cookies;
    }

    public String getFormKey() {
        return formKey;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cookies);
        dest.writeString(wilmaServerUrl);
        dest.writeString(origServerUrl);
        dest.writeString(formKey);
        dest.writeString(name);
        dest.writeParcelable(image, flags);
        dest.writeInt(type);
        dest.writeInt(primusId);
    }

    /**
     * Uses the raw Creator type; each element is rebuilt through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public ChildProfile createFromParcel(Parcel in) {
            return new ChildProfile(in);
        }

        public ChildProfile[] newArray(int size) {
            return new ChildProfile[size];
        }
    };

    public String getOrigServerUrl() {
        return origServerUrl;
    }

    public int getPrimusId() {
        return primusId;
    }

    public int getType() {
        return type;
    }

    public String getWilmaServerUrl() {
        return wilmaServerUrl;
    }

    public FormRole toFormRole() {
        // FormRole's constructor takes name, type, primus id and form key in that order, which
        // differs from the field order here.
        return new FormRole(name, type, primusId, formKey);
    }
}
