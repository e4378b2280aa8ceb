/*
 * Builds a staff recipient of type r_personnel, deriving the base name and code from the caption
 * while also keeping the full caption, school ids and permission flag.
 */
package app.model2;

import java.util.List;

public class PersonnelRecipient extends Recipient {
    @com.google.gson.annotations.SerializedName("Caption")
    private String caption;
    @com.google.gson.annotations.SerializedName("SchoolIDs")
    private String schoolIds;
    @com.google.gson.annotations.SerializedName("AllowPersonnel")
    private boolean allowPersonnel;

    /**
     * A caption such as "Name (AB)" splits into "Name " and "AB", so the name keeps its trailing
     * space; a caption without parentheses yields no second part and the constructor throws
     * ArrayIndexOutOfBoundsException.
     */
    public PersonnelRecipient(String id, String caption, String schoolIds, boolean allowPersonnel, boolean encryption, List<String> pgpKeys, List<String> pgpNames) {
        // The caption holds the name followed by the code in parentheses
        super(id,
                "r_personnel",
                caption.split("[()]")[0],
                caption.split("[()]")[1],
                null,
                allowPersonnel,
                encryption, pgpKeys, pgpNames);
        this.caption = caption;
        this.schoolIds = schoolIds;
        this.allowPersonnel = allowPersonnel;
    }

    public boolean isAllowPersonnel() {
        return allowPersonnel;
    }

}
