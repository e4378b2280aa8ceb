/*
 * Extracts one detail value from an HTML page, and the profile type chooses how: type 4 reads a
 * labelled block, and type 2 takes the text after a colon. Any other type, or any expected element
 * not being found, returns null.
 */
package app.scrape;

import app.model2.ChildProfile;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PageInfoParser {
    /**
     * The lookbehind starts the match right after the first ": " and runs to the end of the text,
     * so "Class: 7B" gives "7B" and "Class: 7B: x" gives "7B: x".
     */
    private static String VALUE_PATTERN = "(?<=: )(.*)";

    /**
     * Returns null for an empty selection so that callers test one value instead of catching an
     * index error.
     */
    private static Element firstOf(Elements elements) {
        if (elements.isEmpty()) {
            return null;
        }
        return elements.get(0);
    }

    public static String parseDetail(String response, ChildProfile profile) {
        Element document = Jsoup.parse(response);
        String valueData = null;
        if (profile.getType() == 4) {
            // The StudentClassName element only has to be present; the value comes from the second
            // margin-bottom-inline element in the first column block, with its strong label text
            // removed, so "Class: 7B" with a strong "Class:" leaves "7B".
            Element classNameElement = firstOf(document.getElementsByAttributeValue("data-path", "StudentClassName"));
            if (classNameElement != null) {
                ArrayList<Element> rtf = document.getElementsByClass("col-lg-6 col-md-6 col-sm-12");
                if (!rtf.isEmpty()) {
                    // Values
                    Elements valsElm = rtf.get(0).getElementsByClass("margin-bottom-inline");
                    if (valsElm.size() > 1) {
                        Element fourthOne = valsElm.get(1);
                        Element doc = firstOf(fourthOne.getElementsByTag("strong"));
                        if (doc != null) {
                            String replaceable = doc.text();
                            valueData = fourthOne.text().replace(replaceable, "").trim();
                        }
                    }
                }
            }
        } else if (profile.getType() == 2) {
            Element pageInfoElement = firstOf(document.getElementsByClass("margin-top margin-bottom-inline"));
            if (pageInfoElement != null) {
                Pattern p = Pattern.compile(VALUE_PATTERN);
                Matcher m = p.matcher(pageInfoElement.text());
                while (m.find()) {
                    // This pattern always has group 1, so the first match is the one returned.
                    if (m.groupCount() > 0) {
                        valueData = m.group(1);
                        break;
                    }
                }
            }
        }
        return valueData;
    }
}
