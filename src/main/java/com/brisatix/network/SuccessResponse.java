package com.brisatix.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brisatix.objects.MemberObject;

import java.lang.reflect.Type;
import java.util.Map;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

/**
 * Converter of every reply: parses the common envelope and keeps the type of the declared
 * callback, so MyCallback can parse the payload into it. Request bodies are written as JSON.
 */
public class SuccessResponse extends GsonConverter {

    public SuccessResponse() {
        // A default Gson, so Java field names must match the JSON keys exactly.
        super(new Gson());
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // Every reply is read as the envelope whatever the callback declares; data stays a raw
        // JsonElement until the payload is parsed.
        SuccessRequestResponse response = (SuccessRequestResponse) super.fromBody(body, SuccessRequestResponse.class);
        response.type = type;
        return response;
    }

    /**
     * The common envelope {status, data, me, errors}
     */
    public static class SuccessRequestResponse {

        public boolean status;
        public MemberObject me;
        public JsonElement data;
        public Map<String, String> errors;
        /**
         * Set by the converter, not parsed.
         */
        public transient Type type;
    }
}
