package app.hash2;

import cs.c_2;

import app.chat.Digests;
import app.menu4.Meal;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class HashId {
    public static String computeHashId(List<Meal> meals) throws NoSuchAlgorithmException {
        List<String> ids = new ArrayList<>();
        for (Meal meal : meals) {
            ids.add(meal.getId());
        }
        String joined = c_2.d(ids, ".");
        new StringBuilder().append("HASHID: ").append(joined);

        return Digests.hash(joined);
    }
}
