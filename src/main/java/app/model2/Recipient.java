/*
 * Base type for message recipients: an id, a type tag, a name, a code, an optional source object,
 * enabled and encryption flags with key and name lists, plus selection and class-control flags.
 * Subclasses override getName, getType, getCaption, isEnabled and isClass to read their own
 * fields. toString and hashCode are built from getId and getType, so those overrides also shape
 * the hash.
 */
package app.model2;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class Recipient implements Serializable {
    @com.google.gson.annotations.SerializedName("Id")
    private String id;
    @com.google.gson.annotations.SerializedName("type")
    private String type;
    @com.google.gson.annotations.SerializedName("name")
    private String name;
    @com.google.gson.annotations.SerializedName("code")
    private String code;
    @com.google.gson.annotations.SerializedName("originalObject")
    private Object originalObject;
    @com.google.gson.annotations.SerializedName("encryption")
    private boolean encryption;
    @com.google.gson.annotations.SerializedName("pgpKeys")
    private List<String> pgpKeys;
    @com.google.gson.annotations.SerializedName("pgpNames")
    private List<String> pgpNames;
    @com.google.gson.annotations.SerializedName("enabled")
    private boolean enabled;
    /**
     * Mapped to the JSON key isClass, but the constructor always sets it false; class-type
     * subclasses override isClass instead.
     */
    @com.google.gson.annotations.SerializedName("isClass")
    private boolean classFlag;
    /**
     * Selection and class-control state start false and change only through their setters, never
     * through the constructor.
     */
    @com.google.gson.annotations.SerializedName("selected")
    private boolean selected = false;
    @com.google.gson.annotations.SerializedName("classControl")
    private boolean classControl = false;

    public Recipient(String id, String type, String name, String code, Object originalObject, boolean enabled, boolean encryption,
                     List<String> pgpKeys, List<String> pgpNames) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.code = code;
        this.originalObject = originalObject;
        this.enabled = enabled;
        this.classFlag = false;
        this.encryption = encryption;
        this.pgpKeys = pgpKeys;
        this.pgpNames = pgpNames;
    }

    /**
     * The base caption is the code; StudentRecipient and ClassRecipient return their own caption
     * field instead.
     */
    public String getCaption(Context context) {
        return code;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getOriginalObject() {
        return originalObject;
    }

    public List<String> getPgpKeys() {
        return pgpKeys;
    }

    public List<String> getPgpNames() {
        return pgpNames;
    }

    /**
     * Derived from toString, so a recipient with id 42 and type r_student hashes as the string
     * "42_r_student". Changing the id or type through the setters changes the hash, which matters
     * for recipients held in hash-based collections.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public String getType() {
        return type;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public boolean isClass() {
        return classFlag;
    }

    public boolean isClassControl() {
        return classControl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setClassControl(boolean classControl) {
        this.classControl = classControl;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Uses the overridable getters, so a ClassRecipient reports r_class even when its type field
     * is null.
     */
    @Override
    public String toString() {
        return getId() + "_" + getType();
    }
}
