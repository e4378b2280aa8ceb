/*
 * The result of a login, holding the login result, user, school, API version, roles and lists of
 * exams, observations, messages, news and groups. The photo is kept as a Base64 PNG string:
 * serializePhoto encodes a Bitmap when the object is built, and getPhotoBitmap decodes it on each
 * call. Because Bitmap isn't Serializable, this keeps the field writable by Java serialization.
 */
package app.model2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class LoginResponse implements Serializable {
    @SerializedName("WilmaId")
    private String wilmaId;
    @SerializedName("user")
    private FormRole user;
    @SerializedName("LoginResult")
    private String loginResult;
    @SerializedName("ApiVersion")
    private int apiVersion;
    @SerializedName("School")
    private String school;

    @SerializedName("Exams")
    private List<Exam> exams;
    @SerializedName("Observations")
    private List<LessonEvent> observations;
    @SerializedName("Messages")
    private List<Message3> messages;
    @SerializedName("news")
    private List<Post> news;
    @SerializedName("Groups")
    private List<Course> groups;

    @SerializedName("Photo")
    private String photo;

    @SerializedName("EarlyEduUser")
    private boolean earlyEduUser;

    @SerializedName("Roles")
    private List<Role> roles;

    /**
     * Returns "" for a null bitmap. Otherwise it compresses to PNG, where the quality value 100 is
     * ignored because PNG is lossless, and Base64-encodes with DEFAULT flags, which insert line
     * breaks.
     */
    public static String serializePhoto(Bitmap bitmap) {
        if (bitmap == null) return "";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        return imageString;
    }

    public LoginResponse(String loginResult, String wilmaId, FormRole user, int apiVersion, String school, List<Exam> exams, List<LessonEvent> observations, List<Post> news, List<Course> groups, Bitmap photo, boolean earlyEduUser, List<Role> roles, List<Message3> messages) {
        this.loginResult = loginResult;
        this.wilmaId = wilmaId;
        this.user = user;
        this.apiVersion = apiVersion;
        this.school = school;
        this.exams = exams;
        this.observations = observations;
        this.news = news;
        this.groups = groups;
        // A null photo becomes "" here, so getPhotoBitmap returns null without trying to decode.
        this.photo = serializePhoto(photo);
        this.earlyEduUser = earlyEduUser;
        this.roles = roles;
        this.messages = messages;
    }

    /**
     * Sets only user; every other field stays null, 0 or false. As a result getPhotoBitmap,
     * getRoles and getSchool return null.
     */
    public LoginResponse(FormRole user) {
        this.user = user;
    }

    /**
     * Any exception while decoding yields null. BitmapFactory also returns null when the bytes
     * aren't an image it can read, so callers must handle null either way.
     */
    public static Bitmap decodePhoto(String base64Photo) {
        Bitmap bitmap = null;
        try {
            byte[] decodedString = Base64.decode(base64Photo, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            bitmap = decodedByte;
        } catch (Exception e) {
            e.getMessage();
            bitmap = null;
        }
        return bitmap;
    }

    public String getLoginResult() {
        return loginResult;
    }


    /**
     * Decodes again on every call, so a caller that needs the bitmap repeatedly should keep the
     * result.
     */
    public Bitmap getPhotoBitmap() {
        if (photo != null && !photo.isEmpty()) {
            return decodePhoto(photo);
        }
        return null;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public String getSchool() {
        return school;
    }
    public FormRole getUser() {
        return user;
    }
}
