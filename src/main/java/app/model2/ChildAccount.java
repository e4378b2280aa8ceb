/*
 * Serializable, Gson-mapped record of a child account: ids, server, name parts, a reset flag,
 * feature permissions parsed from school settings, and a photo. The photo is stored as Base64 PNG
 * text. setImage produces that text, and getImageBitmap decodes it through
 * LoginResponse.decodePhoto.
 */
package app.model2;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import app.chat.WilmaJsonMapper;
import com.google.gson.annotations.SerializedName;
import org.json.JSONException;
import json.JsonObjectWrapper;

public class ChildAccount implements java.io.Serializable {
    @SerializedName("keyChainId")
    private String keyChainId;
    @SerializedName("image")
    private String image;
    @SerializedName("primusID")
    private String primusId;
    @SerializedName("wilmaServer")
    private String wilmaServer;
    @SerializedName("childSlugID")
    private int childSlugId;
    @SerializedName("childPermissions")
    private CacheSettings childPermissions;
    @SerializedName("childName")
    private String childName;
    @SerializedName("childSurname")
    private String childSurname;
    @SerializedName("childUsername")
    private String childUsername;
    @SerializedName("resetRequired")
    private boolean resetRequired;

    /**
     * The image is not set here. If WilmaJsonMapper.parseFeatures throws JSONException, the trace
     * is printed and permissions stay null, so getChildPermissions can return null.
     */
    public ChildAccount(String keyChainId, String primusId, String wilmaServer, int childSlugId,
                        JsonObjectWrapper schoolSettings, String childName, String childSurname, String childUsername, boolean resetRequired) {
        this.primusId = primusId;
        this.wilmaServer = wilmaServer;
        this.childSlugId = childSlugId;
        try {
            this.childPermissions = new WilmaJsonMapper().parseFeatures(schoolSettings);
        } catch (JSONException e) {
            e.printStackTrace();
            this.childPermissions = null;
        }
        this.childName = childName;
        this.childSurname = childSurname;
        this.childUsername = childUsername;
        this.resetRequired = resetRequired;
        this.keyChainId = keyChainId;
    }

    public String getFullName() {
        // Java string concatenation turns a null part into the text "null".
        return this.childName + " " + this.childSurname;
    }

    public String getChildName() {
        return childName;
    }

    public CacheSettings getChildPermissions() {
        return childPermissions;
    }

    public int getChildSlugId() {
        return childSlugId;
    }

    public String getChildSurname() {
        return childSurname;
    }

    public String getChildUsername() {
        return childUsername;
    }

    public Bitmap getImageBitmap() {
        return LoginResponse.decodePhoto(image);
    }

    public String getKeyChainId() {
        return keyChainId;
    }

    public void setChildPermissions(CacheSettings childPermissions) {
        this.childPermissions = childPermissions;
    }

    /**
     * PNG is lossless, so the quality argument has no effect; Base64.DEFAULT inserts line breaks
     * into the encoded text.
     */
    public void setImage(Bitmap photo) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageInByte = baos.toByteArray();
        String encode = Base64.encodeToString(imageInByte, Base64.DEFAULT);
        image = encode;
    }
}
