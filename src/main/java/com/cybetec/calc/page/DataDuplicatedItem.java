/*
 * Queue of data items that getNextData consumes from the front, returning null once it is empty.
 * It also holds options a caller may set: a full-check flag, a run mode that defaults to
 * TaskRunMode.BG, and an optional collection list whose presence hasCollections reports.
 */
package com.cybetec.calc.page;

import com.cybetec.model.data.Data;
import com.cybetec.util.TaskRunMode;

import java.util.List;

class DataDuplicatedItem implements IDuplicate {

	private boolean checkFully;
	private TaskRunMode mode = TaskRunMode.BG;
	private List<String> collections;
	protected List<Data> datas;

	DataDuplicatedItem( List<Data> datas) {
		this.datas = datas;
	}

	@Override
	public boolean isEmpty() {
		return datas.size() == 0;
	}
	
	Data getNextData() {
		Data res = null;
		if( datas.size() > 0) {
			Data d = datas.get( 0);
			// Removes the first equal element, which is the one just read. The caller's list
			// itself shrinks, because the constructor stores it by reference.
			datas.remove( d);
			res = d;
		}
		return res;
	}
	
	void setCheckFully(boolean checkFully) {
		this.checkFully = checkFully;
	}
	
	void setMode( TaskRunMode mode) {
		this.mode = mode;
	}
	
	void setCollections( List<String> collections) {
		this.collections = collections;
	}
	
	boolean hasCollections() {
		return collections != null;
	}

	List<String> getCollections() {
		return collections;
	}
	
	public boolean isCheckFully() {
		return checkFully;
	}

	public TaskRunMode getMode() {
		return mode;
	}


}
