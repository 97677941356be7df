/*
 * Adds preference storage to typed fields. It takes shared preferences from the FieldManager
 * singleton and keeps a save flag that subclasses check before loading or writing.
 */
package com.cybetec.field.type;

import android.content.SharedPreferences;

import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;

public abstract class FieldCommonBase extends FieldTyped {

    /**
     * This is a field initializer, so the FieldManager singleton must be ready before any such
     * field is built.
     */
    protected SharedPreferences mPrefs = FieldManager.getInstance().getPrefs();
    protected boolean mSave;

    public FieldCommonBase(String name, boolean edit, FieldDataType dataType, boolean save)
    {
        super(name,edit,dataType);
        mSave = save;
    }

    public FieldCommonBase(FieldName name)
    {
        super(name);
        mSave = name.save;
    }

    protected String getPrefsKey()
    {
        // The key is the lowercase field name, so fields with the same name share one stored
        // value.
        return name;
    }
}
