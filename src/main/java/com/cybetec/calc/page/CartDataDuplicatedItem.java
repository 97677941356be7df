/*
 * Data queue that removes a matching SKU along with each data item, so getSku reports the SKU of
 * the item returned last.
 */
package com.cybetec.calc.page;

import com.cybetec.model.data.Data;

import java.util.List;

class CartDataDuplicatedItem extends DataDuplicatedItem {
	
	private List<String> skuList;
	private String currentSku;
	
	CartDataDuplicatedItem( List<Data> datas, List<String> skuList) {
		super( datas);
		this.skuList = skuList;
	}

	@Override
	Data getNextData() {
		Data res = null;
		if( datas.size() > 0) {
			Data d = datas.get( 0);
			datas.remove( d);
			// Expects skuList to be at least as long as datas; if skuList is empty here, this call
			// throws IndexOutOfBoundsException.
			currentSku = skuList.get( 0);
			skuList.remove( 0);
			res = d;
		}
		return res;
	}
	
	String getSku() {
		return currentSku;
	}
}
