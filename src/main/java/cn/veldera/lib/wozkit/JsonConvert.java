/*
 * Shared JSON conversion over one ObjectMapper, configured once at class load and reused by every
 * call. Unknown properties are ignored during reading, even for classes without their own
 * annotation. Parse and write errors surface as JsonProcessingException to the caller.
 */
package cn.veldera.lib.wozkit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class JsonConvert {
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJson(Object obj) throws JsonProcessingException {
        return mapper.writeValueAsString(obj);
    }

    public static <T> T toBean(String json, Class<T> clz) throws JsonProcessingException {
        return mapper.readValue(json, clz);
    }

    public static Map<String, Object> toMap(String json) throws JsonProcessingException {
        // The TypeReference keeps the generic type, so the result is a Map; nested JSON objects
        // come back as maps and arrays as lists.
        return mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
    }
}
