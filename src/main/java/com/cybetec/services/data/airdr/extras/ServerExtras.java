/*
 * Holds extras received as a JSON array, each copied into an Item with its notes and an amount
 * that defaults to 0. init then builds one ExternalData per item, with its id from getItemId,
 * which returns the amount text, the currency or the notes for three tags and null otherwise, and
 * registers it. The totals come from the parsed items, not from the registered data.
 */
package com.cybetec.services.data.airdr.extras;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerExtras extends Extras {

	private List<Item> mItems = new ArrayList<Item>();
	private List<Data> mDataList = new ArrayList<Data>();
	private String mCurrency;

	public ServerExtras() {

	}

	public ServerExtras(JSONArray itemArray, String currency) throws JSONException {
		mCurrency = currency;

		// A null array leaves the item list empty while the currency is still kept.
		if(itemArray == null) {
			return;
		}

		for(int i=0; i<itemArray.length(); i++) {
			JSONObject item = itemArray.getJSONObject(i);
			Item extra = new Item();
			extra.notes = ParseUtils.optString(item, "notes");
			extra.amount = (float)item.optDouble("amount", 0);
			mItems.add(extra);
		}
	}

	@Override
	public void init(String appointmentId) {
		super.init(appointmentId);

		for(int i=0; i<mItems.size(); i++) {
			final Item item = mItems.get(i);
			String id = getItemId(i);

			ExternalData data = new ExternalData(id) {
				@Override
				protected String getExternalTagData(int tag) {
					switch (tag) {
					case 17:
						return String.valueOf(item.amount);
					case 33:
						return mCurrency;
					case 3:
						return item.notes;
					}

					return null;
				}};
			ExternalManagers.addExternalData(data);
			mDataList.add(data);
		}
	}
	
	@Override
	public void destroyData() {
		// Unregisters each data instance but keeps mDataList, so getDataList still returns them
		// after this call.
		for(Data data : mDataList) {
			ExternalManagers.removeExternalData((ExternalData)data);
		}
	}

	@Override
	public List<Data> getDataList() {
		return new ArrayList<Data>(mDataList);
	}

	@Override
	public float getAmount() {
		float amout = 0;

		for(Item item : mItems) {
			amout += item.amount;
		}

		return amout;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	class Item {
		float amount;
		String notes;
	}
}
