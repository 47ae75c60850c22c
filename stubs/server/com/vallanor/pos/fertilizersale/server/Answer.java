/*
 * Builds the answers of the replacement server that stands in for the fertilizer management server
 * (tests only): compact XML with no whitespace between tags, because the app's parsers take the
 * first text after each start tag. Elements with no text are left out.
 */
package com.vallanor.pos.fertilizersale.server;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class Answer {
    /** The status code of a refused request, unless the caller reads a more specific one. */
    public static final String FAILED = "1";

    /** The app's dates, as it sends and shows them. */
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final StringBuilder xml = new StringBuilder("<root>");

    public static Answer status(String statusCode) {
        return new Answer().add("statusCode", statusCode);
    }

    public static String failure(String statusCode, String description) {
        return status(statusCode).add("description", description).toString();
    }

    public Answer add(String tag, Object value) {
        String text = value == null ? "" : value.toString();
        if (!text.isEmpty()) xml.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
        return this;
    }

    public Answer open(String tag) {
        xml.append('<').append(tag).append('>');
        return this;
    }

    public Answer close(String tag) {
        xml.append("</").append(tag).append('>');
        return this;
    }

    /** Two decimals, as the app prints amounts and quantities. */
    public static String decimal(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    public String toString() {
        return xml + "</root>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
