/*
 * Serializable Gson model of a role keyed by a form key, with a name, type and primus id. The
 * roles list is filled only from JSON.
 */
package app.model2;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class FormRole implements Serializable {

    @SerializedName("FormKey")
    private String formKey;
    @SerializedName("Name")
    private String name;
    @SerializedName("Type")
    private int type;
    @SerializedName("PrimusId")
    private int primusId;

    @SerializedName("roles")
    private List<Role> roles;

    /**
     * Only the form key is set; the name stays null, and the type and primus id stay 0.
     */
    public FormRole(String formKey) {
        this.formKey = formKey;
    }

    public FormRole(String name, int type, int primusId, String formKey) {
        this.name = name;
        this.type = type;
        this.primusId = primusId;
        this.formKey = formKey;
    }

    public String getFormKey() {
        return formKey;
    }

    public String getName() {
        return name;
    }

    public int getPrimusId() {
        return primusId;
    }

    public int getType() {
        return type;
    }

    /**
     * The form key is the only field that can be changed after construction.
     */
    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }
}
