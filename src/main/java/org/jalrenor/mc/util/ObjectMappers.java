/*
 * Builds a JSON ObjectMapper by taking the mapper from the common factory and registering two
 * modules on it. One module trims surrounding whitespace from single-line string values during
 * deserialization. The other reads and writes StringValueDto as a bare JSON string rather than as
 * an object.
 */
package org.jalrenor.mc.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.api.dto.StringValueDto;
import org.jalrenor.mc.common.util.StringUtils;

@UtilityClass
public final class ObjectMappers {

    public static ObjectMapper objectMapper() {
        ObjectMapper objectMapper = org.jalrenor.mc.common.util.ObjectMappers.objectMapper();
        objectMapper.registerModule(new StringTrimModule());
        objectMapper.registerModule(new StringValueDtoModule());
        return objectMapper;
    }

    //trim surrounding whitespace from single-line strings; multiline strings are kept as is
    private static class StringTrimModule extends SimpleModule {
        StringTrimModule() {
            // Replaces the String deserializer for this mapper, so String-typed values it reads
            // pass through this trimming rule.
            addDeserializer(String.class, new StdScalarDeserializer<>(String.class) {
                @Override
                public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                    String value = parser.getValueAsString();
                    // Example: "  abc  " becomes "abc", while a value that isMultilineString
                    // accepts is returned untouched, including its leading and trailing spaces.
                    return StringUtils.isMultilineString(value) ? value : org.springframework.util.StringUtils.trimWhitespace(value);
                }
            });
        }
    }

    public static class StringValueDtoModule extends SimpleModule {
        StringValueDtoModule() {
            addDeserializer(StringValueDto.class, new JsonDeserializer<>() {
                @Override
                public StringValueDto deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                    // Reads the current token as a String, so the JSON string "x" becomes a
                    // StringValueDto wrapping x, and that text goes through the trimming
                    // deserializer above.
                    String value = parser.readValueAs(String.class);
                    return new StringValueDto(value);
                }
            });

            addSerializer(StringValueDto.class, new JsonSerializer<>() {
                @Override
                public void serialize(StringValueDto dto, JsonGenerator jsonGenerator,
                                      SerializerProvider serializerProvider) throws IOException {
                    // Writes only the wrapped value, so serialization and deserialization
                    // round-trip the same JSON text.
                    jsonGenerator.writeString(dto.getValue());
                }
            });
        }
    }
}
