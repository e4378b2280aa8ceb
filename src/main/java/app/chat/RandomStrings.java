/*
 * Builds random alphanumeric strings from a SecureRandom, with at least one lowercase letter, one
 * uppercase letter and one digit in each.
 */
package app.chat;

import java.security.SecureRandom;
import java.util.Random;

public class RandomStrings {
    private static char[] LOWERCASE = new String(
            "abcdefghijklmnopqrstuvwxyz").toCharArray();

    private static char[] UPPERCASE = new String(
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

    private static char[] DIGITS = new String("0123456789").toCharArray();

    private static char[] ALPHANUMERIC = new String(
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789")
            .toCharArray();


    private static Random random = new SecureRandom();

    public static String randomString(int length) {
        // length must be at least 3 because the first three slots are always written; smaller
        // values throw ArrayIndexOutOfBoundsException, and negative ones
        // NegativeArraySizeException.
        char[] result = new char[length];

        // At least one lowercase letter, one uppercase letter and one digit, then shuffled
        result[0] = LOWERCASE[random.nextInt(LOWERCASE.length)];
        result[1] = UPPERCASE[random.nextInt(UPPERCASE.length)];
        result[2] = DIGITS[random.nextInt(DIGITS.length)];

        for (int i = 3; i < result.length; i++) {
            result[i] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
        }

        // Each position is swapped with a random one, so the three guaranteed characters do not
        // stay in the first three places.
        for (int i = 0; i < result.length; i++) {
            int randomPosition = random.nextInt(result.length);
            char temp = result[i];
            result[i] = result[randomPosition];
            result[randomPosition] = temp;
        }

        return new String(result);
    }

}
