/*
 * Groups pages by their group number, keeping one portrait and one landscape page per group, and
 * picks the page for a given group and orientation, falling back to a linked group or the first
 * group.
 */
package com.cybetec.model.template.page;

import java.util.ArrayList;

public class SinglePage {
	public int id;

	private final ArrayList<SinglePageGroup> mGroups = new ArrayList<SinglePageGroup>();

	/**
	 * Finds the group with the page's group id or appends a new one. DISPLAY_BOTH fills both
	 * slots, and a later page for the same slot replaces the earlier one.
	 */
	public void addPage(final Page page) {
		SinglePageGroup group = null;
		for (int i = 0; i < mGroups.size(); i++) {
			group = mGroups.get(i);
			if (group.id == page.m.group)
				break;
			group = null;
		}

		if (group == null) {
			group = new SinglePageGroup();
			group.id = page.m.group;
			mGroups.add(group);
		}

		if (page.m.display != Page.DISPLAY_LANDSCAPE) {
			group.portrait = page;
		}
		if (page.m.display != Page.DISPLAY_PORTRAIT) {
			group.landscape = page;
		}
	}

	/**
	 * Within a group the requested orientation is preferred, with the other slot as fallback. An
	 * exact group match wins; otherwise the first group matching link is used, or the very first
	 * group when link is 0. Example: groups 1, 2, 3 with group 5 and link 2 return group 2's page.
	 * May return null.
	 */
	public Page findPage(final int group, final int orientation, final int link) {
		Page pageG = null;
		Page pageL = null;

		for (int i = 0; i < mGroups.size(); i++) {
			final SinglePageGroup g = mGroups.get(i);
			if (g.id == group || pageL == null) {
				Page p = null;
				if (orientation == Page.DISPLAY_LANDSCAPE) {
					if (g.landscape != null) {
						p = g.landscape;
					} else {
						p = g.portrait;
					}
				} else {
					if (g.portrait != null) {
						p = g.portrait;
					} else {
						p = g.landscape;
					}
				}

				if (g.id == group) {
					pageG = p;
				}
				if (pageL == null && (link == 0 || g.id == link)) {
					pageL = p;
				}
			}
		}
		return pageG == null ? pageL : pageG;
	}

	/**
	 * Cycles through groups in insertion order: with groups 1, 2, 3, group 3 gives 1, and an
	 * unknown group is returned unchanged.
	 */
	public int findNextGroup(final int group) {
		int count = mGroups.size();
		for (int i = 0; i < count; i++) {
			if (mGroups.get(i).id == group) {
				if (i < --count) {
					return mGroups.get(i + 1).id;
				}
				return mGroups.get(0).id;
			}
		}
		return group;
	}
}
