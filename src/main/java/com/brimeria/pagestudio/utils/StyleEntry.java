/*
 * Holds one CSS rule as a selector, with one leading dot removed, and the declarations found
 * between its braces.
 */
package com.brimeria.pagestudio.utils;

/**
 * Represents a style with an associated selector
 */

public class StyleEntry {
    private String selector;
    private String style;
    
    /**
     * Only a single leading dot is stripped; the style is stored as given.
     */
    public StyleEntry(String selector, String style) {
        if(selector.charAt(0)== '.') {
            selector = selector.substring(1);
        }
        this.selector = selector;
        this.style = style;
    }

    /**
     * Parses text like .title{color:red} into selector title and style color:red. The text must
     * hold an opening brace followed later by a closing brace.
     */
    public StyleEntry(String newStyle) {
        String[] tmp = newStyle.split("[{]");
        selector = tmp[0];
        if (selector.charAt(0) == '.') {
            selector = selector.substring(1);
        }
        int closingBraceIndex = tmp[1].lastIndexOf('}');
        style = tmp[1].substring(0,closingBraceIndex);
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
