/*
 * Plain holder for one comment's text fields, whose id starts empty rather than null.
 */
package com.cybetec.services.data.comment;

class Comment {

    String id = "";
    String description;
    String number;
    String author;
    String title;
    String pubDate;
    String parentNumber;
    String parentId;
    String key;
}
