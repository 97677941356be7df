/*
 * Turns one XML element of a template into a data record: its attributes become tag values keyed
 * by integer id, plus collection membership with an optional order per collection, option lists
 * for list tags and SKU rows from tag 18. Once every attribute has been read, checkCombinations
 * trims each option list to the values that appear in some SKU row, so it relies on fillSku and
 * createListData having already run in the same constructor pass. Later, getSku matches the
 * currently selected option codes against the SKU rows. orderData hands the collection orders to a
 * caller-supplied map and then drops them.
 */
package com.cybetec.model.data;

import android.util.Pair;

import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.model.AppMessage;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TemplateData extends Data {
    
    private static final String ATT_C = "C";
    private static final String ATT_A = "A"; //id from base
    private static final String ATT_S = "S";
    private static final String ATT_N = "N";
    private static final String ATT_P = "P"; //parent id
    
    /**
     * Tag values keyed by tag id, in insertion order; the A, S and N attributes are stored under
     * the negated char code of their letter (for example -'A' = -65), so they get negative keys.
     */
    private Map<Integer, String> mTags = new LinkedHashMap<Integer, String>();

    /**
     * Pairs of (order, lower-cased collection name), with order -1 when no '~' suffix was given;
     * emptied by orderData.
     */
    private List<Pair<Integer, String>> mOrderInCollections = new ArrayList<Pair<Integer, String>>();

    /**
     * Option lists for the tags the model reports as list tags, built by createListData and then
     * trimmed by checkCombinations.
     */
    private Map<Integer, ListData> mListDatas = new HashMap<Integer, ListData>();
    
    private final List<SkuItem> mSkuList = new ArrayList<SkuItem>();

    /**
     * Tag ids of the SKU parameters in column order, taken from the first SKU row that has
     * parameters; while it stays empty, getSku only matches rows with zero values.
     */
    private Integer[] mSkuArgs = new Integer[0];
    
    /**
     * Only a START_TAG whose name starts with '_' is read, and id is that name without the
     * underscore; for any other event the fields keep their defaults and the parser is not
     * advanced.
     */
    public TemplateData(XmlPullParser parser, Template model) throws XmlPullParserException, IOException {
        this.model = model;
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (parser.getName().startsWith("_")) {
                id = parser.getName().substring(1);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // The first character of each attribute name is dropped before matching, so an
                    // attribute named '_18' is handled as tag 18.
                    String tagName = parser.getAttributeName(i).substring(1);
                    String tagData = parser.getAttributeValue(i);
                    if (tagName.equals(ATT_C)) {
                        if (tagData != null) {
                            // The value is a ';'-separated list of names, each optionally followed
                            // by '~' and an order; 'News~3;Sport' gives (3, news) and (-1, sport),
                            // and an unparsable order becomes -1.
                            String[] collectionNames = tagData.split(";");
                            for (int j = 0; j < collectionNames.length; j++) {
                                String name = collectionNames[j];
                                int order = -1;
                                if (name.indexOf('~') != -1) {
                                    String[] ordAndName = name.split("~");
                                    name = ordAndName[0];
                                    if (ordAndName.length > 1) {
                                        order = ParseUtils.parseInteger(ordAndName[1], -1);
                                    }
                                }
                                model.addCollectionName(name.toLowerCase(), name);
                                String lowCollName = name.toLowerCase();
                                // The first listed name becomes firstCollection even when it
                                // repeats an earlier one.
                                if (j == 0) {
                                    firstCollection = lowCollName;
                                }
                                // A repeated name is skipped, so only the order from its first
                                // occurrence is kept.
                                if (!collections.contains(lowCollName)) {
                                    collections.add(lowCollName);
                                    mOrderInCollections.add(new Pair<Integer, String>(order, lowCollName));
                                }
                            }
                        }
                    } else if (tagName.equals(ATT_A)) {
                        baseId = tagData;
                        mTags.put(-ATT_A.charAt(0), tagData);
                    } else if (tagName.equals(ATT_S)) {
                        mTags.put(-ATT_S.charAt(0), tagData);
                    } else if (tagName.equals(ATT_N)) {
                        mTags.put(-ATT_N.charAt(0), tagData);
                        type = ParseUtils.parseInteger(tagData, 0);
                    } else if (tagName.equals(ATT_P)) {
                        parentId = tagData;
                    } else {
                        // Attribute names that are not numbers are ignored.
                        int tagId = ParseUtils.parseInteger(tagName, -1);
                        if (tagId != -1) {
                            mTags.put(tagId, tagData);
                            // Tag 18 is parsed into SKU rows and is also kept raw in mTags, which
                            // getTagData uses for the price lookup.
                            if (tagId == 18) {
                                fillSku(tagData);
                            } else if (model.isListTagId(tagId)) {
                                mListDatas.put(tagId, createListData(tagData));
                            }
                        }
                    }
                }
                // Runs only after the loop, so that list tags and SKU rows are both present
                // whatever order the attributes came in.
                checkCombinations();
                parser.nextTag();
            }
        }
    }
    
    /**
     * Appends this record under each of its collections, creating the list when absent; the clear
     * afterwards means a second call adds nothing and getOrderIndex returns -1.
     */
    public void orderData(Map<String, List<Pair<Integer, Data>>> map) {
        for (Pair<Integer, String> coll : mOrderInCollections) {
            List<Pair<Integer, Data>> list = map.get(coll.second);
            if (list == null) {
                list = new ArrayList<Pair<Integer, Data>>();
                map.put(coll.second, list);
            }
            list.add(new Pair<Integer, Data>(coll.first, this));
        }
        mOrderInCollections.clear();
    }
    
    /**
     * Gives a meaningful result only before orderData has cleared the pairs.
     */
    public int getOrderIndex(String collection) {
        for (Pair<Integer, String> coll : mOrderInCollections) {
            if (collection.equals(coll.second)) {
                return coll.first;
            }
        }
        return -1;
    }
    
    @Override
    protected String getTagData(int tagId) {
        String data = mTags.get(tagId);
        // A missing price (tag 17) is looked up from the portal using the raw tag 18 string and
        // cached only on success, so a null answer leads to another lookup on the next call.
        if ((data == null) && (tagId == 17)) { //is it price
            String sku = getTagData(18); //get sku 
            if (sku != null) {
                data = Portal.getInstance().getProductPrice(sku); //try to find price from the portal
                if (data != null) {
                    mTags.put(17, data);
                }
            }
                
        }
        return data;
    }
    
    @Override
    protected Collection<Integer> getTagIds() {
        return mTags.keySet();
    }
    
    @Override
    public void putTagValue(int tagId, String value) {
        mTags.put(tagId, value);
    }
    
    /**
     * Each ';'-separated row is 'code,tag,value,tag,value...'; 'X1,5,Red,6,L' has 5 elements, so
     * paramsLength = (5-1)/2 = 2, giving code X1, args [5, 6] and values [Red, L], and an odd
     * trailing element is ignored.
     */
    private void fillSku(String skuString) {
        String[] skuStrings = skuString.split(";");
        for (int i = 0; i < skuStrings.length; i++) {
            String[] elements = skuStrings[i].split(",");
            int paramsLength = (elements.length - 1) / 2;
            // Only the first row with parameters sets the argument tag ids; later rows are read by
            // position alone, and their tag ids are not checked.
            if (mSkuArgs == null || (mSkuArgs.length == 0 && paramsLength > 0)) { //fill array of args tags ids if not filled before
                mSkuArgs = new Integer[paramsLength];
                for (int j = 0; j < mSkuArgs.length; j++) {
                    mSkuArgs[j] = ParseUtils.parseInteger(elements[2 * j + 1], -1);
                }
            }
            SkuItem skuItem = new SkuItem(elements[0]);
            skuItem.values = new String[paramsLength];
            for (int j = 0; j < paramsLength; j++) {
                skuItem.values[j] = elements[2 * j + 2];
            }
            mSkuList.add(skuItem);
        }
    }
    
    /**
     * For each list tag that is a SKU parameter, option values whose name appears in no SKU row at
     * that column are removed; list tags that are not SKU parameters are emptied completely.
     */
    private void checkCombinations() {
        //check that all pairs exist
        for (Map.Entry<Integer, ListData> entry : mListDatas.entrySet()) {
            int tagId = entry.getKey();
            ListData listData = entry.getValue();
            int argIndex = -1;
            if (mSkuArgs != null) {
                for (int i = 0; i < mSkuArgs.length; i++) {
                    if (mSkuArgs[i] == tagId) {
                        argIndex = i;
                        break;
                    }
                }
            }
            if (argIndex != -1) {
                Set<FieldComboItem> forDelete = new HashSet<FieldComboItem>();
                for (FieldComboItem listItem : listData.getValuesSet()) {
                    boolean haveAllCombinations = false;
                    for (SkuItem skuItem : mSkuList) {
                        if (skuItem.values != null) {
                            if (skuItem.values.length > argIndex && listItem.name.equals(skuItem.values[argIndex])) {
                                haveAllCombinations = true;
                                break;
                            }
                        }
                    }
                    if (!haveAllCombinations) {
                        forDelete.add(listItem);
                    }
                }
                listData.getValuesSet().removeAll(forDelete);
            } else {
                listData.getValuesSet().clear();
            }
        }
    }

    @Override
    public SkuResponse getSku() {
        String[] codes = new String[mSkuArgs.length];
        String[] names = new String[mSkuArgs.length];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mSkuArgs.length; i++) {
            ListData listData = mListDatas.get(mSkuArgs[i]);
            // Uses an empty name when the list has no hint.
            names[i] = (listData.getHint() != null) ? listData.getHint() : "";
            FieldComboItem value = listData.getValue();
            String code = (value != null) ? value.code : null;
            if (code == null) {
                SkuResponse response =  new SkuResponse();
                response.errorExtra = names[i];
                response.errorMessage = AppMessage.CART_FILL;
                return response;
            }
            codes[i] = code;
            
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(names[i]);
            sb.append(": ");
            sb.append(codes[i]);
        }
        for (SkuItem item : mSkuList) {
            // Rows with a different number of values than there are parameters are skipped.
            if (item.values.length == codes.length) {
                boolean found = true;
                for (int i = 0; i < mSkuArgs.length;i++) {
                    if (item.values.length > i) {
                        found = found && codes[i].equals(item.values[i]);
                    }
                }
                if (found) {
                    SkuResponse response =  new SkuResponse();
                    response.value = item.getSku();
                    response.summary = sb.toString();
                    return response;
                }
            }
        }
        SkuResponse response =  new SkuResponse();
        response.errorMessage = AppMessage.CART_UNAVAILABLE;
        return response;
    }

    /**
     * Counts '~' and ';'; when there is exactly one '~', or more than semicolons + 1, the text
     * before the first '~' becomes the hint. For example 'Size~S;M;L' gives hint Size and values
     * S, M and L, while 'S;M;L' gives no hint.
     */
    private ListData createListData(String value) {
        ListData listData = new ListData();
        String[] elements;
        int tildas = value.length() - value.replaceAll("~", "").length();
        int semicolons = value.length() - value.replaceAll(";", "").length();
        if (tildas == 1 || tildas > semicolons + 1) {
            int index = value.indexOf("~");
            listData.setHint(value.substring(0, index));
            value = (value.length() > index) ? value.substring(index + 1) : ""; 
        } 
        elements = value.split(";");
        for (String element : elements) {
            listData.addValue(new FieldComboItem(element));
        }
        return listData;
    }

    @Override
    public ListData getListData(int tagId) {
        return mListDatas.get(tagId);
    }

}
