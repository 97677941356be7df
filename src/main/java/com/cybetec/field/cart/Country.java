/*
 * A country entry in a combo list that holds a tax rate, an ordered set of states and an optional
 * map of shipping costs. When a country has no value of its own, getTax and getShippings read the
 * value from a parent country. createShippings must run before putShipping can store entries.
 */
package com.cybetec.field.cart;

import com.cybetec.field.type.combo.FieldComboItem;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Country extends FieldComboItem {

    private float tax;
    // states
    private Set<FieldComboItem> states = new LinkedHashSet<FieldComboItem>();

    // shipping is an extended functionality, by default it is NULL,
    // and the parent's shipping are used.

    private Country parent;

    // tax == -1 means the parent's tax is used


    // Map<ShippingKey,ShippingCost>
    private Map<FieldComboItem,Float> shippings;

    public Country(String key, String name)
    {
        super(key,name);
    }

    public float getTax()
    {
        // The fallback goes one level only, because it reads the parent's field directly instead
        // of calling parent.getTax(). A parent whose own tax is -1 therefore returns -1. A country
        // whose tax was never set has a tax of 0, and 0 does not fall back to the parent.
        return tax == -1 ? parent.tax : tax;
    }

    public Map<FieldComboItem,Float> getShippings()
    {
        // Falls back one level to the parent's own map and returns that map itself, not a copy.
        return shippings==null ? parent.shippings : shippings;
    }

    public void createShippings()
    {
        // Creates the map only when it is absent, so calling this again keeps existing entries.
        // Once the map exists, getShippings stops using the parent's map even while this one is
        // empty.
        if(shippings==null)
            shippings = new LinkedHashMap<FieldComboItem, Float>();
    }

    public void putShipping(FieldComboItem item, float price)
    {
        // Requires createShippings on this country first, since the map starts out null. Entries
        // always go into this country's own map, never the parent's.
        shippings.put(item,price);
    }

    public void setTax(float tax)
    {
        this.tax = tax;
    }

    public void setParent(Country parent)
    {
        this.parent = parent;
    }

    public void addState(FieldComboItem value)
    {
        states.add(value);
    }

    public Set<FieldComboItem> getStates()
    {
        return states;
    }
}
