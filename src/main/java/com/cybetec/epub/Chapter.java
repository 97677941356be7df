/*
 * Node of the chapter tree. addChild creates the list on first use, so a leaf has null children.
 * reset clears only the book number, file position and data, keeping title, anchor and the tree
 * itself.
 */
package com.cybetec.epub;

import com.cybetec.model.data.ExternalData;

import java.util.ArrayList;
import java.util.List;

class Chapter {
    String title;
    int number;
    int bookNumber;
    String anchor;
    int filePosition;
    List<Chapter> children;
    ExternalData data;

    void addChild(Chapter child) {
        if (children == null) {
            children = new ArrayList<Chapter>();
        }
        children.add(child);
    }

    void reset() {
        bookNumber = 0;
        filePosition = 0;
        data = null;
    }
}
