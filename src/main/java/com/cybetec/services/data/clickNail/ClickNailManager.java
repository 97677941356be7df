/*
 * Data manager for the nail designer that fetches and caches nothing: the template update hook
 * returns an empty list, and fetchData and clearCache do no work. Setting a template passes it on
 * to BaseDataManager and logs whether it was non-null.
 */
package com.cybetec.services.data.clickNail;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.List;

public class ClickNailManager extends BaseDataManager {

    @Override
    protected List<Data> onTemplateModelUpdated() {
        return new ArrayList<Data>();
    }

    @Override
    public void setTemplateModel(Template paramModel) {
        super.setTemplateModel(paramModel);
        LogSystem.d("ClickNail setTemplateModel " + (paramModel != null));
    }

    @Override
    public void fetchData(FetchRequest request, FetchListener listener) {

    }

    @Override
    public void clearCache() {

    }
}
