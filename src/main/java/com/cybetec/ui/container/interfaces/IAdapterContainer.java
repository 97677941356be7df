/*
 * Indexed access to child items: a count plus lookup by position.
 */
package com.cybetec.ui.container.interfaces;

public interface IAdapterContainer<T> {
    T getViewChildAt(int position);

    int getViewChildCount();
}
