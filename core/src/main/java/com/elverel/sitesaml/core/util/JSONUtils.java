package com.elverel.sitesaml.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.sitesaml.shared.model.SiteSAMLException;

import java.io.IOException;
import java.util.Map;

public class JSONUtils {

    /**
     * Shared by all threads. ObjectMapper is thread-safe only as long as it is not reconfigured
     * after first use.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * Converts the passed object to a JSON string.
     *
     * @return a JSON String
     */
    public static String serialize(Object value) throws SiteSAMLException {
        try {
            return JSON_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new SiteSAMLException("Unable to convert object to JSON string", e);
        }
    }

    /**
     * Parses the JSON string into a Map.
     *
     * @return a Map of String keys to String values
     */
    public static Map<String, String> parseAsStringMap(String jsonString) throws SiteSAMLException {
        // The JSON text "null" yields null. Values that cannot be read as strings raise
        // SiteSAMLException.
        try {
            return JSON_MAPPER.readValue(jsonString, new TypeReference<Map<String, String>>(){});
        } catch (IOException e) {
            throw new SiteSAMLException("Unable to parse JSON string into a Map", e);
        }
    }

    /**
     * Parses the JSON string to an instance of the given type.
     *
     * @return an instance of <code>type</code> or null
     */
    public static <T> T parseStringAsType(String jsonString, Class<T> type) {
        // Returns null for the JSON text "null". Parse failures raise SiteSAMLException, which is
        // unchecked.
        try {
            return JSON_MAPPER.readValue(jsonString, type);
        } catch (IOException e) {
            throw new SiteSAMLException("Unable to parse JSON string into type", e);
        }
    }
}
