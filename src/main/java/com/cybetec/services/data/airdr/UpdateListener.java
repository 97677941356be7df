/*
 * Callback for the end of an update, told whether it succeeded.
 */
package com.cybetec.services.data.airdr;

public interface UpdateListener{

	public void onFinished(boolean success);
}
