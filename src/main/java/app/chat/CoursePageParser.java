/*
 * Turns course-tray pages into model objects by running a bundled JavaScript asset together with
 * page content in a JS evaluator and reading back a JSON array of objects, each tagged with an
 * integer respCode. Each fetch method builds the script with readTrayParserScript, evaluates it,
 * and sends each array element to the matching listener according to its code. HTML carried in
 * those elements is parsed with jsoup into TrayGroup/TrayItem or TrayDetail objects. In
 * fetchTrays, an EXTRAS element's stylesheet becomes a class-to-color map through
 * parseBackgroundStyles, and later TRAY elements use it for item colors, so EXTRAS must come
 * before the TRAY elements it colors. Fetch results and failures reach the caller only through
 * listener callbacks.
 */
package app.chat;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import traydetail.TrayDetail;
import app.model3.Pair;
import coursetray.CourseTray;
import coursetray.TrayGroup;
import coursetray.TrayItem;
import org.json.JSONObject;
import com.helger.css.ECSSVersion;
import org.jsoup.nodes.Element;
import com.helger.css.decl.CSSSelector;
import com.helger.css.decl.CSSDeclaration;
import com.helger.css.decl.CSSSelectorSimpleMember;
import com.helger.css.decl.CSSStyleRule;
import com.helger.css.decl.CSSExpressionMemberTermSimple;
import com.helger.css.decl.ICSSExpressionMember;
import com.helger.css.decl.ICSSSelectorMember;

public class CoursePageParser {
    /**
     * readLine strips line terminators and the lines are appended with nothing between them, so
     * the script must not rely on line breaks. An IOException from opening or reading propagates;
     * every caller catches it and reports it through onError.
     */
    private String readTrayParserScript(Context context) throws IOException  {
        StringBuilder script = new StringBuilder();
        InputStream inputStream = context.getAssets().open("coursetray_parser/trayparser.js");
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        String temp;
        while ((temp = reader.readLine()) != null) {
            script.append(temp);
        }

        reader.close();

        return script.toString();
    }


    /**
     * Builds a map from a class-name prefix to a background color, or returns an empty map when
     * the CSS reader returns null. Only style rules that declare background or background-color
     * are kept, and entries with any class containing "-on" are dropped. Hyphenated class names
     * are then cut to the text before the first hyphen, with dots removed. Example: a rule
     * ".math-box { background: #ff0000 }" gives the class ".math-box", then "math", so the map
     * gets math -> #ff0000, which parseTrayLink later looks up.
     */
    private HashMap<String, String> parseBackgroundStyles(String sheet) {
        com.helger.css.decl.CascadingStyleSheet parsedCSS = com.helger.css.reader.CSSReader.readFromString(sheet, ECSSVersion.CSS30);
        if (parsedCSS != null) {
            List<CSSStyleRule> rules = parsedCSS.getAllStyleRules();
            List<StyleEntry> entries = new ArrayList<>();
            for (CSSStyleRule rule : rules) {
                List<CSSSelector> selectors = rule.getAllSelectors();
                List<String> classes = new ArrayList<>();
                for (CSSSelector selector : selectors) {
                    List<ICSSSelectorMember> selectorParts = selector.getAllMembers();

                    for (ICSSSelectorMember part : selectorParts) {
                        // Only simple members such as class, id or element names are looked at;
                        // combinators and other member types are skipped.
                        if (!(part instanceof CSSSelectorSimpleMember)) {
                            continue;
                        }
                        CSSSelectorSimpleMember selectorPart = (CSSSelectorSimpleMember)part;
                        if (selectorPart.isClass()) {
                            classes.add(selectorPart.getValue());
                        }
                    }
                }

                StyleEntry entry = new StyleEntry(classes);
                List<CSSDeclaration> declarations = rule.getAllDeclarations();

                for (CSSDeclaration declaration : declarations) {
                    List<ICSSExpressionMember> items = declaration.getExpression().getAllMembers();
                    for (ICSSExpressionMember valueItem: items) {
                        if (!(valueItem instanceof CSSExpressionMemberTermSimple)) {
                            continue;
                        }
                        CSSExpressionMemberTermSimple term = (CSSExpressionMemberTermSimple)valueItem;
                        // The key is the property name, so when a declaration has several simple
                        // terms, each one overwrites the last and only the final term remains.
                        entry.getAttributes().put(declaration.getProperty(), term.getValue());
                    }
                }
                if (entry.getAttributes().containsKey("background") || entry.getAttributes().containsKey("background-color")) {
                    entries.add(entry);
                }
            }

            // The explicit iterator is what allows removal during the loop. The break is needed
            // because the entry is already removed, and remove may be called only once per next.
            Iterator<StyleEntry> bkdIterator = entries.iterator();
            while (bkdIterator.hasNext()) {
                StyleEntry next = bkdIterator.next();
                Iterator<String> clsIterator = next.getClassNames().iterator();
                while (clsIterator.hasNext()) {
                    String cls = clsIterator.next();
                    if (cls.contains("-on")) {
                        bkdIterator.remove();
                        break;
                    }
                }
            }

            // set replaces an element without changing the list's structure, so it is allowed
            // inside this for-each loop. Names without a hyphen keep their original text, dot
            // included.
            for (StyleEntry entry : entries) {
                for (String cls : entry.getClassNames()) {
                    String[] parts = cls.split("-");
                    if (parts.length > 1) {
                        entry.getClassNames().set(entry.getClassNames().indexOf(cls), parts[0].replace(".", ""));
                    }
                }
            }

            // When two entries share a prefix, the later rule in the sheet wins. Within one entry,
            // background is chosen over background-color.
            HashMap<String, String> colorMap = new HashMap<>();
            for (StyleEntry entry : entries) {
                for (String clsName : entry.getClassNames()) {
                    String color;
                    if (entry.getAttributes().containsKey("background")) {
                        color = entry.getAttributes().get("background");
                    } else if (entry.getAttributes().containsKey("background-color")) {
                        color = entry.getAttributes().get("background-color");
                    } else {
                        continue;
                    }
                    colorMap.put(clsName, color);
                }
            }

            return colorMap;
        }
        return new HashMap<>();
    }

    /**
     * Rows with no td or no th produce nothing, as do rows whose first td hasClass("coursename").
     * The title is trimmed; the id comes from the first td.
     */
    private List<TrayDetail> parseCourses(String content) {
        List<TrayDetail> details = new ArrayList<>();
        Element parser = org.jsoup.Jsoup.parse(content);
        List<Element> elements = parser.getElementsByTag("tr");
        for(Element element : elements) {
            // getElementsByTag searches all descendants, so a row that contains a nested table
            // also sees the inner table's cells; index 0 is the first cell in document order.
            ArrayList<Element> courseNames = element.getElementsByTag("td");
            if (courseNames.size() > 0) {
                Element courseNameElement = courseNames.get(0);
                if (!courseNameElement.hasClass("coursename")) {
                    // jsoup returns an empty string when the cell has no id attribute, so such
                    // courses get an empty id.
                    String id = courseNameElement.id();
                    ArrayList<Element> courseTitles = element.getElementsByTag("th");
                    if (courseTitles.size() > 0) {
                        // wholeText includes the text of child elements and keeps inner
                        // whitespace; trim removes only the leading and trailing whitespace, so "
                        // Math 101\n" becomes "Math 101".
                        String title = courseTitles.get(0).wholeText().trim();
                        details.add(new TrayDetail(title, id));
                    }
                }
            }
        }

        return details;
    }

    /**
     * Builds one group from a list item: the limit value comes from the first "tray-others"
     * element's value attribute (empty if absent), the caption from the first "palkki-caption"
     * element, and one TrayItem comes from every anchor found anywhere inside. It returns null
     * when the caption is empty, and parseTrays drops null groups. The caption is not trimmed, so
     * a caption made only of whitespace still produces a group.
     */
    private TrayGroup parseTray(Element element, HashMap<String, String> extras) {
        ArrayList<Element> limitBy = element.getElementsByClass("tray-others");
        String lmtAttr = "";
        if (!limitBy.isEmpty()) {
            if (limitBy.get(0).hasAttr("value")) {
                lmtAttr = limitBy.get(0).attr("value");
            }
        }

        ArrayList<Element> captionEl = element.getElementsByClass("palkki-caption");
        String caption = "";
        if (!captionEl.isEmpty()) {
            caption = captionEl.get(0).wholeText();
        }

        List<TrayItem> items = new ArrayList<>();
        List<Element> links = element.getElementsByTag("a");
        for (Element linkEl : links) {
            items.add(parseTrayLink(linkEl, extras));
        }

        if (!caption.isEmpty()) {
            return new TrayGroup(caption, items, lmtAttr);
        }

        return null;
    }

    private List<TrayGroup> parseTrays(Element element, HashMap<String,String> extras) {
        List<TrayGroup> trays = new ArrayList<>();
        // Descendant search: an li inside a nested ul is visited once for every enclosing ul, so
        // nested lists yield a group per enclosing list.
        List<Element> ulList = element.getElementsByTag("ul");

        for (Element ul : ulList) {
            List<Element> liList = ul.getElementsByTag("li");
            for (Element li : liList) {
                TrayGroup group = parseTray(li, extras);
                if (group != null) {
                    trays.add(group);
                }
            }
        }

        return trays;
    }

    /**
     * The href becomes the item id and the title attribute its description, with an empty string
     * when either is missing. The color key is the text before the first hyphen of the whole class
     * attribute. Example: class "math-on" gives the key "math" and sets highlight, because it
     * contains "-on". Since "-on" rules were removed from the map, a highlighted link takes its
     * color from another rule with the same prefix, such as ".math-box". A class with no hyphen,
     * or a prefix missing from extras, gives #000000.
     */
    private TrayItem parseTrayLink(Element element, HashMap<String, String> extras) {
        String id = element.attr("href");
        String description = element.attr("title");
        String label = element.wholeText().trim();
        boolean highlight = element.className().contains("-on");
        String bColor;

        String[] parts = element.className().trim().split("-");
        if (parts.length > 1) {
            String cls = parts[0];

            if (extras.containsKey(cls)) {
                bColor = extras.get(cls);
            } else {
                bColor = "#000000";
            }
        } else {
            bColor = "#000000";
        }

        return new TrayItem(id, label, description, bColor, highlight);
    }

    /**
     * Returns one (href, text) pair for every anchor that has an href inside a "list-group-item"
     * element. text() collapses inner whitespace, unlike wholeText. A list-group-item nested in
     * another one has its anchors added once for each enclosing item.
     */
    public List<Pair> parseMenuItems(String html) {
        Element parser = org.jsoup.Jsoup.parse(html);
        List<Pair> menuItems = new ArrayList<>();
        List<Element> serializedList = parser.getElementsByClass("list-group-item");

        for (Element parent : serializedList) {
            List<Element> links = parent.getElementsByTag("a");
            for (Element link : links) {
                if (link.hasAttr("href")) {
                    String href = link.attr("href");
                    String name = link.text().trim();

                    menuItems.add(new Pair(href, name));
                }
            }
        }

        return menuItems;
    }

    /**
     * Each constant's code is compared with the integer respCode of a result element from the
     * evaluated script.
     */
    public enum ResponseType {
        ERROR(0),
        EXTRAS(1),
        TRAY(2),
        INFO(3),
        CLOSE(4),
        SET(5);

        /**
         * Private, but the enclosing class can still read it directly in its comparisons.
         */
        private final int code;

        ResponseType(int code) {
            this.code =  code;
        }
    }

    /**
     * Error maps passed to onError in this class use one of three keys: "clean_error" for a
     * script-reported error, "JSONException" with the raw result, or "Exception" with a message.
     */
    public interface CourseListener {
        void onCourses(List<TrayDetail> courses, String id);
        void onError(HashMap<String, String> errors);
    }

    public interface SetDetailsListener {
        void onDetails(boolean selected, int students, String id);
        void onError(HashMap<String, String> errors);
    }

    public interface TrayListener {
        void onTray(CourseTray tray);
        void onError(HashMap<String, String> errors);
    }

    /**
     * Calls onTray once for each TRAY element, in array order. An ERROR element stops processing,
     * but groups already delivered through onTray stay delivered. The catch covers a failure to
     * read the asset or to start evaluation; getMessage may be null, and the map then holds a null
     * value.
     */
    public void fetchTrays(TrayListener trayListener, String content, Context context) {
        com.evgenii.jsevaluator.JsEvaluator runner = new com.evgenii.jsevaluator.JsEvaluator(context);
        try {
            runner.evaluate(readTrayParserScript(context) + "\n" + content, new com.evgenii.jsevaluator.interfaces.JsCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        // Starts empty, so a TRAY element that arrives before any EXTRAS element
                        // gets the default black for all its items.
                        HashMap<String, String> extras = new HashMap<>();
                        // A result that is not a JSON array throws JSONException, and the raw
                        // result string is passed to onError.
                        org.json.JSONArray jsonArray = new org.json.JSONArray(result);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Elements that are not objects come back as null and are skipped.
                            JSONObject wrapper = jsonArray.optJSONObject(i);

                            if (wrapper == null) {
                                continue;
                            }

                            // optInt returns 0 when respCode is missing or not numeric, so such an
                            // element is handled as ERROR.
                            int respCode = wrapper.optInt("respCode");

                            if (respCode == ResponseType.ERROR.code) {
                                String errTitle = wrapper.optString("title");
                                String errContent = wrapper.optString("content");

                                HashMap<String, String> errors = new HashMap<>();
                                // optString gives an empty string for missing fields, so an error
                                // with neither a title nor content reads ": ".
                                errors.put("clean_error", errTitle + ": " + errContent);

                                trayListener.onError(errors);
                                return;
                            } else if (respCode == ResponseType.TRAY.code) {
                                String type = wrapper.optString("id");
                                String displayName = wrapper.optString("title");
                                String description = wrapper.optString("description");
                                String html = wrapper.optString("content");
                                Element parser = org.jsoup.Jsoup.parse(html);

                                List<TrayGroup> trays = parseTrays(parser, extras);

                                CourseTray courseTray = new CourseTray(type, displayName, description, trays);
                                trayListener.onTray(courseTray);
                            } else if (respCode == ResponseType.EXTRAS.code) {
                                String extrasJSS = wrapper.optString("extras");
                                // Replaces the map rather than merging into it, so a second EXTRAS
                                // element discards the colors from the first.
                                extras = parseBackgroundStyles(extrasJSS);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        HashMap<String, String> errors = new HashMap<>();
                        errors.put("JSONException", result);
                        trayListener.onError(errors);
                    }
                }

                @Override
                public void onError(String error) {
                    HashMap<String, String> errors = new HashMap<>();
                    errors.put("Exception", error);
                    trayListener.onError(errors);
                }
            });
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            trayListener.onError(errors);
            e.printStackTrace();
        }
    }

    /**
     * Every "<<<CTID>>>" in the script is replaced with id before the content is appended; a null
     * id makes replace throw, which ends up in the outer catch. Only the first SET element is
     * delivered; ERROR elements are ignored here. If no SET element exists, onError gets "Unable
     * to parse details".
     */
    public void fetchSetDetails(SetDetailsListener setDetailsListener, String content, Context context, String id) {
        com.evgenii.jsevaluator.JsEvaluator runner = new com.evgenii.jsevaluator.JsEvaluator(context);
        try {
            String script = readTrayParserScript(context).replace("<<<CTID>>>", id) + "\n" + content;
            // debug text that is built but never output
            new StringBuilder().append("JS: ").append(script);
            runner.evaluate(script, new com.evgenii.jsevaluator.interfaces.JsCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        org.json.JSONArray jsonArray = new org.json.JSONArray(result);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject wrapper = jsonArray.optJSONObject(i);

                            if (wrapper == null) {
                                continue;
                            }

                            int respCode = wrapper.optInt("respCode");

                            if (respCode == ResponseType.SET.code) {
                                String type = wrapper.optString("id");
                                JSONObject params = wrapper.optJSONObject("params");
                                // getBoolean and getInt throw JSONException when the field is
                                // missing or of the wrong type, which sends the raw result to
                                // onError.
                                boolean selected = params.getBoolean("selected");
                                int signedUpStudents = params.getInt("signedUpStudents");

                                setDetailsListener.onDetails(selected, signedUpStudents, type);
                                return;
                            }
                        }

                        HashMap<String, String> errors = new HashMap<>();
                        errors.put("Exception", "Unable to parse details");
                        setDetailsListener.onError(errors);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        HashMap<String, String> errors = new HashMap<>();
                        errors.put("JSONException", result);
                        setDetailsListener.onError(errors);
                    }
                }

                @Override
                public void onError(String error) {
                    HashMap<String, String> errors = new HashMap<>();
                    errors.put("Exception", error);
                    setDetailsListener.onError(errors);
                }
            });
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            setDetailsListener.onError(errors);
            e.printStackTrace();
        }
    }

    /**
     * Calls onCourses once for each INFO element and stops at the first ERROR element. If the
     * array has neither kind, neither listener method is called.
     */
    public void fetchCourses(CourseListener courseListener, String content, Context context) {
        com.evgenii.jsevaluator.JsEvaluator runner = new com.evgenii.jsevaluator.JsEvaluator(context);
        try {
            runner.evaluate(readTrayParserScript(context) + "\n" + content, new com.evgenii.jsevaluator.interfaces.JsCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        List<TrayDetail> courses = new ArrayList<>();
                        org.json.JSONArray jsonArray = new org.json.JSONArray(result);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject wrapper = jsonArray.optJSONObject(i);

                            if (wrapper == null) {
                                continue;
                            }

                            int respCode = wrapper.optInt("respCode");

                            if (respCode == ResponseType.ERROR.code) {
                                String errTitle = wrapper.optString("title");
                                String errContent = wrapper.optString("content");

                                HashMap<String, String> errors = new HashMap<>();
                                errors.put("clean_error", errTitle + ": " + errContent);

                                courseListener.onError(errors);
                                return;
                            } else if (respCode == ResponseType.INFO.code) {
                                String type = wrapper.optString("id");
                                String html = wrapper.optString("content");

                                List<TrayDetail> coursesList = parseCourses(html);
                                courseListener.onCourses(coursesList, type);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        HashMap<String, String> errors = new HashMap<>();
                        errors.put("JSONException", result);
                        courseListener.onError(errors);
                    }
                }

                @Override
                public void onError(String error) {
                    HashMap<String, String> errors = new HashMap<>();
                    errors.put("Exception", error);
                    courseListener.onError(errors);
                }
            });
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            courseListener.onError(errors);
            e.printStackTrace();
        }
    }

    /**
     * Same script as fetchSetDetails, but an ERROR element stops processing and is reported, and
     * every SET element produces an onDetails call. There is no error fallback when no SET element
     * is present.
     */
    public void fetchSignUpState(SetDetailsListener setDetailsListener, String content, Context context, String id) {
        com.evgenii.jsevaluator.JsEvaluator runner = new com.evgenii.jsevaluator.JsEvaluator(context);
        try {
            String script = readTrayParserScript(context).replace("<<<CTID>>>", id) + "\n" + content;
            // debug text that is built but never output
            new StringBuilder().append("JS: ").append(script);
            runner.evaluate(script, new com.evgenii.jsevaluator.interfaces.JsCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        org.json.JSONArray jsonArray = new org.json.JSONArray(result);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject wrapper = jsonArray.optJSONObject(i);

                            if (wrapper == null) {
                                continue;
                            }

                            int respCode = wrapper.optInt("respCode");

                            if (respCode == ResponseType.ERROR.code) {
                                String errTitle = wrapper.optString("title");
                                String errContent = wrapper.optString("content");

                                HashMap<String, String> errors = new HashMap<>();
                                errors.put("clean_error", errTitle + ": " + errContent);

                                setDetailsListener.onError(errors);
                                return;
                            } else if (respCode == ResponseType.SET.code) {
                                String type = wrapper.optString("id");
                                JSONObject params = wrapper.optJSONObject("params");
                                boolean selected = params.getBoolean("selected");
                                int signedUpStudents = params.getInt("signedUpStudents");

                                setDetailsListener.onDetails(selected, signedUpStudents, type);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        HashMap<String, String> errors = new HashMap<>();
                        errors.put("JSONException", result);
                        setDetailsListener.onError(errors);
                    }
                }

                @Override
                public void onError(String error) {
                    HashMap<String, String> errors = new HashMap<>();
                    errors.put("Exception", error);
                    setDetailsListener.onError(errors);
                }
            });
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            setDetailsListener.onError(errors);
            e.printStackTrace();
        }
    }

    /**
     * Holds the class list passed in, by reference, plus a property-to-value map. Both getters
     * return the live collections, which parseBackgroundStyles fills and rewrites in place.
     */
    static class StyleEntry {
        private List<String> classNames;
        private HashMap<String, String> attributes;

        public StyleEntry(List<String> classNames) {
            this.classNames = classNames;
            attributes = new HashMap<>();
        }

        public HashMap<String, String> getAttributes() {
            return attributes;
        }

        public List<String> getClassNames() {
            return classNames;
        }
    }
}
