/*
 * Lets a scrolling view return the ScrollContainerView it is associated with.
 */
package com.cybetec.ui.container.interfaces;

import com.cybetec.ui.container.scroll.ScrollContainerView;

public interface IScrollContainer {

    ScrollContainerView getScrollContainerView();
}
