/*
 * Base for data managers that fetch data for a Template model, with FetchDataTask caching one
 * fetched list. A task calls doFetchData only when it has no list and is not already fetching.
 * Subclasses must then call onFetchFinished, which stores a non-null list and reports success, or
 * reports failure for null. Calls made while a list is cached or a fetch is running get an
 * immediate update(false) instead.
 */
package com.cybetec.services.data;

import com.cybetec.NewManager;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.ui.MagPageViewContainer;

import java.util.List;

public abstract class BaseDataManager {
	
	protected Template mModel;
	
	public BaseDataManager() {
	}
	
	public void setTemplateModel(Template model) {
		mModel = model;
	}

	public abstract void fetchData(FetchRequest request, FetchListener listener);

	public abstract void clearCache();
	
	protected abstract List<Data> onTemplateModelUpdated();
	
	protected NewManager getManager() {
		return NewManager.getInstance();
	}
	protected MagPageViewContainer getUI() {
		return getManager().getTemplateUIContainer();
	}

	public abstract class FetchDataTask {
		private List<Data> mList;
		private FetchListener mListener;
		private boolean mIsFetching;
		
		public FetchDataTask() {
		}
		
		public List<Data> getData() {
			return mList;
		}
			
		protected abstract void doFetchData();

		public void fetchData(FetchListener listener) {
			if (mList == null && !mIsFetching) {
				mIsFetching = true;
				mListener = listener;
				doFetchData();
			} else if (listener != null) {
				listener.onFetchFinished(FetchResult.createUpdate(false));
			}
		}

		public void onFetchFinished(List<Data> list) {
			mIsFetching = false;
			if (list != null) {
				mList = list;
				callback(true);
			} else {
				callback(false);
			}
		}
		private void callback(boolean isSuccess) {
			if (mListener != null) {
				mListener.onFetchFinished(FetchResult.createUpdate(isSuccess));
			}
		}

		public void updateModel(Template model) {
			if (mList != null) {
				for (Data data : mList) {
					data.model = model;
				}
			}
		}
		/**
		 * Detaches every cached item from the outer manager's model and drops the list, so the
		 * next fetchData fetches again.
		 */
		public void clear() {
			if (mList != null && mModel != null) {
				for (Data data : mList) {
					mModel.removeExternalData(data);
				}
			}
			mList = null;
		}
	}
}
