/*
 * A saved, non-editable string field tied to a template tag's id and type. getTagValue reads that
 * tag from a data record, including secured values, and returns null when there is no record.
 */
package com.cybetec.field.type;

import com.cybetec.field.FieldDataType;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.Tag;

public class FieldTag extends FieldCommon {

    public int tagId;
    public int tagType;

    public FieldTag(String name, Tag tag)
    {
        super(name,false,FieldDataType.STRING,true);
        tagId = tag.id;
        tagType = tag.type;
    }

    public String getTagValue(Data data)
    {
        return (data != null) ? data.getTagValueEvenIfSecured(tagId) : null;
    }
}
