/*
 * Single callback that passes an integer linked-focus value to implementing views.
 */
package com.cybetec.ui.container.interfaces;

public interface IDynamicFocusView  {
    public void onDynamicFocusChanged(int linkedFocus);
}
