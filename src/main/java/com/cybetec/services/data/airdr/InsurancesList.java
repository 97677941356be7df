/*
 * Keeps the user's insurance records under the object's own lock, so every method sees a full
 * list. update replaces the contents from a JSON array, and the query methods choose records
 * active at a given time.
 */
package com.cybetec.services.data.airdr;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InsurancesList{

	private List<Insurance> mList;

	public InsurancesList() {
		this.mList = new ArrayList();
	}

	/**
	 * The list is cleared first. If an element is not a JSON object, getJSONObject throws and the
	 * list keeps only the entries read before it.
	 */
	public synchronized void update(JSONArray jsonArray) throws JSONException {
		clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			Insurance insurance = new Insurance(jsonArray.getJSONObject(i));
			this.mList.add(insurance);
		}
	}

	public synchronized void clear() {
		mList.clear();
	}

	public synchronized boolean isEmpty() {
		return mList.isEmpty();
	}

	/**
	 * A negative time means the current time. The first active head-of-household record wins;
	 * otherwise the first active record is returned, or null if none is active.
	 */
	public synchronized Insurance getActiveInsurance(long time) {
		Date date = (time >= 0) ? new Date(time) : new Date();
		Insurance result = null;
		Iterator iter = mList.iterator();
		while (iter.hasNext()) {
			Insurance ins = (Insurance) iter.next();
			if (ins.isActive(date)) {
				if (ins.headOfHousehold) {
					return ins;
				}
				if (result == null) {
					result = ins;
				}
			}
		}
		return result;
	}

	/**
	 * Always checked against the current time, and returns a new list, which is empty when nothing
	 * is active.
	 */
	public synchronized List<Insurance> getActiveInsurances() {
		Date date = new Date();
		List<Insurance> activeInsurances = new ArrayList();
		Iterator iter = mList.iterator();
		while (iter.hasNext()) {
			Insurance ins = (Insurance) iter.next();
			if (ins.isActive(date)) {
				activeInsurances.add(ins);
			}
		}
		return activeInsurances;
	}

	/**
	 * Joins the names of active records with newlines, with no trailing newline. Returns an empty
	 * string if none is active.
	 */
	public synchronized String fullName() {
		StringBuilder fullName = new StringBuilder();
		Date date = new Date();
		int index = 0;
		Iterator iter = mList.iterator();
		while (iter.hasNext()) {
			Insurance ins = (Insurance) iter.next();
			if (!ins.isActive(date)) {
				continue;
			}
			if (index > 0) {
				fullName.append("\n");
			}
			fullName.append(ins.fullName());
			index++;
		}
		return fullName.toString();
	}
}
