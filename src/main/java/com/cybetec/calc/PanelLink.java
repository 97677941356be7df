/*
 * Pairs a fixed panel id and position with an article string that stays reassignable.
 */
package com.cybetec.calc;

/**
 * Link to an article inside a panel.
 */
public class PanelLink 
{
	public final int panelId;
	public final int position;
	public String article;


	public PanelLink(int panelId, String article, int position) 
	{
		this.panelId = panelId;
		this.position = position;
		this.article = article;
	}
	
	/**
	 * Position defaults to 0.
	 */
	public PanelLink(int panelId, String article) 
	{
		this.panelId = panelId;
		this.article = article;
		this.position = 0;
	}
}
