/*
 * Field-bound view contract: refresh, key matching, upload string or FieldBase, and clearing on
 * page open or upload.
 */
package com.cybetec.ui.container.interfaces;

import com.cybetec.field.type.FieldBase;

public interface IFieldView {

    public void onUpdate();

    public String passField(boolean upload);

    public boolean hasKey(String fieldKey);
    public FieldBase getFieldToUpload();
    void clearFieldOnPageOpen();
    void clearFieldOnUpload();
}
