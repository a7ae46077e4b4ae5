/*
 * Wraps a StringBuilder so that strings StringUtils.isEmpty flags are skipped while ints are
 * always appended; each append returns this for chaining.
 */
package com.ralderia.app.util;

public class TextBuilder {

    StringBuilder buffer = new StringBuilder();

    public TextBuilder() {
    }

    public TextBuilder appendText(String text) {
        if (!StringUtils.isEmpty(text)) {
            buffer.append(text);
        }
        return this;
    }
    
    public TextBuilder append(String text) {
        return appendText(text);
    }

    public TextBuilder appendInt(int val) {
        buffer.append(val);
        return this;
    }
    
    @Override
    public String toString() {
        // appendText("a").appendInt(5) gives "a5".
        return buffer.toString();
    }
}
