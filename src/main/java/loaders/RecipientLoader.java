/*
 * Stores and reads recipient lists by owner key, where the key is built from the account name and
 * the profile's primus id and type. Each save deletes and inserts inside one transaction, so an
 * owner has at most one row, and loadRecipients reads only the first row. Recipients go through
 * Gson with RecipientTypes, which tags each one with its runtime class so that subclasses come
 * back as the same class. Every public method is synchronized and opens the shared database lazily
 * first.
 */
package loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.model2.Recipient;
import app.model2.RecipientGroup;
import app.model2.RecipientList;

/**
 * Cache of the message recipients of an account and child profile, which the background sync
 * fills and the compose screen reads instead of asking the server each time.
 */
public class RecipientLoader {

    /**
     * Shared with every other loader in the process, because getInstance returns one helper.
     */
    private final RecipientDbHelper dbHelper;
    private final Gson mapper;
    /**
     * Opened on first use and reopened by openDatabase whenever it has been closed.
     */
    private SQLiteDatabase database;

    public RecipientLoader(Context context) {
        dbHelper = RecipientDbHelper.getInstance(context);
        mapper = new GsonBuilder().registerTypeAdapterFactory(new RecipientTypes()).create();
    }

    /**
     * Every public method calls this first, so database is never null after it.
     * getWritableDatabase creates the table on the very first open.
     */
    private void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Example: account "a", primus id 7 and type 1 give "a_7_1".
     */
    private static String ownerKey(SchoolAccount account, ChildProfile profile) {
        return account.name + "_" + profile.getPrimusId() + "_" + profile.getType();
    }

    public synchronized boolean hasCachedRecipients(SchoolAccount account, ChildProfile profile) {
        openDatabase();
        Cursor cursor = database.query("recipients", null, "recipient_owner = ?",
                new String[]{ownerKey(account, profile)}, null, null, null);
        // Only tells whether a row exists. The stored JSON is not parsed here, so a row that fails
        // to parse still counts as cached.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Null when nothing is stored for this owner. Each recipient comes back as the kind it was
     * saved as (teacher, class, guardian, ...).
     */
    public synchronized RecipientList loadRecipients(SchoolAccount account, ChildProfile profile) {
        openDatabase();
        Cursor cursor = database.query("recipients", null, "recipient_owner = ?",
                new String[]{ownerKey(account, profile)}, null, null, null);
        RecipientList result = null;
        // Only the first row is read. That is enough because saveRecipients keeps a single row per
        // owner.
        if (cursor.moveToFirst()) {
            // The declared element type is Recipient, so every element passes through
            // RecipientTypes and is rebuilt as the class named in its tag.
            List<Recipient> recipients = mapper.fromJson(cursor.getString(cursor.getColumnIndex("recipients")),
                    TypeToken.getParameterized(List.class, Recipient.class).getType());
            // RecipientGroup is not a Recipient, so groups use Gson's default handling. Any
            // Recipient fields inside them are still tagged.
            List<RecipientGroup> groups = mapper.fromJson(cursor.getString(cursor.getColumnIndex("recipient_groups")),
                    TypeToken.getParameterized(List.class, RecipientGroup.class).getType());
            result = new RecipientList(recipients, groups);
        }
        cursor.close();
        return result;
    }

    /**
     * Replaces what is stored for this owner, in one transaction.
     */
    public synchronized void saveRecipients(RecipientList recipients, SchoolAccount account, ChildProfile profile) {
        openDatabase();
        String owner = ownerKey(account, profile);
        ContentValues values = new ContentValues();
        // The element type must match the one used in loadRecipients. Otherwise the tags written
        // here would not be expected on reading.
        values.put("recipients", mapper.toJson(recipients.getRecipients(),
                TypeToken.getParameterized(List.class, Recipient.class).getType()));
        values.put("recipient_groups", mapper.toJson(recipients.getRecipientGroups(),
                TypeToken.getParameterized(List.class, RecipientGroup.class).getType()));
        values.put("recipient_owner", owner);
        database.beginTransaction();
        try {
            // Deleting before inserting, in the same transaction, keeps one row per owner. A
            // reader never sees both rows, and never sees neither.
            database.delete("recipients", "recipient_owner = ?", new String[]{owner});
            database.insert("recipients", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A single delete statement, so no transaction is needed. It does nothing when the owner has
     * no row.
     */
    public synchronized void clearRecipients(SchoolAccount account, ChildProfile profile) {
        openDatabase();
        database.delete("recipients", "recipient_owner = ?", new String[]{ownerKey(account, profile)});
    }

    /**
     * Writes every recipient as {"class": name, "value": fields} and reads it back as that class,
     * so the screens' checks for a kind of recipient still hold after a reload. Recipients inside
     * recipients (a class's students, a student's guardians) are tagged the same way.
     */
    private static final class RecipientTypes implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null hands every non-Recipient type back to Gson's other adapters.
            if (!Recipient.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            // getDelegateAdapter needs this factory to skip it. Without it, the lookup would
            // return this same adapter and writing would recurse without end.
            final TypeAdapterFactory self = this;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    TypeAdapter<Object> delegate = (TypeAdapter<Object>) gson.getDelegateAdapter(self, TypeToken.get(value.getClass()));
                    JsonObject tagged = new JsonObject();
                    // The fully qualified class name is stored. Renaming or moving a Recipient
                    // class makes rows that were saved earlier fail to load.
                    tagged.addProperty("class", value.getClass().getName());
                    tagged.add("value", delegate.toJsonTree(value));
                    gson.toJson(tagged, out);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole element is read into a tree first, because the tag must be known
                    // before the right adapter can be chosen.
                    JsonElement element = JsonParser.parseReader(in);
                    if (element.isJsonNull()) {
                        return null;
                    }
                    JsonObject tagged = element.getAsJsonObject();
                    Class<?> kind;
                    try {
                        // Passing false loads the class without running its static initialisers. A
                        // missing class becomes a JsonParseException, like any other bad JSON.
                        kind = Class.forName(tagged.get("class").getAsString(), false, Recipient.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        throw new JsonParseException(e);
                    }
                    // Only the declared type or one of its subclasses is accepted.
                    if (!type.getRawType().isAssignableFrom(kind)) {
                        throw new JsonParseException("Not a " + type.getRawType().getName() + ": " + kind.getName());
                    }
                    @SuppressWarnings("unchecked")
                    TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(self, TypeToken.get(kind));
                    return delegate.fromJsonTree(tagged.get("value"));
                }
            };
        }
    }
}
