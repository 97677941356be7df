/*
 * Contract for a single-choice field: its choices, the selected item, a hint and a title.
 */
package com.cybetec.field.type.combo;

import java.util.Set;

public interface ICombo {

    Set<FieldComboItem> getValuesSet();

    FieldComboItem getValue();

    void setValue(FieldComboItem val);

    String getHint();

    String getTitle();

}
