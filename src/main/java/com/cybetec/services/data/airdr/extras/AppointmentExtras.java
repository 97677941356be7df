/*
 * Keeps the locally entered extras of one appointment as ExtraItem entries in insertion order,
 * keyed by item id. The number of item slots ever created is persisted in the template
 * preferences, so init can rebuild items for indices 0 to counter-1 and keep only those whose
 * notes and amount are both stored. Callers must run init before add, since the item ids and the
 * preference key depend on the appointment id.
 */
package com.cybetec.services.data.airdr.extras;

import com.cybetec.model.data.Data;
import com.cybetec.module.application.Preferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppointmentExtras extends Extras {

	private Map<String, ExtraItem> mMap = new LinkedHashMap<String, ExtraItem>();
	private int counter;

	public AppointmentExtras() {

	}

	@Override
	public void init(String id) {
		super.init(id);

		// A missing key yields 0, so an appointment without stored extras starts with no items.
		counter = Preferences.getInstance().getTemplatePrefs().getInt(getPrefsKey(), 0);

		for(int i=0; i<counter; i++) {
			ExtraItem item = new ExtraItem(getItemId(i));

			if(item.isValid()) {
				item.init();
				mMap.put(item.id, item);
			} else {
				item.clear();
			}
		}
	}

	public void add() {
		ExtraItem item = new ExtraItem(getItemId(counter));

		item.init();
		mMap.put(item.id, item);

		// The counter only grows, because remove does not lower it, so a new item never reuses the
		// id of a removed one.
		counter++;
		Preferences.getInstance().getTemplatePrefs().edit().putInt(getPrefsKey(), counter).commit();
	}

	public void remove(String id) {
		ExtraItem item = mMap.get(id);

		if(item != null) {
			item.destroy();
			mMap.remove(id);
		}
	}
	
	public void destroyData() {
		for(ExtraItem item : mMap.values()) {
			item.destroyData();
		}
	}

	public void clear() {
		for(ExtraItem item : mMap.values()) {
			item.clear();
		}

		Preferences.getInstance().getTemplatePrefs().edit().remove(getPrefsKey()).commit();
	}

	@Override
	public List<Data> getDataList() {
		List<Data> list = new ArrayList<Data>();

		for(ExtraItem item : mMap.values()) {
			list.add(item.data);
		}

		return list;
	}

	public ValidationItem validate() {
		ValidationItem validation = new ValidationItem();

		for(ExtraItem item : mMap.values()) {
			validation.append(item.validate());
		}

		return validation;
	}

	public List<ExtraItem> getList() {
		return new ArrayList<ExtraItem>(mMap.values());
	}

	@Override
	public float getAmount() {
		float sum = 0;

		for(ExtraItem item : mMap.values()) {
			sum += item.price();
		}

		return sum;
	}

	@Override
	public int getCount() {
		return mMap.size();
	}
}
