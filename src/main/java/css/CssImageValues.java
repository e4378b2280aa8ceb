/*
 * Tells whether a CSS value, after trimming, is the keyword none or a url(...) form.
 */
package css;

import com.helger.commons.string.StringHelper;

public final class CssImageValues {

    public static boolean isNoneOrUrl(String cssValue) {
        cssValue = StringHelper.trim(cssValue);
        if (StringHelper.hasNoText(cssValue)){
            return false;
        }
        // Case-sensitive, so NONE yields false.
        if (cssValue.equals("none")) {
            return true;
        }
        // Length over 5 needs text between url( and ): url() has length 5 and fails, url(a) has 6
        // and passes.
        if (cssValue.length() > 5 && cssValue.startsWith("url(") && cssValue.endsWith(")")) {
            return true;
        }
        return false;
    }

    private CssImageValues() {}

    private static final CssImageValues INSTANCE = new CssImageValues();

}
