/*
 * Derives an identifier for a meal list by dot-joining the meal ids in order and passing that text
 * to Digests.digest.
 */
package app.hash2;

import org.apache.commons.lang3.StringUtils;

import app.chat.Digests;
import app.menu4.Meal;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class HashId {
    public static String computeHashId(List<Meal> meals) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        List<String> ids = new ArrayList<>();
        for (Meal meal : meals) {
            ids.add(meal.getId());
        }
        // Ids "3" and "7" join to "3.7"; an empty list joins to an empty string.
        String joined = StringUtils.join(ids, ".");
        new StringBuilder().append("HASHID: ").append(joined);

        return Digests.digest(joined);
    }
}
