/*
 * Masks values in YAML text line by line with a regular expression, without parsing the document.
 * A matching line whose key ends in a sensitive suffix keeps its indentation, list dash, quotes
 * and key, and its value is replaced by the fixed mask.
 */
package org.jalrenor.mc.support.bundle.collector.obfuscator;

import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Masks the value of every YAML key that ends (case ignored) in one of the sensitive suffixes;
 * the rest of the text, comments included, stays as it is.
 */
public class YamlObfuscator implements UnaryOperator<String> {
    public static final String OBFUSCATED_VALUE = "*****";
    /**
     * Group 1 is the indentation with an optional dash and opening quote, group 2 the key, group 3
     * the closing quote, colon and spacing, and group 4 the value without trailing blanks. For
     * example, "  db_password: x" gives key db_password and value x, while "shared:" does not
     * match.
     */
    private static final Pattern KEY_VALUE = Pattern.compile("^(\\s*(?:-\\s+)?[\"']?)([^\\s:#\"'][^:#\"']*?)([\"']?\\s*:[ \\t]+)(\\S.*?)\\s*$");

    private final Set<String> sensitiveSuffixes;

    public YamlObfuscator(Set<String> sensitiveSuffixes) {
        // Suffixes are lowercased once, so that each check compares lowercase text only.
        this.sensitiveSuffixes = sensitiveSuffixes.stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    }

    @Override
    public String apply(String yaml) {
        // lines() drops the terminators, so the joiner's suffix restores a final newline; CRLF
        // input comes back with LF only.
        return yaml.lines().map(this::maskLine).collect(Collectors.joining("\n", "", yaml.endsWith("\n") ? "\n" : ""));
    }

    private String maskLine(String line) {
        Matcher matcher = KEY_VALUE.matcher(line);
        // A value that starts with # is a comment, so a line such as "token: # none" is left
        // unchanged.
        if (!matcher.matches() || matcher.group(4).startsWith("#") || !isSensitive(matcher.group(2))) {
            return line;
        }
        return matcher.group(1) + matcher.group(2) + matcher.group(3) + OBFUSCATED_VALUE;
    }

    private boolean isSensitive(String key) {
        String lowerCase = key.trim().toLowerCase(Locale.ROOT);
        // Suffix match: with the suffix password, both password and db_Password are masked.
        return sensitiveSuffixes.stream().anyMatch(lowerCase::endsWith);
    }
}
