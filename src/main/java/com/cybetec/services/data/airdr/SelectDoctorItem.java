/*
 * Plain holder for a chosen doctor and clinic and their display text.
 */
package com.cybetec.services.data.airdr;

import com.cybetec.model.data.Data;

public class SelectDoctorItem{

	public String title;
	public Data doctor;
	public Data clinic;
	public String doctorName;
	public String clinicName;

}
