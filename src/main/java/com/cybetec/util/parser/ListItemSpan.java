package com.cybetec.util.parser;

/**
 * Marks the text of one list item, bullet included, as HtmlFixedParser writes it; TextFormatter
 * indents the wrapped lines of the marked text.
 */
public class ListItemSpan {
}
