/*
 * Gson adapter that writes Dates as "yyyy-MM-dd'T'HH:mm:ss" strings and reads them back. Reading
 * also accepts strings shorter than ten characters, which are taken as a duration in seconds and
 * added to the current time. A longer string that fails to parse is logged and yields null.
 */
package com.taldavik.trbuilder.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.taldavik.trbuilder.util.AppUtils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilDateSerializer implements JsonDeserializer, JsonSerializer<Date> {
    /**
     * Uses the default time zone and locale, so the text has no offset and depends on the device
     * settings.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                                        Locale.getDefault());

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseDate(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    /**
     * E.g. a short value whose parsed duration is 90 seconds gives now plus 90000 ms.
     */
    public Date parseDate(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
        Date dt = null;
        String strDate = json.getAsString();
        // A full date is at least ten characters (yyyy-MM-dd), so anything shorter cannot be one.
        if (strDate.length() < 10) {
            // short values are a duration in seconds counted from now
            dt = new Date(System.currentTimeMillis() + AppUtils.parseDuration(json.getAsString()) * 1000L);
        } else {
            try {
                dt = dateFormat.parse(strDate);
            } catch (ParseException ex) {
                // The exception is only logged, so callers receive null and must handle it.
                AppUtils.logException(ex);
            }
        }
        return dt;
    }
}
