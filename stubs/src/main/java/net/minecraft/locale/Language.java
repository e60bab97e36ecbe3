// Stand-in for Minecraft's Language: German translations read from the lang files on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's default language loads en_us.json from the minecraft assets, but this stub always
 * serves German texts, with the Dorrovio file read after the game's.
 */
public final class Language {
    /** Loaded in this order; a later file overrides keys of an earlier one. */
    private static final String[] FILES = {"assets/minecraft/lang/de_de.json", "assets/dorrovio/lang/de_de.json"};
    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = Map.copyOf(entries); }

    /** The language, loading the lang files at the first call. */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
                l = instance;
            }
        }
        return l;
    }

    private static Language load() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = Language.class.getClassLoader();
        Map<String, String> all = new HashMap<>();
        for (String file : FILES) {
            try (InputStream in = cl.getResourceAsStream(file)) {
                if (in != null) all.putAll(parseFlatJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable or malformed lang file fails the whole load here, while the game's
                // default loader logs such an error and goes on.
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
        return new Language(all);
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    public boolean has(String key) { return entries.containsKey(key); }

    /** Parses a flat JSON object whose values are strings (numbers, true, false and null are kept as their text). */
    static Map<String, String> parseFlatJson(String json) {
        Map<String, String> out = new HashMap<>();
        int[] pos = {skip(json, 0)};
        expect(json, pos, '{');
        if (peek(json, pos) == '}') return out;
        while (true) {
            String key = string(json, pos);
            expect(json, pos, ':');
            String value = peek(json, pos) == '"' ? string(json, pos) : bare(json, pos);
            // Values are stored unchanged, but the game rewrites format codes such as %d or %.2f
            // to %s.
            out.put(key, value);
            char c = peek(json, pos);
            pos[0]++;
            if (c == '}') break;
            if (c != ',') throw new IllegalArgumentException("Expected , or } at " + (pos[0] - 1));
        }
        if (skip(json, pos[0]) != json.length()) throw new IllegalArgumentException("Text after the object at " + pos[0]);
        return out;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static char peek(String s, int[] pos) {
        pos[0] = skip(s, pos[0]);
        if (pos[0] >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
        return s.charAt(pos[0]);
    }

    private static void expect(String s, int[] pos, char c) {
        if (peek(s, pos) != c) throw new IllegalArgumentException("Expected " + c + " at " + pos[0]);
        pos[0]++;
    }

    private static String bare(String s, int[] pos) {
        int start = pos[0];
        while (pos[0] < s.length() && ",}".indexOf(s.charAt(pos[0])) < 0 && !Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
        String v = s.substring(start, pos[0]);
        if (v.isEmpty() || v.startsWith("{") || v.startsWith("[")) throw new IllegalArgumentException("Not a flat value at " + start);
        return v;
    }

    private static String string(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos[0] >= s.length()) throw new IllegalArgumentException("Unterminated string");
            char c = s.charAt(pos[0]++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos[0] >= s.length()) throw new IllegalArgumentException("Unterminated escape");
            char e = s.charAt(pos[0]++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    if (pos[0] + 4 > s.length()) throw new IllegalArgumentException("Short \\u escape");
                    sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                }
                case '"', '\\', '/' -> sb.append(e);
                default -> throw new IllegalArgumentException("Bad escape \\" + e);
            }
        }
    }
}
