/*
 * Data manager that fetches nothing: both list methods return new empty lists, fetchData never
 * calls its listener, and clearCache does nothing.
 */
package com.cybetec.services.data;

import com.cybetec.model.data.Data;
import com.cybetec.services.data.fetch.FetchRequest;

import java.util.ArrayList;
import java.util.List;

public class OutbrainManager extends BaseDataManager {
    public static int FETCH_RECOMMENDATIONS;

    OutbrainManager() {
    }

    @Override
    protected List<Data> onTemplateModelUpdated() {
        return new ArrayList<>();
    }

    @Override
    public void fetchData(FetchRequest request, FetchListener listener) {
    }

    public synchronized List<Data> getRecommendations(String url, String widgetId) {
        return new ArrayList<>();
    }

    @Override
    public void clearCache() {

    }
}
