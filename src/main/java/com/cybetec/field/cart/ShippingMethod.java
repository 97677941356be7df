/*
 * A shipping method that holds a list of order-total thresholds paired with discounts, and looks
 * up the discount that applies to a given total.
 */
package com.cybetec.field.cart;

import android.util.Pair;

import com.cybetec.field.type.combo.FieldComboItem;

import java.util.ArrayList;
import java.util.List;

public class ShippingMethod extends FieldComboItem {

    private final List<Pair<Float,Float>> discounts = new ArrayList<Pair<Float,Float>>();

    public ShippingMethod(String key, String name)
    {
        super(key,name);
    }

    public void addDiscount(float ordersTotal, float discount)
    {
        discounts.add(new Pair<Float, Float>(ordersTotal,discount));
    }

    public float getDiscount(float total)
    {
        // Walks from the last added pair backwards and returns the first one whose threshold the
        // total reaches. With pairs added in rising order, such as (50,5) then (100,10), a total
        // of 80 gives 5, 120 gives 10 and 40 gives 0.
        for(int i = discounts.size()-1; i >= 0; i--)
        {
            Pair<Float,Float> discount = discounts.get(i);
            if(total>=discount.first)
                return discount.second;
        }
        return 0f;
    }
}
