/*
 * Turns a CSV file into a file of JSON lines: the first line gives the keys, and each later
 * non-empty line becomes one object mapping those keys to that line's fields, split by parseLine.
 */
package org.syrorio.sc.repo;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CSVUtil {
    /**
     * Writes one JSON object a line for each row of the CSV file, keyed by the names in its header
     * row. Fields may be quoted, with "" for a quote inside.
     */
    static void convertToJson(String csvPath, String jsonPath) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(csvPath), StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>();
        // An empty CSV file still produces an output file, with no lines in it.
        if (!lines.isEmpty()) {
            List<String> header = parseLine(lines.get(0));
            for (String line : lines.subList(1, lines.size())) {
                if (line.isEmpty()) continue;
                List<String> fields = parseLine(line);
                JsonObject row = new JsonObject();
                // Fields past the header's length are dropped and missing ones become ""; with a
                // repeated header name, addProperty keeps the later field.
                for (int i = 0; i < header.size(); i++) {
                    row.addProperty(header.get(i), i < fields.size() ? fields.get(i) : "");
                }
                out.add(row.toString());
            }
        }
        Files.write(Paths.get(jsonPath), out, StandardCharsets.UTF_8);
    }

    /**
     * Splits one line on commas outside quotes, with a flag that each lone quote toggles; inside
     * quotes a doubled quote becomes one, so "8""5" gives 8"5.
     */
    private static List<String> parseLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so an empty line yields one empty field and a trailing
        // comma yields a trailing "".
        fields.add(field.toString());
        return fields;
    }
}
