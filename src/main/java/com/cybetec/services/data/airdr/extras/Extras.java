/*
 * Base for appointment extras that derives storage keys from the appointment id set by init; for
 * id A7 the preference key is airdr_A7_extras and the item ids are A7-0, A7-1.
 */
package com.cybetec.services.data.airdr.extras;

import com.cybetec.model.data.Data;

import java.util.List;

abstract public class Extras {

	private String appointmentId;

	public void init(String aptId) {
		this.appointmentId = aptId;
	}

	protected String getPrefsKey() {
		return "airdr_" + appointmentId + "_extras";
	}

	protected String getItemId(int i) {
		return appointmentId + "-" + i;
	}
	
	abstract public void destroyData();

	abstract public float getAmount();

	abstract public int getCount();

	abstract public List<Data> getDataList();
}
