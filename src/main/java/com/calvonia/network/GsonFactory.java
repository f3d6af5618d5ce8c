/*
 * Builds a lenient Gson in which boxed Integer and Float values are written as JSON strings and
 * read from either strings or numbers. Each type gets its own adapter: a JSON null reads as null,
 * and text that does not parse reads as 0 instead of failing.
 */
package com.calvonia.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class GsonFactory {

    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Integer.class,
                new TypeAdapter<Integer>() {
                    @Override
                    public void write(JsonWriter out, Integer value)
                            throws IOException {
                        writeInteger(out, value);
                    }

                    @Override
                    public Integer read(JsonReader in) throws IOException {
                        return readInteger(in);
                    }

                    public void writeInteger(JsonWriter writer, Integer value)
                            throws IOException {
                        // Example: 7 is written as the string "7", not the number 7; a null value
                        // is written as JSON null.
                        writer.value(value == null ? null : String.valueOf(value));
                    }

                    public Integer readInteger(JsonReader reader)
                            throws IOException {
                        // The null token must be consumed with nextNull, or the reader stays on it
                        // and the next read fails.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                            return null;
                        }
                        try {
                            // nextString also returns number tokens as text, so both 12 and "12"
                            // give 12; "12.5" or "abc" throw and end in 0 below.
                            return Integer.valueOf(reader.nextString());
                        } catch (NumberFormatException e) {
                        }
                        return 0;
                    }
                });

        builder.registerTypeAdapter(Float.class,
                new TypeAdapter<Float>() {
                    @Override
                    public void write(JsonWriter out, Float value)
                            throws IOException {
                        writeFloat(out, value);
                    }

                    @Override
                    public Float read(JsonReader in) throws IOException {
                        return readFloat(in);
                    }

                    public void writeFloat(JsonWriter writer, Float value)
                            throws IOException {
                        writer.value(value == null ? null : String.valueOf(value));
                    }

                    public Float readFloat(JsonReader reader)
                            throws IOException {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                            return null;
                        }
                        try {
                            // Same as for Integer, but "1.5" parses to 1.5; only text that is not
                            // a float gives 0.
                            return Float.valueOf(reader.nextString());
                        } catch (NumberFormatException e) {
                        }
                        return (float) 0;
                    }
                });
        // Lenient parsing accepts JSON that strict mode rejects, such as unquoted names or
        // single-quoted strings.
        builder.setLenient();

        return builder.create();
    }
}
