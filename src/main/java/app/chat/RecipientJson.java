/*
 * Converts recipient lists to and from JSON text for the hand-over between the compose screen and
 * the picker. serialize writes each Recipient field by field through JsonObjectWrapper.
 * parseRecipients and parseGroups read the text back with JsonArray and let Gson build each
 * object. For a group, the class Gson builds is chosen from the group's type. A null string stands
 * for a missing file and, like a Gson parse error, surfaces as JSONException, so callers catch one
 * checked type. DeleteFilesTask then removes the files on a worker thread.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import app.model2.ClassRecipient;
import app.model2.Guardian;
import app.model2.PersonnelRecipient;
import app.model2.Recipient;
import app.model2.RecipientGroup;
import app.model2.StudentRecipient;
import app.model2.TeacherRecipient;
import avatar.AvatarRepository;
import json.JsonArray;
import json.JsonObjectWrapper;

/**
 * The recipient lists that the compose screen and the recipient picker hand each other through
 * files of AvatarRepository: the groups to pick from, as Gson wrote them, and the selection, as
 * serialize writes it.
 */
public final class RecipientJson {

    /**
     * All members are static; the private constructor blocks instances.
     */
    private RecipientJson() {
    }

    /**
     * The selection as a JSON array. Each recipient is written through its getters, with the
     * caption it shows in this context as its code, so the plain Recipient that parseRecipients
     * reads back shows and sends the same as the original.
     */
    public static String serialize(List<Recipient> recipients, Context context) throws JSONException {
        JsonArray array = new JsonArray();
        for (Recipient recipient : recipients) {
            JsonObjectWrapper json = new JsonObjectWrapper();
            json.put("Id", recipient.getId());
            json.put("type", recipient.getType());
            json.put("name", recipient.getName());
            // The caption is resolved now, with this context, because the plain Recipient read
            // back later has only this text to show.
            json.put("code", recipient.getCaption(context));
            json.put("enabled", recipient.isEnabled());
            json.put("encryption", recipient.isEncryption());
            json.put("pgpKeys", recipient.getPgpKeys() == null ? null : new JSONArray(recipient.getPgpKeys()));
            json.put("pgpNames", recipient.getPgpNames() == null ? null : new JSONArray(recipient.getPgpNames()));
            json.put("isClass", recipient.isClass());
            json.put("selected", recipient.isSelected());
            json.put("classControl", recipient.isClassControl());
            array.put(json);
        }
        return array.toString();
    }

    /** The selection that serialize wrote; a missing file (null) throws JSONException. */
    public static List<Recipient> parseRecipients(String json) throws JSONException {
        // require runs first, so a missing file gives a JSONException with its own message instead
        // of a failure inside JsonArray.
        JsonArray array = new JsonArray(require(json));
        List<Recipient> recipients = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Every entry is read as a plain Recipient, whatever subclass it was when it was
            // written.
            recipients.add(fromJson(array.getJsonObject(i), Recipient.class));
        }
        return recipients;
    }

    /**
     * The groups as Gson wrote them from the compose screen. Each recipient comes back as the
     * class the compose screen fills a group of that type with, so the picker finds its classes,
     * students and teachers as such.
     */
    public static List<RecipientGroup> parseGroups(String json) throws JSONException {
        JsonArray array = new JsonArray(require(json));
        List<RecipientGroup> groups = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JsonObjectWrapper group = array.getJsonObject(i);
            // A missing groupType stays null, which recipientClass maps to Recipient.
            String groupType = group.optString("groupType", null);
            List<Recipient> recipients = new ArrayList<>();
            JsonArray items = group.optJSONArray("recipients");
            // A group without a "recipients" array gets an empty list instead of failing, because
            // the loop condition tests items before each pass.
            for (int j = 0; items != null && j < items.length(); j++) {
                // A group whose groupType is "r_student" yields StudentRecipient objects, so the
                // picker's type checks on them succeed.
                recipients.add(fromJson(items.getJsonObject(j), recipientClass(groupType)));
            }
            groups.add(new RecipientGroup(group.optString("groupName", null), groupType, recipients));
        }
        return groups;
    }

    /**
     * Any type not listed, and null, falls back to Recipient, so an unknown group still loads with
     * the base fields.
     */
    private static Class<? extends Recipient> recipientClass(String groupType) {
        if (groupType == null) {
            return Recipient.class;
        }
        switch (groupType) {
            case "r_guardian":
                return Guardian.class;
            case "r_student":
                return StudentRecipient.class;
            case "r_teacher":
                return TeacherRecipient.class;
            case "r_personnel":
                return PersonnelRecipient.class;
            case "r_class":
                return ClassRecipient.class;
            default:
                return Recipient.class;
        }
    }

    private static Recipient fromJson(JsonObjectWrapper json, Class<? extends Recipient> type) throws JSONException {
        try {
            // Gson reads the org.json text again, so the JSON keys must match the names Gson maps
            // on the target class.
            return new Gson().fromJson(json.toString(), type);
        } catch (JsonParseException e) {
            // Gson's unchecked parse error becomes the checked JSONException that the public
            // methods declare, so one catch covers malformed text from either parser.
            throw new JSONException(e.getMessage());
        }
    }

    private static String require(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("No recipients file");
        }
        return json;
    }

    /**
     * Deletes the hand-over files under the given keys off the main thread, once they were read.
     */
    public static class DeleteFilesTask extends AsyncTask<String, Void, Void> {
        private final AvatarRepository store;

        public DeleteFilesTask(AvatarRepository store) {
            this.store = store;
        }

        @Override
        protected Void doInBackground(String... keys) {
            // Keys are deleted in the order given; no keys means nothing is done. This runs on the
            // AsyncTask worker thread, not the main thread.
            for (String key : keys) {
                store.deleteFile(key);
            }
            return null;
        }
    }
}
