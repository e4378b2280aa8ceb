/*
 * Gson model of a lesson event category with a display colour and a running count. fromLesson
 * derives a category from a LessonEvent. containsCategory and indexOfCategory look for an existing
 * entry in a list, and incrementCount tallies repeats.
 */
package app.model2;

import android.graphics.Color;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("typeID")
    private int typeId;
    @SerializedName("name")
    private String name;
    @SerializedName("color")
    private String color;
    @SerializedName("description")
    private String description;
    @SerializedName("count")
    private int count;

    public Category(int typeId, String name, String color, String description, int count) {
        this.typeId = typeId;
        this.name = name;
        this.color = color;
        this.description = description;
        this.count = count;
    }

    /**
     * The fallback colour is stable per type id: the decimal id is hashed with MD5 into 32 hex
     * digits, that text is folded by hashString, and toHexColor takes the low 24 bits. The type
     * name serves as both name and description, and the count starts at 1.
     */
    public static Category fromLesson(LessonEvent lessonEvent){
        String hash = md5Hex(lessonEvent.getTypeId());
        int color = Color.parseColor(toHexColor(hashString(hash)));
        int finalColor;

        // A non-null background colour must be a string Color.parseColor accepts, or it throws
        // IllegalArgumentException; the format call below drops any alpha.
        finalColor = lessonEvent.getBackgroundColor() != null ? Color.parseColor(lessonEvent.getBackgroundColor()) : color;

        return new Category(lessonEvent.getTypeId(), lessonEvent.getTypeName(), String.format("#%06X", (0xFFFFFF & finalColor)), lessonEvent.getTypeName(), 1);
    }

    /**
     * Matches on an equal type id, or else on equal non-null names. indexOfCategory compares type
     * ids only, so a match found here by name alone has no index there.
     */
    public static boolean containsCategory(List<Category> categories, Category category){
        for (Category i : categories){
            if(i.getTypeId() == category.getTypeId()){
                return true;
            }else{
                if(category.getName() != null && i.getName() != null){
                    if(i.getName().equals(category.getName())){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static int indexOfCategory(List<Category> categories, Category category){
        for (int i = 0;i < categories.size(); i++){
            if(categories.get(i).getTypeId() == category.getTypeId()){
                return i;
            }
        }
        return -1;
    }

    private static int hashString(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            // (hash << 5) - hash equals hash * 31, so each step computes hash*31 + char with int
            // wrap-around; for "ab" the result is 97*31 + 98 = 3105.
            hash = str.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * BigInteger drops leading zeros, so the loop pads the text back to 32 digits; if the digest
     * throws, the method returns null.
     */
    private static String md5Hex(int type_id){
        String s = String.valueOf(type_id);
        String hashText = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(s.getBytes());
            byte[] digest = m.digest();
            BigInteger bigHash = new BigInteger(1, digest);
            hashText = bigHash.toString(16);
            while (hashText.length() < 32) {
                hashText = "0" + hashText;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashText;
    }

    private static String toHexColor(int hash){
        // The mask keeps the low 24 bits as RRGGBB, so a hash of 3105 (0xC21) becomes "#000C21"
        // and -1 becomes "#FFFFFF".
        return String.format("#%06X", (0xFFFFFF & hash)).toUpperCase();
    }


    public void incrementCount(){
        this.count++;
    }

    public String getColor() {
        return color;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return typeId;
    }
}
