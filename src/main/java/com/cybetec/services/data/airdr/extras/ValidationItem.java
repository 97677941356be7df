/*
 * Records whether notes and amount are present; the no-argument form starts both true so append
 * can AND in each item's flags, and one item lacking notes makes the whole result invalid.
 */
package com.cybetec.services.data.airdr.extras;

public class ValidationItem {
	
	private boolean notes, amount;
	
	ValidationItem() {
		this.notes = true;
		this.amount = true;
	}

	ValidationItem(boolean notes, boolean amount) {
		this.notes = notes;
		this.amount = amount;
	}
	
	void append(ValidationItem it) {
		this.notes &= it.notes;
		this.amount &= it.amount;
	}

	public boolean getNotes() {
        return this.notes;
    }
	
	public boolean getAmount() {
        return this.amount;
    }

	public boolean isValid() {
		return getNotes() && getAmount();
	}
}
