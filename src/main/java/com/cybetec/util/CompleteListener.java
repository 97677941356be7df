/*
 * Callback with no arguments, run when an awaited operation finishes.
 */
package com.cybetec.util;

public interface CompleteListener {
	void complete();
}
