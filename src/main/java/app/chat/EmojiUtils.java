/*
 * Walks text one code point at a time and asks emojiEnd at each index how far an emoji reaches;
 * counting and removal both rest on that one scanner. emojiEnd tries a keycap sequence first, then
 * a regional-indicator pair, then a pictograph followed by its modifiers and joined pictographs.
 * Anything it does not claim is stepped over by whole code points, so surrogate pairs are never
 * split.
 */
package app.chat;

/**
 * Finds emoji in message text, so that messages made of a few emoji only can be shown large.
 * An emoji is counted once with everything that belongs to it: variation selectors, skin tone
 * modifiers, tag characters, the pieces of a zero-width-joiner sequence, both regional
 * indicators of a flag and the keycap mark after a digit, '#' or '*'.
 */
public class EmojiUtils {

    private static final int ZWJ = 0x200D;
    private static final int KEYCAP = 0x20E3;

    public static boolean containsEmoji(String text) {
        return countEmojis(text) > 0;
    }

    public static int countEmojis(String text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        int i = 0;
        while (i < text.length()) {
            // A sequence counts once however many code points it has: a family joined by two zero
            // width joiners is one, and so is a flag.
            int end = emojiEnd(text, i);
            if (end > i) {
                count++;
                i = end;
            } else {
                // No emoji starts here, so skip one code point; charCount keeps a surrogate pair
                // together.
                i += Character.charCount(text.codePointAt(i));
            }
        }
        return count;
    }

    /**
     * The text without its emoji and without stray emoji components; everything else is kept as
     * it was.
     */
    public static String removeEmojis(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int end = emojiEnd(text, i);
            if (end > i) {
                i = end;
                continue;
            }
            int cp = text.codePointAt(i);
            // Components outside an emoji, such as a lone variation selector or a skin tone after
            // a letter, are dropped as well. Other text is kept, including digits that have no
            // keycap mark.
            if (!isComponent(cp)) {
                result.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return result.toString();
    }

    /**
     * The index after the emoji that starts at index, or index itself when none starts there.
     */
    private static int emojiEnd(String text, int index) {
        int cp = text.codePointAt(index);
        int next = index + Character.charCount(cp);
        // Digits, '#' and '*' count as emoji only with a keycap mark, optionally after FE0F: "1",
        // FE0F, 20E3 spans three chars, while a bare "1" stays text.
        if (isKeycapBase(cp)) {
            int j = next;
            if (j < text.length() && text.codePointAt(j) == 0xFE0F) {
                j++;
            }
            if (j < text.length() && text.codePointAt(j) == KEYCAP) {
                // The keycap mark is a single char, hence the + 1.
                return j + 1;
            }
            return index;
        }
        // Two indicators in a row are taken together as a flag, so four in a row make two flags; a
        // lone indicator still counts as one emoji.
        if (isRegionalIndicator(cp)) {
            if (next < text.length() && isRegionalIndicator(text.codePointAt(next))) {
                return next + Character.charCount(text.codePointAt(next));
            }
            return next;
        }
        if (!isPictographic(cp)) {
            return index;
        }
        // Modifiers and tags are absorbed. A joiner is taken only when a pictograph follows it, so
        // a trailing joiner ends the emoji and is later treated as a stray component.
        int j = next;
        while (j < text.length()) {
            int c = text.codePointAt(j);
            if (isComponent(c) && c != ZWJ) {
                j += Character.charCount(c);
            } else if (c == ZWJ && j + 1 < text.length() && isPictographic(text.codePointAt(j + 1))) {
                j += 1 + Character.charCount(text.codePointAt(j + 1));
            } else {
                break;
            }
        }
        return j;
    }

    private static boolean isKeycapBase(int cp) {
        return (cp >= '0' && cp <= '9') || cp == '#' || cp == '*';
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    /**
     * Parts that only modify or join emoji: variation selectors, the zero width joiner, the
     * keycap mark, skin tone modifiers and tag characters.
     */
    private static boolean isComponent(int cp) {
        return cp == 0xFE0E || cp == 0xFE0F || cp == ZWJ || cp == KEYCAP
                || (cp >= 0x1F3FB && cp <= 0x1F3FF)
                || (cp >= 0xE0020 && cp <= 0xE007F);
    }

    /**
     * Code points that are shown as emoji: the pictograph blocks of the supplementary planes and
     * the symbols, dingbats, arrows and marks of the basic plane that have emoji forms.
     */
    private static boolean isPictographic(int cp) {
        if (cp >= 0x1F000 && cp <= 0x1FAFF) {
            // This large supplementary range also holds regional indicators and skin tones, which
            // are handled as flags and as components instead.
            return !isRegionalIndicator(cp) && !(cp >= 0x1F3FB && cp <= 0x1F3FF);
        }
        // This basic-plane range is taken whole, with no check of single code points.
        if (cp >= 0x2600 && cp <= 0x27BF) {
            return true;
        }
        switch (cp) {
            case 0x00A9: case 0x00AE: case 0x203C: case 0x2049: case 0x2122: case 0x2139:
            case 0x21A9: case 0x21AA: case 0x231A: case 0x231B: case 0x2328: case 0x23CF:
            case 0x24C2: case 0x25AA: case 0x25AB: case 0x25B6: case 0x25C0: case 0x2934:
            case 0x2935: case 0x2B50: case 0x2B55: case 0x3030: case 0x303D: case 0x3297:
            case 0x3299:
                return true;
            default:
                // The remaining basic-plane emoji come in short runs, each checked by its range.
                return (cp >= 0x2194 && cp <= 0x2199)
                        || (cp >= 0x23E9 && cp <= 0x23F3)
                        || (cp >= 0x23F8 && cp <= 0x23FA)
                        || (cp >= 0x25FB && cp <= 0x25FE)
                        || (cp >= 0x2B05 && cp <= 0x2B07)
                        || (cp >= 0x2B1B && cp <= 0x2B1C);
        }
    }
}
