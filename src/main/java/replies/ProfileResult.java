package replies;

import android.graphics.Bitmap;
import android.util.Base64;

import app.model2.ChildProfile;

import bridge.FoodcardData;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;

/**
 * The profile the phone app shows, for the watch: who it is (primus id and user type, -1 for
 * both when the phone has no account), the name and the photo as Base64 PNG (empty or left out
 * without one).
 */
public class ProfileResult extends FoodcardData {
    /**
     * The SerializedName keys fix the JSON names, so renaming the fields does not change what the
     * watch receives.
     */
    @SerializedName("primusId")
    private final int primusId;

    @SerializedName("userType")
    private final int userType;

    @SerializedName("name")
    private final String name;

    @SerializedName("photo")
    private final String photo;

    public ProfileResult(ChildProfile profile) {
        // encodePhoto runs before the delegating constructor, so a missing image becomes "" rather
        // than null; profile itself must not be null.
        this(profile.getPrimusId(), profile.getType(), profile.getName(), encodePhoto(profile.getImage()));
    }

    public ProfileResult(int primusId, int userType, String name, String photo) {
        super(TYPE_PROFILE);
        this.primusId = primusId;
        this.userType = userType;
        this.name = name;
        this.photo = photo;
    }

    /**
     * PNG in Base64 without line breaks; "" for no photo.
     */
    private static String encodePhoto(Bitmap photo) {
        if (photo == null) {
            return "";
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the output depends only on the
        // bitmap's pixels.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the whole picture on one line, so it fits into a single JSON string value.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
