package io.bitbucket.gofrank.idp.runtime.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Mapper {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Mapper() {
    }

    /**
     * Used while logging error responses, so it never throws: a value Jackson cannot write comes
     * back in its string form. An unread response entity is a stream, and its text is given.
     */
    public static String toJson(Object value) {
        try {
            if (value instanceof InputStream stream)
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }
}
