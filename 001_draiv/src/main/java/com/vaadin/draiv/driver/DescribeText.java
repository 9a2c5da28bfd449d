package com.vaadin.draiv.driver;

/**
 * Text escaping for {@link Describe} lines, so every attribute value stays on its line and inside
 * its quotes.
 */
final class DescribeText {

    private DescribeText() {
    }

    /**
     * Escapes text that is written between literal double quotes: backslash, double quote, newline
     * and carriage return. Single quotes stay as they are.
     */
    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                default -> out.append(ch);
            }
        }
        return out.toString();
    }

    /** The value in double quotes, escaped: {@code New task} gives {@code "New task"}. */
    static String quoteValue(String value) {
        return '"' + escape(value) + '"';
    }
}
