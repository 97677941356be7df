/*
 * A field that keeps values by name in a map. When saving is on, the whole map is stored in
 * preferences as a JSON array of key/value objects. The constructor reloads that array, and each
 * setArticleValue or clear call rewrites it. Values are written with FieldUtils.formatValue and
 * read back with FieldUtils.parseValue, both using the field's data type. The per-product methods
 * have no effect.
 */
package com.cybetec.field.type;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldUtils;
import com.cybetec.model.template.article.Article;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldArticle extends FieldCommonBase {

    private Map<String,Object> mValues = new HashMap<String, Object>();

    public FieldArticle(FieldName name)
    {
        super(name);
        // mSave and mPrefs are set in the super constructor, and mValues is initialized before
        // this body runs, so loading can fill the map here.
        if(mSave)
        {
            String json = mPrefs.getString(getPrefsKey(),null);
            if(json!=null)
            {
                fromJson(json);
            }
        }
    }

    public Object getArticleValue(Article article, String name)
    {
        // The article argument is not used, so every article sees the same value for a given name.
        return mValues.get(name);
    }

    public String getArticleValueString(Article article, String name)
    {
        return FieldUtils.getValueString(getArticleValue(article, name),type);
    }

    public String formatArticleValue(Article article, String name)
    {
        return FieldUtils.formatValue(getArticleValue(article,name),type);
    }

    public void setArticleValue(String name, Object value)
    {
        // A null value removes the name instead of storing null, so to getArticleValue an unset
        // name and a cleared name look the same.
        if(value==null)
            mValues.remove(name);
        else
            mValues.put(name,value);
        // Each change serializes the whole map and writes it with a synchronous commit.
        if(mSave)
            mPrefs.edit().putString(getPrefsKey(),toJson()).commit();
    }

    private String toJson()
    {
        JSONArray array = new JSONArray();
        try
        {
            for(String name : mValues.keySet())
            {
                Object value = mValues.get(name);
                JSONObject object = new JSONObject();
                object.put("key",name);
                // Values are kept as formatted strings, so after a reload they are whatever
                // parseValue rebuilds from that text.
                object.put("value",FieldUtils.formatValue(value,type));
                array.put(object);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return array.toString();
    }

    private void fromJson(String json)
    {
        try
        {
            JSONArray array = new JSONArray(json);
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                // optString returns an empty string for a missing key, so an incomplete entry is
                // stored under an empty name or value instead of failing.
                String name = object.optString("key");
                String valueString = object.optString("value");
                Object value = FieldUtils.parseValue(valueString,type);
                mValues.put(name,value);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void clear()
    {
        mValues.clear();
        if(mSave)
            mPrefs.edit().putString(getPrefsKey(),toJson()).commit();
    }

    @Override
    public String getValueString(ProductDataItem item) {
        // Returns null because values here are reached by name through the article methods, not
        // per product item.
        return null;
    }

    @Override
    public void setValue(Object value, ProductDataItem item) {

    }
}
