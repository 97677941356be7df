package com.cybetec.services.data.airdr.availability;

import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.utils.DayRange;

/**
 * Abstract model item, representing the pair (day range,time ranges).
 * Each specific subclass will give access to a unique instance of
 * ExternalData, which will receive the proper tag,value to be rendered
 * in the view part during the representation of the single item.
 *
 */
public abstract class AvailabilityItem {

	public String 			id;
	public ExternalData		data;
	DayRange				dayRange;
	Availability			parent;

	/**
	 * Sole constructor, prepares for this item to have a data instance
	 *
	 * @param parent
	 */
	AvailabilityItem(Availability parent) {
		this.parent = parent;
	}

	/**
	 * Initialize the external data instance for this item
	 */
	void init() {
		// Every item gets a fresh article id, so its external data never collides with another
		// item's.
		id = ExternalManagers.getNextArticleId();
		// The data reads its values back from this item, so it always reflects the current ranges.
		data = new ExternalData(id) {
			@Override
			protected String getExternalTagData(int tag) {
				return getDataTagValue(tag);
			}
		};
		ExternalManagers.addExternalData(data);
		// Requires parent.callback to be non-null.
		parent.callback.addAvailabilityItem(this); // add presenter
	}

	/**
	 * Remove the external unique instance
	 */
	void destroy() {
		// Unregisters the data and presenter; it is called once per item when lists are cleared.
		ExternalManagers.removeExternalData(data);
		parent.callback.removeAvailabilityItem(this); // remove presenter
	}

	/**
	 * Abstract method which will be implemented by subclasses, providing
	 * the different values to the external data instance, discriminating
	 * between the different tags
	 * @param tag
	 * @return
	 */
	abstract String getDataTagValue(int tag);
}
