/*
 * Keeps one selected item out of a set of choices the subclass supplies through getValuesSet and,
 * when the field is marked to save, stores that selection in shared preferences as its position in
 * the set, under the field name. A code requested before the set exists is held and then applied
 * by onValuesSetAppears, after any saved position. A single-item set always yields its only item.
 */
package com.cybetec.field.type.combo;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;

import java.util.Iterator;
import java.util.Set;

public abstract class FieldCombo extends FieldBase implements ICombo {

    /**
     * Copied from the field definition; when false, preferences are never read or written.
     */
    private final boolean mSave;
    private FieldComboItem mValue;

    private String mInitValueCode;

    private String mHint;

    public FieldCombo(FieldName field) {
        super(field);
        mSave = field.save;
    }

    @Override
    public FieldComboItem getValue() {
        Set<FieldComboItem> set = getValuesSet();
        if (set != null) {
            // A single item is chosen automatically and any stored choice is dropped; otherwise
            // the stored item counts only while the set still holds it, matched by identity
            // because the item class defines no equals.
            if (set.size() == 1) {
                mValue = null;
                return (FieldComboItem) set.toArray()[0];
            }
            if (mValue != null && set.contains(mValue)) return mValue;
        }
        return null;
    }

    @Override
    public void setValue(FieldComboItem val) {
        mValue = val;
        saveValue();
    }

    private void saveValue() {
        if (mSave) {
            final SharedPreferences.Editor editor = FieldManager.getInstance().getPrefs().edit();
            if (mValue != null) {
                // position of the current value within the values set, -1 if absent
                int idx = -1;
                int i = 0;
                // The saved index assumes the set iterates in the same order when it is read back;
                // for example, the third item saves 2.
                for (Iterator<FieldComboItem> it = getValuesSet().iterator(); it.hasNext(); i++) {
                    if (it.next() == mValue) {
                        idx = i;
                        break;
                    }
                }
                if (idx != -1) {
                    editor.putInt(name, idx);
                } else {
                    editor.remove(name);
                }
            } else {
                editor.remove(name);
            }
            editor.commit();
        }
    }

    public void onValuesSetAppears() {
        // An index of -1 means nothing was saved; a pending code applied next overrides the
        // restored index.
        if (mSave) setDefaultValue(FieldManager.getInstance().getPrefs().getInt(name, -1));
        if (mInitValueCode != null) {
            setValueByCode(mInitValueCode);
            mInitValueCode = null;
        }
    }

    private void setDefaultValue(final int idx) {
        if (mSave && mValue == null) {
            final Set<FieldComboItem> set = getValuesSet();
            if (set == null) return;
            int size = set.size();

            // A stale index is ignored, for example 3 for a set of 3 items.
            if (size == 1 || idx < 0 || idx >= size) return;

            mValue = (FieldComboItem) set.toArray()[idx];
            saveValue();
        }
    }

    @Override
    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        mHint = hint;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getServerString() {
        FieldComboItem item = getValue();
        if (item != null) return item.code;
        else return "";
    }

    @Override
    public void clear() {
        setValue(null);
    }

    public boolean setValueByCode(String code) {
        final Set<FieldComboItem> set = getValuesSet();
        if (set != null) {
            for (FieldComboItem item : set) {
                if (item.code.equals(code)) {
                    // Returns true only when the selection changes; a match that is already
                    // selected, or no match at all, returns false.
                    if (mValue != item) {
                        setValue(item);
                        return true;
                    }
                    break;
                }
            }
        } else {
            // There is no set yet, so the code is deferred and false is returned.
            mInitValueCode = code;
        }
        return false;
    }

    @Override
    public String getValueString(ProductDataItem data) {
        if (getValue() != null) return getValue().name;
        else {
            Context c = NewManager.getInstance().getContext();
            Set<FieldComboItem> items = getValuesSet();
            if (items != null && items.size() > 0)
                return (mHint == null ? c.getString(R.string.cart_hint_def) : mHint);
            else return c.getString(R.string.cart_hint_empty);
        }
    }

}
