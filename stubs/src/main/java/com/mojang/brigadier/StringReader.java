// Stand-in for Brigadier: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readWhile(String allowed) {
        int start = cursor;
        while (canRead() && (allowed == null ? isAllowedInUnquotedString(peek()) : allowed.indexOf(peek()) >= 0)) skip();
        return string.substring(start, cursor);
    }

    /**
     * Each call makes a new exception type, unlike Brigadier's reader, which throws its built-in
     * types, so a caller comparing getType() against those never gets a match here.
     */
    private CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(this);
    }

    private CommandSyntaxException invalid(String format, String value, int start) {
        cursor = start;
        return new DynamicCommandExceptionType(v -> new LiteralMessage(String.format(format, v))).createWithContext(this, value);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readWhile("0123456789-.");
        if (number.isEmpty()) throw error("Expected integer");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw invalid("Invalid integer '%s'", number, start);
        }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String number = readWhile("0123456789-.");
        if (number.isEmpty()) throw error("Expected long");
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            throw invalid("Invalid long '%s'", number, start);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readWhile("0123456789-.");
        if (number.isEmpty()) throw error("Expected double");
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw invalid("Invalid double '%s'", number, start);
        }
    }

    public String readUnquotedString() { return readWhile(null); }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') throw error("Expected quote to start a string");
        skip();
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw invalid("Invalid escape sequence '\\%s' in quoted string", String.valueOf(c), cursor);
                }
                sb.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString();
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) throw error("Expected bool");
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        throw invalid("Invalid bool, expected true or false but found '%s'", value, start);
    }
}
