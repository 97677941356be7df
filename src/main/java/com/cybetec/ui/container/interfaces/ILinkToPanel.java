/*
 * Callback for a linked panel change, given as panel index, two page numbers and a page id.
 */
package com.cybetec.ui.container.interfaces;

public interface ILinkToPanel {
    public void onLinkedPanelChanged(int panel,int pagenum,int platfromPageNumber,String pageId);
}
