/*
 * Gson adapter that parses a JSON string of year, month, day, hour and minute into a Date in the
 * device's default locale; a string that does not match gives null instead of failing the whole
 * parse.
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

class DateDeserializer implements JsonDeserializer<Date> {
    final HomeworkResponseHandler handler;
    final DateFormat format;

    DateDeserializer(final HomeworkResponseHandler handler) {
        this.handler = handler;
        this.format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    }

    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT,
                            final JsonDeserializationContext context) {
        try {
            // DateFormat.parse only needs a matching prefix, so extra text after the minutes is
            // ignored.
            return this.format.parse(json.getAsString());

        } catch (final ParseException e) {
            return null;
        }
    }
}
