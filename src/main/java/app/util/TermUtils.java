/*
 * Static helpers for three separate jobs: summary statistics over lists of doubles, a display
 * color for each course derived from a hash of its fields, and schedule handling. loadTimetable
 * and saveTimetable read and write a TabIndex as JSON under the current user's statsLvTabKey
 * entry. groupByTerm first counts how often each term parsed from "jakso" names occurs. It then
 * collects the ranges of terms seen more than three times into TermInfo groups, collapses each
 * group into one spanning DateRange and sorts the result by date.
 */
package app.util;

import account.AccountRepository;

import android.content.Context;
import android.graphics.Color;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.chat.ColorUtils;
import app.chat.ThemeUtils;
import app.model2.Course;
import app.model2.DateRange;
import app.model2.TermInfo;

import com.google.gson.Gson;

import tabs.TabIndex;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TermUtils {
    /**
     * Adds every value and divides by the count; an empty list gives 0.0 / 0, which is NaN.
     * Example: [1, 2, 6] gives 9 / 3 = 3.0.
     */
    public static double average(List<Double> values) {
        double sum = 0.0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    /**
     * Sorts an array of the values and takes the middle one, or for an even count the mean of the
     * two middle ones: [4, 1, 3, 2] sorts to [1, 2, 3, 4] and gives (3 + 2) / 2 = 2.5. An empty
     * list takes the even branch and indexing throws ArrayIndexOutOfBoundsException; a null
     * element throws NullPointerException.
     */
    public static double median(List<Double> values) {
        Double[] numArray = values.toArray(new Double[0]);
        Arrays.sort(numArray);
        double median;
        if (numArray.length % 2 == 0)
            median = ((double) numArray[numArray.length / 2] + (double) numArray[numArray.length / 2 - 1]) / 2;
        else
            median = numArray[numArray.length / 2];
        return median;
    }

    /**
     * Counts each value's occurrences with a full inner scan, so the work grows with the square of
     * the size. The strict greater-than keeps the first value to reach the top count, so [2, 5, 5,
     * 2] returns 2. An empty list returns 0.
     */
    public static double mode(List<Double> values) {
        double maxValue = 0;
        double maxCount = 0;

        for (double candidate : values) {
            int count = 0;
            for (double value : values) {
                if (value == candidate) ++count;
            }
            if (count > maxCount) {
                maxCount = count;
                maxValue = candidate;
            }
        }
        return maxValue;
    }

    /**
     * Matches by term number only, and the scan does not stop at the first hit. A list element
     * whose term number is null throws NullPointerException.
     */
    private static boolean containsTerm(List<TermInfo> terms, TermInfo term) {
        boolean contains = false;
        for (TermInfo c : terms) {
            if (c.getTermNumber().equals(term.getTermNumber())) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * Returns the index of the first element with an equal term number, or -1 when none matches.
     */
    private static int indexOfTerm(List<TermInfo> terms, TermInfo term) {
        for (int i = 0; i < terms.size(); i++) {
            TermInfo t = terms.get(i);
            if (t.getTermNumber().equals(term.getTermNumber())) {
                return i;
            }
        }
        return -1;
    }

    public static int colorFor(Course item, Context context) {

        int[] lights = ColorUtils.generatePalette(10, 0.8f, 0.3f);
        String color = nearestColorName(colorHash(item));
        // Adds hue(10), which is 210 (hue(4) + 30, where hue(4) = hue(1) + 60 = 180), and three
        // palette entries to the hash. These are packed ARGB ints added as plain integers, so
        // carries cross into neighbouring channels and the alpha byte, and the sum can wrap.
        int colorF = colorHash(item) + (int) hue(10) + lights[0] + lights[7] + lights[5];
        // Only in light mode, a color that isLight accepts has each RGB channel replaced by 255
        // minus itself, and Color.rgb makes it fully opaque. For example, channels 200, 180, 40
        // become 55, 75, 215.
        if (!ThemeUtils.isDarkMode(context) && isLight(colorF)) {
            colorF = Color.rgb(255 - Color.red(colorF), 255 - Color.green(colorF), 255 - Color.blue(colorF));
        }
        return colorF;
    }

    private static int colorHash(Course item) {
        // Joins caption, the caption's MD5 hex, course id, id × 4255 and the exam count (0 when
        // the list is null). Because the left side is already a String, the course id and the
        // product are appended as text, not added.
        String toHash = item.getCaption() + "__" +
                md5Of(item) +
                "_" +
                item.getCourseId() + (item.getId() * 4255) +
                "___" +
                (item.getExams() != null ? item.getExams().size() : 0);

        // Masking with 0xEEEEEE drops the top byte and clears two bits in each channel, so every
        // channel is at most 0xEE (238) and a negative hashCode still gives a non-negative value.
        // %06X pads to six hex digits and the #ff prefix makes the color opaque; low 24 bits all
        // set give #ffEEEEEE.
        return Color.parseColor(String.format("#ff" + "%06X", (0xEEEEEE & toHash.hashCode())));
    }

    /**
     * Builds a fresh HashMap on each call; its iteration order is unspecified, and that order
     * decides ties in nearestColorName.
     */
    private static Map<String, Integer> namedColors() {
        Map<String, Integer> colors = new HashMap<>();
        colors.put("red", Color.rgb(255, 0, 0));
        colors.put("pink", Color.rgb(255, 192, 203));
        colors.put("voilet", Color.rgb(36, 10, 64));
        colors.put("blue", Color.rgb(0, 0, 255));
        colors.put("green", Color.rgb(0, 255, 0));
        colors.put("yellow", Color.rgb(255, 255, 0));
        colors.put("orange", Color.rgb(255, 104, 31));
        colors.put("white", Color.rgb(255, 255, 255));
        colors.put("black", Color.rgb(0, 0, 0));
        colors.put("gray", Color.rgb(128, 128, 128));
        colors.put("tea", Color.rgb(193, 186, 176));
        colors.put("cream", Color.rgb(255, 253, 208));
        return colors;
    }

    /**
     * Spreads indexes around the color wheel: 0, 1 and 2 give 0, 120 and 240. A larger i recurses
     * on i % p, where p = 3 × 2^floor(log3(i / 3)), and adds 180 / p. Since p ≤ i, the index
     * shrinks on every step; hue(4) has p = 3 and gives hue(1) + 60 = 180.
     */
    public static float hue(int i) {
        if (i < 3)
            return 360.0f * i / 3f;
        int p = (int) (3 * Math.pow(2, (int) Math.floor(Math.log(i / 3f) / Math.log(3))));
        return hue(i % p) + 180f / p;
    }

    private static String nearestColorName(int color) {
        // Picks the named color with the smallest sum of absolute RGB differences, and the strict
        // m > nc keeps the first of equal distances in map order. Once an exact match sets nc to
        // 0, the remaining names are skipped. Distances to black and white always sum to 765, so
        // the best is at most 382 and this map never yields null.
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color), nc = 3 * 255, m = 3 * 255;
        String closestColor = null;
        Map<String, Integer> colors = namedColors();
        for (String colorName : colors.keySet()) {
            if (nc > 0) {
                nc = 0;
                int rr = Color.red(colors.get(colorName));
                int gg = Color.green(colors.get(colorName));
                int bb = Color.blue(colors.get(colorName));
                nc = Math.abs(r - rr) + Math.abs(g - gg) + Math.abs(b - bb);
                if (m > nc) {
                    m = nc;
                    closestColor = colorName;
                }
            }
        }
        return closestColor;
    }

    public static boolean isLight(int rgba) {
        // The channels are weighted 0.299, 0.587 and 0.114, and lum is 1 minus that brightness
        // over 255, so darker colors get a higher lum. Any lum reaching the last line is at most
        // 0.78, so the result is true exactly when lum ≤ 0.78. White gives lum 0 and true; pure
        // blue gives 1 − 0.114 = 0.886 and false.
        double red = Color.red(rgba) * 0.299;
        double green = Color.green(rgba) * 0.587;
        double blue = Color.blue(rgba) * 0.114;
        double lum = 1 - ((red + green + blue) / 255);
        if (lum > 0.78) {
            return false; // black
        }
        return lum < 0.95;
    }

    private static String md5Of(Course course) {
        // String.valueOf turns a null caption into the text "null" before hashing, and the bytes
        // use the platform default charset.
        String caption = String.valueOf(course.getCaption());
        String result = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(caption.getBytes());
            final byte[] resultByte = digest.digest();
            // Signum 1 reads the digest as a positive number; toString(16) drops leading zeros,
            // which is why the padding loop follows.
            final BigInteger bigInt = new BigInteger(1, resultByte);
            result = bigInt.toString(16);

            // Now we need to zero pad it if you actually want the full 32 chars.
            while (result.length() < 32) {
                result = "0" + result;
            }
        } catch (Exception ignored) {
            // When the digest fails, null is returned, and colorHash then appends it as the text
            // "null".
            ignored.printStackTrace();
        }
        return result;
    }

    public static TabIndex loadTimetable(AccountRepository accountRepository) {
        // Reads the JSON written by saveTimetable for the current user. It returns null when
        // nothing is stored or when parsing throws.
        String stored = accountRepository.getCurrentUserStringOr(AuthenticatorService.statsLvTabKey, null);
        if (stored == null) {
            return null;
        }

        try {
            Gson jsonMapper = new Gson();
            TabIndex tabIndex = jsonMapper.fromJson(stored, TabIndex.class);
            return tabIndex;

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Items pass through unchanged when their name lacks "jakso", when their term is seen at most
     * three times, or when no term is found; the rest are replaced by one range per term. On any
     * exception that escapes the inner catches, the input list itself is returned.
     */
    public static List<DateRange> groupByTerm(Context context, List<DateRange> schoolYear) {
        try {
            List<DateRange> items = new ArrayList<>();
            List<TermInfo> termGroups = new ArrayList<>();
            // Seeds previous with the second element, so the first element is checked against it.
            // With fewer than two elements previous stays null, the second pass adds nothing and
            // the fallback below copies the input.
            DateRange previousItem = schoolYear.size() > 1 ? schoolYear.get(1) : null;

            // Maps each parsed term to the number of names that carry it; the term is null when
            // none is found, which HashMap allows as a key.
            Map<String, Integer> trackedTerms = new HashMap<>();

            for (DateRange grade : schoolYear) {
                try {
                    if (grade.getName().toLowerCase().contains("jakso")) {
                        // Takes the first split piece that has non-empty text before a period, or
                        // else is non-empty once trimmed. "Jakso 3. Algebra" splits into "" and "
                        // 3. algebra"; the empty piece is skipped and "3" is taken. Text before
                        // the word wins, so "math jakso 2" yields "math".
                        String[] jaksoContent = grade.getName().toLowerCase().split("jakso");
                        String term = null;
                        for (String c : jaksoContent) {
                            String[] firstLineContent = c.toLowerCase().split("\\.");
                            String termNumber = c.trim();
                            if (firstLineContent.length > 1 && !firstLineContent[0].trim().isEmpty()) {
                                termNumber = firstLineContent[0].trim();
                                term = termNumber;
                                break;
                            } else if (!termNumber.isEmpty()) {
                                term = termNumber;
                                break;
                            }
                        }
                        if (!trackedTerms.containsKey(term)) {
                            trackedTerms.put(term, 1);
                        } else {
                            trackedTerms.put(term, trackedTerms.get(term) + 1);
                        }

                    }
                } catch (Exception ignored) {
                    // A name that fails to parse is left uncounted, and the pass goes on to the
                    // next item.
                    ignored.printStackTrace();
                }
            }

            for (DateRange dateRange : schoolYear) {
                if (previousItem != null) {
                    String previousTerm = null;
                    String nextTerm = null;
                    try {

                        // An item can be grouped only when both it and its predecessor contain
                        // "jakso"; otherwise it is kept as it is. Only nextTerm decides the
                        // grouping below.
                        if (!previousItem.getName().toLowerCase().contains("jakso") || !dateRange.getName().toLowerCase().contains("jakso")) {
                            items.add(dateRange);
                            continue;
                        }

                        String[] jaksoContent = previousItem.getName().toLowerCase().split("jakso");
                        String[] nextjaksoContent = dateRange.getName().toLowerCase().split("jakso");

                        for (String c : jaksoContent) {
                            String[] firstLineContent = c.toLowerCase().split("\\.");
                            String termNumber = c.trim();
                            if (firstLineContent.length > 1 && !firstLineContent[0].trim().isEmpty()) {
                                termNumber = firstLineContent[0].trim();
                                previousTerm = termNumber;
                                break;
                            } else if (!termNumber.isEmpty()) {
                                previousTerm = termNumber;
                                break;
                            }
                        }

                        for (String c : nextjaksoContent) {
                            String[] firstLineContent = c.toLowerCase().split("\\.");
                            String termNumber = c.trim();
                            if (firstLineContent.length > 1 && !firstLineContent[0].trim().isEmpty()) {
                                termNumber = firstLineContent[0].trim();
                                nextTerm = termNumber;
                                break;
                            } else if (!termNumber.isEmpty()) {
                                nextTerm = termNumber;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A name that can't be parsed leaves the previous item unchanged
                        e.printStackTrace();
                        continue;
                    }

                    try {
                        // Grouping needs more than three names with this term in the whole list: a
                        // term seen four times is grouped, one seen three times stays as separate
                        // items.
                        boolean pass = trackedTerms.containsKey(nextTerm) && trackedTerms.get(nextTerm) > 3;

                        if (nextTerm != null && pass) {
                            // Appends the item to the existing group for this term number, or
                            // starts a new TermInfo with the item as its first member.
                            if (containsTerm(termGroups, new TermInfo(new ArrayList<>(), nextTerm))) {
                                int index = indexOfTerm(termGroups, new TermInfo(new ArrayList<>(), nextTerm));
                                if (index != -1) {
                                    TermInfo existing = termGroups.get(index);
                                    List<DateRange> groups = existing.getTermGroups();
                                    groups.add(dateRange);
                                    termGroups.set(index, existing);
                                }
                            } else {
                                List<DateRange> groups = new ArrayList<>();
                                groups.add(dateRange);
                                termGroups.add(new TermInfo(groups, nextTerm));
                            }
                        } else {
                            items.add(dateRange);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                previousItem = dateRange;
            }

            // Attaches the groups as JSON to later Crashlytics reports.
            FirebaseCrashlytics.getInstance().setCustomKey("termgroups", new Gson().toJson(termGroups));

            // When nothing was kept or grouped, all input items are returned instead of an empty
            // list.
            if (termGroups.isEmpty() && items.isEmpty()) {
                items.addAll(schoolYear);
            }

            // Collapses each group into one range from its earliest to its latest date, labeled by
            // the term string resource with the term number. Only members with both dates count,
            // so a group with none adds nothing. Members spanning days 1–5 and 10–20 become one
            // range from day 1 to day 20.
            for (TermInfo t : termGroups) {
                List<Date> allDates = new ArrayList<>();
                for (DateRange date : t.getTermGroups()) {
                    if (date.getEndDate() != null && date.getStartDate() != null) {
                        allDates.add(date.getEndDate());
                        allDates.add(date.getStartDate());
                    }
                }

                Collections.sort(allDates, new Comparator<Date>() {
                    @Override
                    public int compare(Date o1, Date o2) {
                        if (o1 == null || o2 == null) {
                            return 0;
                        }
                        return o1.compareTo(o2);
                    }
                });
                if (allDates.size() > 0) {
                    items.add(new DateRange(context.getString(R.string.wilma_term, String.valueOf(t.getTermNumber())), allDates.get(0), allDates.get(allDates.size() - 1)));
                }
            }

            // Orders by start; with equal starts the range ending later comes first.
            Collections.sort(items, new Comparator<DateRange>() {
                @Override
                public int compare(DateRange o1, DateRange o2) {
                    // Null entries and ranges lacking either date compare as equal to everything.
                    if (o1 == null || o1.getStartDate() == null || o1.getEndDate() == null || o2 == null || o2.getStartDate() == null || o2.getEndDate() == null) {
                        return 0;
                    }
                    int byStart = o1.getStartDate().compareTo(o2.getStartDate());
                    if (byStart != 0) {
                        return byStart;
                    }
                    return o2.getEndDate().compareTo(o1.getEndDate());
                }
            });

            return items;
        } catch (Exception e) {
            // Records the input and the exception with Crashlytics, then falls through to return
            // the original list unchanged.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().setCustomKey("terms", new Gson().toJson(schoolYear));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return schoolYear;
    }

    public static void saveTimetable(int tabIndex, int version, AccountRepository accountRepository) {
        // Stores the tab under the key that loadTimetable reads; the TabIndex constructor takes
        // version before tabIndex.
        Gson jsonMapper = new Gson();
        String json = jsonMapper.toJson(new TabIndex(version, tabIndex));
        accountRepository.setCurrentKeyValue(AuthenticatorService.statsLvTabKey, json);
    }
}
