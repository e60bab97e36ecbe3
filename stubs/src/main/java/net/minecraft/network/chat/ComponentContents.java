// Stand-in for Minecraft's ComponentContents: the own text of a component, literal or translated.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;

public interface ComponentContents {
    /** The plain text of this contents (for a translatable: translated now, with its arguments filled in). */
    String text();

    record Literal(String text) implements ComponentContents {
        public Literal {
            Objects.requireNonNull(text, "null text");
        }

        @Override
        public String toString() { return "literal{" + text + "}"; }
    }

    /** A language key; %s and %n$s in the translation take the arguments' strings, %% is a percent sign. */
    record Translatable(String key, Object[] args) implements ComponentContents {
        public Translatable {
            Objects.requireNonNull(key, "null key");
            args = args.clone();
        }

        @Override
        public String text() { return format(Language.getInstance().getOrDefault(key), args); }

        @Override
        public boolean equals(Object o) { return o instanceof Translatable t && t.key.equals(key) && Arrays.equals(t.args, args); }

        @Override
        public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }

        @Override
        public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }

        static String format(String pattern, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int next = 0;
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if (c != '%' || i + 1 >= pattern.length()) {
                    sb.append(c);
                    continue;
                }
                char d = pattern.charAt(i + 1);
                if (d == '%') {
                    sb.append('%');
                    i++;
                } else if (d == 's') {
                    sb.append(arg(args, next++, "%s"));
                    i++;
                } else {
                    int j = i + 1;
                    while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                    if (j > i + 1 && pattern.startsWith("$s", j)) {
                        String spec = pattern.substring(i, j + 2);
                        sb.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1, spec));
                        i = j + 1;
                    } else {
                        sb.append(c);
                    }
                }
            }
            return sb.toString();
        }

        private static String arg(Object[] args, int i, String placeholder) {
            // An index out of range leaves just this placeholder in the text; Minecraft instead
            // shows the whole translation unformatted, and does the same for any unsupported %
            // sequence, which this stub copies through as is.
            if (i < 0 || i >= args.length) return placeholder;
            Object a = args[i];
            return a instanceof Component comp ? comp.getString() : String.valueOf(a);
        }
    }
}
