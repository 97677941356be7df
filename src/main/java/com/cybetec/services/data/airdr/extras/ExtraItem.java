/*
 * Represents one extra whose notes and amount live as article values of two FieldManager fields
 * keyed by this item's id; its ExternalData is registered with ExternalManagers and answers null
 * for every tag.
 */
package com.cybetec.services.data.airdr.extras;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldArticle;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDrConstants;

public class ExtraItem {

	ExternalData data;
	String id;

	ExtraItem(String id) {
		this.id = id;
	}

	void init() {
		data = new ExternalData(id) {
			@Override
			protected String getExternalTagData(int tag) {
				return null;
			}};
		ExternalManagers.addExternalData(data);
	}
	
	/**
	 * Only unregisters the data and leaves the field values in place, so a later init of the
	 * parent can rebuild this item.
	 */
	void destroyData() {
		ExternalManagers.removeExternalData(data);
	}

	void destroy() {
		destroyData();
		clear();
	}

	void clear() {
        ((FieldArticle) FieldManager.getInstance().getField(AirDrConstants.FIELD_EXTRA_NOTES)).setArticleValue(id, null);
        ((FieldArticle) FieldManager.getInstance().getField(AirDrConstants.FIELD_EXTRA_AMOUNT)).setArticleValue(id, null);
	}

	ValidationItem validate() {
		return new ValidationItem(notes() != null, getPrice() != null);
	}

	public boolean isValid() {
		return validate().isValid();
	}

	public String notes() {
		return ((FieldArticle) FieldManager.getInstance().getField(AirDrConstants.FIELD_EXTRA_NOTES)).getArticleValueString(null, id);
	}

	public int price() {
		Integer amount = getPrice();
		return (amount != null) ? amount.intValue() : 0;
	}

	/**
	 * A stored value is cast to Integer; price() turns a missing amount into 0 so that sums skip
	 * it.
	 */
	private Integer getPrice() {
		Object obj = ((FieldArticle) FieldManager.getInstance().getField(AirDrConstants.FIELD_EXTRA_AMOUNT)).getArticleValue(null, id);
		return (obj != null) ? (Integer) obj : null;
	}
}
