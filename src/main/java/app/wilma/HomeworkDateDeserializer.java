/*
 * Gson adapter that reads homework dates as text in the pattern year-month-day, then hours and
 * minutes, using the default locale.
 */
package app.wilma;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class HomeworkDateDeserializer implements JsonDeserializer<Date> {

    final HomeworkPostResponseCallback responseCallback;
    final DateFormat format;

    HomeworkDateDeserializer(HomeworkPostResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        this.format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // A value that does not match gives null instead of failing the whole parse; text
            // after the minutes is ignored, since DateFormat.parse reads from the start and need
            // not use the whole string.
            return format.parse(json.getAsString());
        } catch (ParseException e) {
            return null;
        }
    }
}
