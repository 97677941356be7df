/*
 * Holds the portrait and landscape page variants for one group id.
 */
package com.cybetec.model.template.page;

public class SinglePageGroup {
	public int id;
	public Page portrait;
	public Page landscape;
}
