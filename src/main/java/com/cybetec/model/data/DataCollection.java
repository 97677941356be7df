/*
 * Abstract ordered set of records belonging to a Template model, with lookups of the previous or
 * next record id around a given id. The cyclic flag decides whether navigation wraps at the ends.
 */
package com.cybetec.model.data;

import java.util.List;

public abstract class DataCollection
{
	public static final int FIRST_PART = 0;
	public static final int WHOLE = Integer.MAX_VALUE;
	public static final int ALL_LOADED = -1;
	protected Template model;

	DataCollection(Template model)
	{
		this.model = model;
	}

	abstract List<Data> getReadyData();
	abstract int getArticlesCount();
	abstract String findPrevArticle(String id, boolean cyclic);
	abstract String findPrevReadyArticle(String id, boolean cyclic);
	abstract String findNextArticle(String id, boolean cyclic);
	abstract String findNextReadyArticle(String id, boolean cyclic);
}
