/*
 * Stores the three values as given; nothing checks that the range fits the text, e.g. "cat" at 4
 * should span 4 to 7.
 */
package com.cybetec.util.text;

/**
 * A word found in a text: the word and where it is (start inclusive, end exclusive).
 */
public class Word {
  public final String text;
  public final int start;
  public final int end;

  public Word(String text, int start, int end) {
    this.text = text;
    this.start = start;
    this.end = end;
  }
}
