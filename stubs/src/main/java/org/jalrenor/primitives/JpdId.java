// Stands for the maker's primitives library: the id of a platform deployment (JPD), "JPD-<n>".
package org.jalrenor.primitives;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class JpdId {

    private static final String PREFIX = "JPD-";
    private static final Pattern PATTERN = Pattern.compile("^JPD-([0-9]+)$");

    private final long key;

    private JpdId(long key) {
        this.key = key;
    }

    public static JpdId of(long key) {
        if (key < 0) {
            throw new IllegalArgumentException(MessageFormat.format("Invalid JPD key: {0}", String.valueOf(key)));
        }
        return new JpdId(key);
    }

    public static JpdId of(String value) throws InvalidJpdIdException {
        return parse(value).orElseThrow(() -> new InvalidJpdIdException(
                MessageFormat.format("Invalid JPD id: {0}. Expected the form JPD-<number>.", value)));
    }

    public static Optional<JpdId> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        Matcher matcher = PATTERN.matcher(value);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new JpdId(Long.parseLong(matcher.group(1))));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    public long getKey() {
        return key;
    }

    public String getValue() {
        return PREFIX + key;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
