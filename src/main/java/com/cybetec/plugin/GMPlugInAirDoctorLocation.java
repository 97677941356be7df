/*
 * Exposes one external item whose tag 3 text is the address in the multi-address field when a
 * LocationFilter reports itself enabled, and the address from LocationService otherwise. action
 * opens a pick on that same field through the UI, so the typed address and the displayed text use
 * the same field, FieldName.ADDRESS_MULTI at index 1.
 */
package com.cybetec.plugin;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommonMulti;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.filter.LocationFilter;
import com.cybetec.services.location.LocationService;
import com.cybetec.util.Utils;

import java.util.List;

public class GMPlugInAirDoctorLocation extends GMPlugIn {
	
	private ExternalData data;

	@Override
	public GetArticlesResult getArticles(Article article) {
		if (data == null) {
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int tagType) {
					if (tagType == 3) {
						// A new LocationFilter is built on each tag read, so the choice of address
						// follows the filter state at the time of that read.
						LocationFilter locationFilter = new LocationFilter();
						if (locationFilter.isEnabled()) {
							return getAddressField().getString();
						}
						return LocationService.getCurrentLocationAddress();
					}
					return null;
				}
			};
			ExternalManagers.addExternalData(data);
		}
		List datas = Utils.createList(new ExternalData[]{data});
		return new GetArticlesResult(datas);
	}
	
	private FieldCommonMulti getAddressField() {
		return FieldManager.getInstance().getCommonMultiField(FieldName.ADDRESS_MULTI, 1);
	}
	
	@Override
	public void action(String itemId, String param, int pageId) {
		TouchNodePick pick = new TouchNodePick(new Rect(), 1, 0, getAddressField(), 3);
		getUI().handleTouchNode(pick);
	}
}
