/*
 * Holds the shopping cart as a single instance whose lines are ProductDataItems in a
 * CacheDataItems list stored in Preferences. init must run before any other method, because
 * mProducts is null until then. Line changes go through addProduct, setProductQuantity,
 * removeProduct and clearProducts, which save and then tell listeners whether the cart is empty.
 * Totals are computed afresh on each call from the ready lines: the sub-total from unit prices,
 * shipment and tax from the shipping country and method fields held by FieldManager, and the grand
 * total as their sum.
 */
package com.cybetec.cart;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.cart.Country;
import com.cybetec.field.cart.ShippingMethod;
import com.cybetec.field.type.combo.FieldCombo;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.model.data.Data;
import com.cybetec.module.application.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shopping cart: product lines keyed by SKU, each with a quantity, kept across launches in
 * the preferences like favourites. Amounts are in the template's default currency, the one its
 * prices are given in. Listeners hear whether the cart is empty after every change of its lines.
 */
public class Cart {

    /**
     * Created on the first getInstance call; nothing here resets it.
     */
    private static Cart sInstance;

    private CacheDataItems<ProductDataItem> mProducts;
    private final List<CartListener> mListeners = new ArrayList<CartListener>();

    public static Cart getInstance() {
        if (sInstance == null) {
            sInstance = new Cart();
        }
        return sInstance;
    }

    /**
     * Reads the stored lines back; they become usable once the template's data is checked
     * against them (getProducts().checkDatas).
     */
    public void init() {
        // Building the list reads the stored lines at once. Calling init again replaces the list
        // and reads the lines back without articles, until checkDatas runs.
        mProducts = new CacheDataItems<ProductDataItem>() {
            @Override
            protected ProductDataItem newItem(String token) {
                return new ProductDataItem(token);
            }

            @Override
            protected void saveInPrefs(String encoded) {
                Preferences.getInstance().setProducts(encoded);
            }

            @Override
            protected String restoreFromPrefs() {
                return Preferences.getInstance().getProducts();
            }
        };
    }

    public CacheDataItems<ProductDataItem> getProducts() {
        return mProducts;
    }

    public ProductDataItem getProduct(String sku) {
        return mProducts.getItem(sku);
    }

    public boolean hasProduct(String sku) {
        return getProduct(sku) != null;
    }

    public boolean isEmpty() {
        return mProducts.isEmpty();
    }

    /**
     * Puts the SKU in the cart with this quantity. A SKU already there gets this quantity (the
     * quantity field starts from it) and the new summary; a quantity below 1 adds nothing, and
     * removes a line already there.
     */
    public void addProduct(Data data, String summary, String sku, int quantity) {
        ProductDataItem item = getProduct(sku);
        // An existing line is found by SKU among ready lines only. Its summary is replaced even
        // when the new quantity then removes the line.
        if (item != null) {
            item.summary = summary;
            setProductQuantity(item, quantity);
        } else if (quantity > 0) {
            // addItem cannot refuse here, because getProduct has just found no ready line with
            // this SKU.
            mProducts.addItem(new ProductDataItem(data, summary, sku, quantity));
            notifyListeners();
        }
    }

    /**
     * A quantity below 1 removes the line.
     */
    public void setProductQuantity(ProductDataItem item, int quantity) {
        // For example, a quantity of 0 or -3 removes the line. removeItem saves by itself, so only
        // the other branch calls save.
        if (quantity < 1) {
            mProducts.removeItem(item);
        } else {
            item.quantity = quantity;
            mProducts.save();
        }
        notifyListeners();
    }

    /**
     * False when the SKU is not in the cart.
     */
    public boolean incrementProductQuantity(String sku) {
        ProductDataItem item = getProduct(sku);
        if (item == null) {
            return false;
        }
        setProductQuantity(item, item.quantity + 1);
        return true;
    }

    /**
     * Never goes below 1 (removeProduct takes a line out); false when nothing changed.
     */
    public boolean decrementProductQuantity(String sku) {
        ProductDataItem item = getProduct(sku);
        if (item == null || item.quantity <= 1) {
            return false;
        }
        setProductQuantity(item, item.quantity - 1);
        return true;
    }

    public boolean removeProduct(String sku) {
        // Listeners are told only when a line was actually removed.
        if (mProducts.removeItem(sku)) {
            notifyListeners();
            return true;
        }
        return false;
    }

    public void clearProducts() {
        mProducts.clearAll();
        notifyListeners();
    }

    /**
     * Reads every line's unit price from its article again (prices depend on what is unlocked).
     */
    public void updatePrices() {
        // Only ready lines have an article attached; lines read back but not yet matched have
        // none, so iterating getItems avoids reaching them.
        for (ProductDataItem item : mProducts.getItems()) {
            item.price = item.data.getPrice();
        }
    }

    public int getProductsTotalQuantity() {
        int total = 0;
        for (ProductDataItem item : mProducts.getItems()) {
            total += item.quantity;
        }
        return total;
    }

    /**
     * Sum of unit price times quantity over the lines.
     */
    public float getSubTotal() {
        float total = 0;
        for (ProductDataItem item : mProducts.getItems()) {
            // For example, lines of 2 × 4.50 and 1 × 3.00 give 12.00.
            total += item.price * item.quantity;
        }
        return total;
    }

    /**
     * The shipping country's cost for the chosen shipment method, less that method's discount for
     * the sub-total, never below 0; 0 for an empty cart or while either choice is missing.
     */
    public float getShipment() {
        FieldComboItem country = getComboValue(FieldName.SHIPPING_COUNTRY);
        FieldComboItem method = getComboValue(FieldName.SHIPMENT_METHOD);
        // The country must be a Country to hold shipping costs. Any combo item can serve as the
        // method, since it is only used as the key into that map.
        if (isEmpty() || !(country instanceof Country) || method == null) {
            return 0f;
        }
        Map<FieldComboItem, Float> shippings = ((Country) country).getShippings();
        Float cost = shippings != null ? shippings.get(method) : null;
        if (cost == null) {
            return 0f;
        }
        // For example, a cost of 5 with a discount of 7 gives max(0, -2) = 0. A method that is not
        // a ShippingMethod gets no discount.
        float discount = method instanceof ShippingMethod ? ((ShippingMethod) method).getDiscount(getSubTotal()) : 0f;
        return Math.max(0f, cost - discount);
    }

    /**
     * The shipping country's tax, a percentage, of the sub-total; 0 without a country.
     */
    public float getTax() {
        FieldComboItem country = getComboValue(FieldName.SHIPPING_COUNTRY);
        // For example, a sub-total of 80 with a tax of 20 gives 80 × 20 / 100 = 16.
        return country instanceof Country ? getSubTotal() * ((Country) country).getTax() / 100f : 0f;
    }

    public float getGrandTotal() {
        // Each part is computed again, so the lines are summed up to three times here.
        return getSubTotal() + getShipment() + getTax();
    }

    /**
     * Null: no code here sets a coupon or gives coupons a value, so no discount is shown.
     */
    public String getCouponDiscount() {
        return null;
    }

    public void addNewCartListener(CartListener listener) {
        mListeners.add(listener);
    }

    public void removeCartListener(CartListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        boolean isEmpty = isEmpty();
        // Listeners are called on a copy of the list, so onChanged may add or remove listeners
        // without a ConcurrentModificationException.
        for (CartListener listener : new ArrayList<CartListener>(mListeners)) {
            listener.onChanged(isEmpty);
        }
    }

    private static FieldComboItem getComboValue(FieldName name) {
        FieldCombo field = FieldManager.getInstance().getField(name);
        // Null when FieldManager has no such field or the field has no value; getShipment and
        // getTax then give 0.
        return field != null ? field.getValue() : null;
    }

    public interface CartListener {
        void onChanged(boolean isEmpty);
    }
}
