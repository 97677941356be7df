/*
 * Contract for duplicated-item sources that can report whether any items are left.
 */
package com.cybetec.calc.page;

interface IDuplicate {
	public boolean isEmpty();
}
