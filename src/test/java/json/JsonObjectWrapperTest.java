package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.json.JSONException;
import org.junit.Test;

/** The widget settings are saved as toString() and read back; parsers walk nested wrappers. */
public class JsonObjectWrapperTest {

    @Test
    public void settingsSurviveTheRoundTrip() throws JSONException {
        JsonArray modes = new JsonArray();
        modes.put("upcoming");
        modes.put("graded");
        JsonObjectWrapper saved = new JsonObjectWrapper();
        saved.put("itembg", "#112233");
        saved.put("modes", modes);
        saved.putBoolean("childaccount", true);
        JsonObjectWrapper read = new JsonObjectWrapper(saved.toString());
        assertEquals("#112233", read.getString("itembg"));
        assertTrue(read.getBoolean("childaccount"));
        assertEquals("graded", read.getArray("modes").getString(1));
    }

    @Test
    public void nestedValuesAreWrappers() throws JSONException {
        JsonObjectWrapper json = new JsonObjectWrapper("{\"12\":{\"0\":{\"kortti\":7}},\"list\":[{\"Id\":3}]}");
        assertTrue(json.get("12") instanceof JsonObjectWrapper);
        assertEquals(7, json.getJsonObject("12").getJsonObject("0").getInt("kortti"));
        assertEquals(3, json.getJsonArray("list").getJsonObject(0).getInt("Id"));
    }

    @Test(expected = JSONException.class)
    public void aMissingKeyThrowsJsonException() {
        new JsonObjectWrapper().getString("id");
    }
}
