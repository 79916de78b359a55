// Part of the launcher (stubs/host/launcher): splits a command line into words, "quoted strings"
// (with \" and \\) kept whole.
package launcher;

import java.util.ArrayList;
import java.util.List;

final class Parser {
    static final class Token {
        final String text;
        final boolean quoted;

        Token(String text, boolean quoted) {
            this.text = text;
            this.quoted = quoted;
        }

        boolean is(String word) {
            return !quoted && text.equals(word);
        }
    }

    static List<Token> tokens(String line) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) i++;
                    text.append(line.charAt(i));
                }
                if (i >= line.length()) throw new IllegalArgumentException("unclosed quote");
                i++;
                tokens.add(new Token(text.toString(), true));
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) i++;
                tokens.add(new Token(line.substring(start, i), false));
            }
        }
        if (tokens.isEmpty()) throw new IllegalArgumentException("empty command");
        return tokens;
    }
}
