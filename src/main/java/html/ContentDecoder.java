/*
 * Offers two readings of a server HTML field, decoded text that still carries its tags or a parsed
 * jsoup tree, and both treat null as the empty string.
 */
package html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Reads the HTML that the school server sends in its text fields (subjects, homework, news,
 * message bodies). decode only resolves the character references ("&amp;auml;" becomes "ä") and
 * keeps any markup; parse builds the jsoup document, whose text() is the visible text. A null
 * field reads as empty.
 */
public final class ContentDecoder {

    private ContentDecoder() {
    }

    public static Decoded decode(String html) {
        // false unescapes the input as element text, not as an attribute value; "a &lt;b&gt; &amp;
        // c" becomes "a <b> & c".
        return new Decoded(html == null ? "" : Parser.unescapeEntities(html, false));
    }

    public static Document parse(String html) {
        return Jsoup.parse(html == null ? "" : html);
    }

    /** A field with its character references resolved. */
    public static final class Decoded {
        private final String text;

        Decoded(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
