/*
 * Holds the saved maximum-distance filter for the doctor list. The slider works with indexes into
 * a fixed table of distances, while the stored preference and pass() use the distance itself.
 * Moving the slider saves the new value, re-filters the doctors plugin and refreshes the UI.
 * getArticles exposes the current value to templates through one lazily created external record.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;

import java.util.ArrayList;

public class GMPlugInAirDoctorDistanceSlider extends GMPlugIn {

    /**
     * Slider positions map to these distances by index; the last one is the default, which
     * isEnabled treats as the filter being off.
     */
    private int[] mValues = {1, 2, 4, 7, 10, 20, 40, 70, 100};
    private int mSliderValue;

    public GMPlugInAirDoctorDistanceSlider() {
        mSliderValue = getPrefs().getInt(formatPrefKey("value"), 0);
        // A stored 0 means nothing has been saved yet, because 0 is not in the table, so the
        // default is written back.
        if (mSliderValue == 0) {
            setSliderValue(getDefaultValue());
        }
    }

    private int getDefaultValue() {
        return mValues[mValues.length - 1];
    }

    @Override
    public GetArticlesResult getArticles(Article article) {
        GetArticlesResult result = new GetArticlesResult();
        result.datas = new ArrayList<Data>();
        // The record is created and registered once and then reused; its tag 3 reads mSliderValue
        // on every access, so it reflects later slider moves without being rebuilt.
        if (data == null) {
            data = new ExternalData(ExternalManagers.getNextArticleId()) {
                @Override
                protected String getExternalTagData(int tagId) {
                    if (tagId == 3) {
                        return String.valueOf(mSliderValue);
                    } else {
                        return null;
                    }
                }
            };
            ExternalManagers.addExternalData(data);
        }
        result.datas.add(data);
        return result;
    }

    private ExternalData data;

    @Override
    public void sliderChanged(int sliderValue) {
        // Out-of-range indexes are ignored, and an unchanged value skips the re-filter and
        // refresh.
        if (sliderValue >= 0 && sliderValue < mValues.length) {
            int val = mValues[sliderValue];
            if (mSliderValue != val) {
                setSliderValue(val);
                GMPlugInAirDoctorDoctors plug = getPlugIn(GMPlugInAirDoctorDoctors.class);
                plug.filterDoctors();
                getUI().refreshAll();
            }
        }
    }

    /**
     * Returns the index whose distance equals the stored value, or 0 if the stored value is not in
     * the table.
     */
    @Override
    public int getSliderCurrentIndex() {
        int index = 0;
        for (int i = 0; i < mValues.length; i++) {
            if (mValues[i] == mSliderValue) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public int getSliderValuesCount() {
        return mValues.length;
    }

    private void setSliderValue(int val) {
        mSliderValue = val;
        getPrefs().edit().putInt(formatPrefKey("value"), mSliderValue).commit();
    }

    /**
     * A negative distance never passes. Example: with a value of 10, a distance of 10 passes and
     * 10.5 does not.
     */
    public boolean pass(float distance) {
        return distance >= 0 && distance <= mSliderValue;
    }

    public void reset() {
        setSliderValue(getDefaultValue());
    }

    public boolean isEnabled() {
        return mSliderValue != getDefaultValue();
    }
}
