/*
 * Wraps a parsed Comment as external data keyed by its id, and exposes each comment field through
 * a numeric tag lookup.
 */
package com.cybetec.services.data.comment;

import android.text.TextUtils;

import com.cybetec.model.data.ExternalData;

public class CommentData extends ExternalData {

    private Comment comment;

    public CommentData(Comment comment) {
    	super(comment.id);
        this.comment = comment;
    }

    @Override
    public String getExternalTagData(int tag) {    	
        // Each tag maps to one Comment field, and an empty or null field comes back as null. Tags
        // 2 and 12 both return the description, and any unlisted tag returns null.
        switch (tag) {
        case 10:
            return TextUtils.isEmpty(comment.author) ? null : comment.author;
        case 8:
            return TextUtils.isEmpty(comment.pubDate) ? null : comment.pubDate;
        case 3:
            return TextUtils.isEmpty(comment.title) ? null : comment.title;
        case 2:
        case 12:
            return TextUtils.isEmpty(comment.description) ? null : comment.description;
        case 9:
            return TextUtils.isEmpty(comment.number) ? null : comment.number;
        case 4:
            return TextUtils.isEmpty(comment.parentNumber) ? null : comment.parentNumber;
        // The story key is returned as is, without the empty-to-null step that the other fields
        // get.
        case 19:
        	return comment.key;
        default:
            return null;
        }
    }
}
