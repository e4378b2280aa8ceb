/*
 * Maps accounts, roles, photo names, text keys and likes onto files in four directories under the
 * app's files directory, each created on demand by dir(). Avatar and like file names are derived
 * from account names through encode, so the same account always finds the same files. Photos and
 * text files get random UUID names from createKey, and callers must keep those names to read the
 * files back. Reads never throw: a missing or broken file gives null or an empty set. Like changes
 * are synchronized read-modify-write cycles on one JSON file per owner.
 */
package avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import account2.SchoolAccount;
import app.model2.MealRating;
import app.model2.Role;

/**
 * Files the app keeps under filesDir, so a migration to a new phone copies them along:
 * <ul>
 * <li>avatars chosen for an account or one of its child roles, which take priority over the photo
 * the server sent (avatars/&lt;account&gt;/…);</li>
 * <li>role photos, whose generated names the roles database keeps (photos/…);</li>
 * <li>text files under generated names: news contents, message contents and recipient lists handed
 * between screens (storage/…);</li>
 * <li>the meal ratings liked per account or per child (likes/…).</li>
 * </ul>
 * Account names contain the server address, so they are Base64-encoded into file names.
 */
public class AvatarRepository {

    /**
     * Directory names under filesDir; renaming one leaves the files already stored under the old
     * name unreachable.
     */
    private static final String AVATARS_DIR = "avatars";
    private static final String PHOTOS_DIR = "photos";
    private static final String FILES_DIR = "storage";
    private static final String LIKES_DIR = "likes";
    /**
     * The account's own avatar has this fixed name and sits in the same directory as its role
     * avatars, which are named "<id>_<type>.png".
     */
    private static final String ACCOUNT_AVATAR = "account.png";

    /**
     * Taken from the context once; every path this class builds resolves under it.
     */
    private final File baseDir;

    public AvatarRepository(Context context) {
        baseDir = context.getFilesDir();
    }

    // Avatars

    public boolean hasAvatar(SchoolAccount account) {
        // isFile is false both for a missing path and for a directory, so only a real avatar file
        // counts.
        return accountAvatarFile(account).isFile();
    }

    /**
     * Null when none is stored or the file does not decode.
     */
    public Bitmap getAvatar(SchoolAccount account) {
        // decode gives null for a missing file, and BitmapFactory.decodeFile gives null for bytes
        // it cannot decode.
        return decode(accountAvatarFile(account));
    }

    /**
     * The role overloads differ only in parameter order: (account, role) here and in deleteAvatar,
     * but (role, account) in getAvatar.
     */
    public boolean hasAvatar(SchoolAccount account, Role role) {
        return roleAvatarFile(account, role).isFile();
    }

    public Bitmap getAvatar(Role role, SchoolAccount account) {
        return decode(roleAvatarFile(account, role));
    }

    public void deleteAvatar(SchoolAccount account, Role role) {
        // deleteQuietly does not throw when the file is missing, so deleting an avatar that was
        // never set is harmless.
        FileUtils.deleteQuietly(roleAvatarFile(account, role));
    }

    /**
     * Removes the account's own avatar and those of all its roles.
     */
    public void deleteAvatars(SchoolAccount account) {
        // The whole encoded account directory goes, account.png and every "<id>_<type>.png" in it,
        // because deleteQuietly removes directories recursively.
        FileUtils.deleteQuietly(accountDir(account));
    }

    // Role photos

    /**
     * Stores the photo under a new name and returns that name, or null if it could not be written.
     */
    public String addPhoto(Bitmap photo) {
        // putPhoto swallows write errors, so success is judged by whether the file now exists; a
        // null bitmap writes nothing and gives null here.
        String filename = createKey();
        putPhoto(filename, photo);
        return new File(dir(PHOTOS_DIR), filename).isFile() ? filename : null;
    }

    /**
     * Writes the photo under the given name, replacing what was there. A failed write is only
     * logged.
     */
    public void putPhoto(String filename, Bitmap photo) {
        // With no name or no bitmap nothing is written and any existing file is left as it is.
        if (filename == null || photo == null) {
            return;
        }
        File file = new File(dir(PHOTOS_DIR), filename);
        // FileOutputStream truncates an existing file, so the new photo fully replaces the old
        // one.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null name, as for a role without a photo row, gives null.
     */
    public Bitmap getPhoto(String filename) {
        if (filename == null) {
            return null;
        }
        return decode(new File(dir(PHOTOS_DIR), filename));
    }

    // Text files

    /**
     * A new file name that no stored file uses yet.
     */
    public String createKey() {
        // A random UUID such as "3f2a…" in its 36-character form; the code does not check for
        // collisions, which are negligibly rare.
        return UUID.randomUUID().toString();
    }

    public boolean exists(String filename) {
        // A null name gives false instead of the NullPointerException that new File(dir, null)
        // would throw.
        return filename != null && new File(dir(FILES_DIR), filename).isFile();
    }

    /**
     * Stores the text under a new name and returns that name.
     */
    public String saveFile(String content) throws IOException {
        String filename = createKey();
        // If the write throws, the exception propagates and the new name is never returned, so no
        // caller keeps a name without a file.
        updateFile(filename, content);
        return filename;
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    public String readFile(String filename) {
        if (!exists(filename)) {
            return null;
        }
        try {
            // The whole file is read as one UTF-8 string.
            return FileUtils.readFileToString(new File(dir(FILES_DIR), filename), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the text under the given name, creating the file or replacing its contents. A null
     * text is stored as an empty file.
     */
    public void updateFile(String filename, String content) throws IOException {
        // writeStringToFile overwrites rather than appends, so calling this twice with the same
        // name keeps only the second text.
        FileUtils.writeStringToFile(new File(dir(FILES_DIR), filename), content == null ? "" : content, StandardCharsets.UTF_8);
    }

    public void deleteFile(String filename) {
        if (filename != null) {
            FileUtils.deleteQuietly(new File(dir(FILES_DIR), filename));
        }
    }

    // Liked ratings

    public synchronized void saveLike(MealRating rating, SchoolAccount account) throws IOException {
        // The account's own likes use the account name as owner; children use childKey, so the two
        // never share a file.
        File file = likesFile(account.name);
        Set<String> likes = readLikes(file);
        // The set drops duplicates: liking the same rating twice stores one entry.
        likes.add(likeKey(rating));
        writeLikes(file, likes);
    }

    public synchronized void saveChildLike(MealRating rating, SchoolAccount account, Role child) throws IOException {
        File file = likesFile(childKey(account, child));
        Set<String> likes = readLikes(file);
        likes.add(likeKey(rating));
        writeLikes(file, likes);
    }

    /**
     * A failed write is only logged.
     */
    public synchronized void removeLike(MealRating rating, SchoolAccount account) {
        // Delegates to the private removeLike, which logs a failed write instead of throwing.
        removeLike(likesFile(account.name), rating);
    }

    public synchronized void removeChildLike(MealRating rating, SchoolAccount account, Role child) {
        removeLike(likesFile(childKey(account, child)), rating);
    }

    public synchronized boolean isLiked(MealRating rating, SchoolAccount account) {
        // The file is read again on every call; there is no in-memory cache.
        return readLikes(likesFile(account.name)).contains(likeKey(rating));
    }

    public synchronized boolean isChildLiked(MealRating rating, SchoolAccount account, Role child) {
        return readLikes(likesFile(childKey(account, child))).contains(likeKey(rating));
    }

    private void removeLike(File file, MealRating rating) {
        Set<String> likes = readLikes(file);
        // The file is rewritten only when the key was present, so removing an unknown like creates
        // or touches no file.
        if (likes.remove(likeKey(rating))) {
            try {
                writeLikes(file, likes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rating ids are only unique within one provider, so the provider type is part of the key.
     */
    private static String likeKey(MealRating rating) {
        // For example, a rating whose service type prints as "2" and whose id is 15 gives "2_15".
        return rating.getServiceType() + "_" + rating.getRatingId();
    }

    /**
     * A missing or unreadable file holds no likes.
     */
    private Set<String> readLikes(File file) {
        // LinkedHashSet keeps the stored order, so a rewrite after add or remove changes nothing
        // else in the file.
        Set<String> likes = new LinkedHashSet<>();
        if (!file.isFile()) {
            return likes;
        }
        try {
            // Gson gives null for an empty file, handled below; malformed JSON throws, is caught,
            // and the empty set that results is written over the file by the next save.
            String[] stored = new Gson().fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), String[].class);
            if (stored != null) {
                likes.addAll(Arrays.asList(stored));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return likes;
    }

    private void writeLikes(File file, Set<String> likes) throws IOException {
        // Written as a JSON array of strings, the same shape readLikes parses into String[].
        FileUtils.writeStringToFile(file, new Gson().toJson(likes), StandardCharsets.UTF_8);
    }

    private File likesFile(String owner) {
        // The owner string is encoded and given a ".json" suffix, e.g. an owner encoding to "YTpi"
        // uses likes/YTpi.json.
        return new File(dir(LIKES_DIR), encode(owner) + ".json");
    }

    // Paths

    private static String childKey(SchoolAccount account, Role child) {
        // Joins the account name with the child's id and type, e.g. id 123 and type 2 give
        // "<name>_123_2", so each child of one account has its own likes file.
        return account.name + "_" + child.getPrimusId() + "_" + child.getType();
    }

    private File accountDir(SchoolAccount account) {
        // One directory per account, named by the encoded account name, holds all of that
        // account's avatars.
        return new File(dir(AVATARS_DIR), encode(account.name));
    }

    private File accountAvatarFile(SchoolAccount account) {
        return new File(accountDir(account), ACCOUNT_AVATAR);
    }

    private File roleAvatarFile(SchoolAccount account, Role role) {
        // For example, a role with id 123 and type 2 gets 123_2.png.
        return new File(accountDir(account), role.getPrimusId() + "_" + role.getType() + ".png");
    }

    /**
     * The directory under filesDir, created on first use.
     */
    private File dir(String name) {
        // Run on every access, so a directory deleted while the app runs is created again before
        // the next write.
        File dir = new File(baseDir, name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * URL-safe Base64 keeps "/" and ":" of the account name out of the file name. Example: "a:b"
     * gives "YTpi".
     */
    private static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static Bitmap decode(File file) {
        // Checking isFile first keeps BitmapFactory from being called for a path that is not
        // there.
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
