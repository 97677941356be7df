/*
 * Defines every named field the app knows, with its settings: a marker key, a label, whether it
 * can be edited and saved, its value data type, its UI kind, its picker kind, an Android keyboard
 * input type and how many values it holds. Each constant is made by one of the static factory
 * methods, which start a Builder with the field kind and sometimes a preset data type and save
 * flag. Chained setters then adjust the builder, and the constructor copies it into final fields,
 * deriving key and inputType. The Builder is used only while the constants are created.
 */
package com.cybetec.field;

import android.text.InputType;

/** Constants for field names
 *
 */
public enum FieldName
{
    /**
     * With the default STRING data type this gets TYPE_CLASS_TEXT OR-ed with the email variation,
     * since addInputType adds flags to the derived class.
     */
    EMAIL(common("Email").desc("Email").edit().save().addInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)),
    FIRST_NAME(common("FirstName").desc("First name").edit().save()),
    MIDDLE_NAME(common("MiddleName").desc("Middle name").edit().save()),
    LAST_NAME(common("LastName").desc("Last name").edit().save()),
    /**
     * A picker presets STRING data; pickerType DATE here equals the builder default, while
     * EXPIRATION below changes it.
     */
    BIRTHDAY(picker("Birthday").desc("Birthday").save().pickerType(FieldPickerType.DATE)),
    /**
     * radio() presets INTEGER data and save; with no desc call, the label stays the default "?".
     */
    GENDER(radio("Gender")),
    /**
     * setInputType replaces the derived class, so the input type is TYPE_CLASS_PHONE alone.
     */
    PHONE(common("Phone").desc("Phone number").edit().save().setInputType(InputType.TYPE_CLASS_PHONE)),

    LOCATION(common("Location").desc("Location").edit().save()),
    ADDRESS(common("Address").desc("Street address").edit().save()),
    CITY(common("City").desc("City").edit().save()),
    STATE(combo("State").desc("State").save()),
    ZIP(common("Zip").desc("Zipcode").edit().save()),
    COUNTRY(common("Country").desc("Country").save()),
    USER_NAME(common("UserName").desc("User name").edit().save()),

    PASSWORD(common("Password").desc("Password").edit().save().addInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)),
    NEW_PASSWORD(common("NewPassword").desc("New Password").edit().addInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)),
    CONFIRM_PASSWORD(common("ConfirmPassword").desc("Confirm Password").edit().addInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)),
    OLD_PASSWORD(common("OldPassword").desc("Old Password").edit().addInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)),

    SHIPPING_FIRST_NAME(common("ShippingFirstName").desc("Shipping first name").edit().save()),
    SHIPPING_LAST_NAME(common("ShippingLastName").desc("Shipping last name").edit().save()),
    SHIPPING_PHONE(common("ShippingPhone").desc("Shipping phone").edit().save().setInputType(InputType.TYPE_CLASS_PHONE)),
    SHIPPING_ADDRESS(common("ShippingAddress").desc("Shipping street address").edit().save()),
    SHIPPING_CITY(common("ShippingCity").desc("Shipping city").edit().save()),
    SHIPPING_STATE(combo("ShippingState").desc("Shipping state").save()),
    SHIPPING_ZIP(common("ShippingZip").desc("Shipping zipcode").edit().save()),
    SHIPPING_COUNTRY(combo("ShippingCountry").desc("Shipping country").save()),

    CARD_FIRST_NAME(common("CardFirstName").edit()),
    CARD_LAST_NAME(common("CardLastName").edit()),
    CARD_TYPE(combo("CardType").desc("Credit card type")),
    /**
     * STRING_INTEGER is not STRING, so the constructor gives this the TYPE_CLASS_NUMBER keyboard,
     * while the field utilities still treat the value as a String.
     */
    CARD_NUMBER(common("CardNumber").edit().dataType(FieldDataType.STRING_INTEGER)),
    CARD_MONTH(combo("CardMonth").desc("Credit card expiration month")),
    CARD_YEAR(combo("CardYear").desc("Credit card expiration year")),
    CARD_CVN(common("CardCVN").desc("Credit card SVN").edit().dataType(FieldDataType.STRING_INTEGER)),
    CARD_CVV(common("CardCVV").desc("Credit card SVV").edit().dataType(FieldDataType.STRING_INTEGER)),


    DONATIONS(combo("Donations").desc("Donation organization").save()),
    SHIPMENT_METHOD(combo("ShipmentMethod").desc("Shipment method").save()),

    /**
     * The field utilities keep MONEY values as Float, and any non-STRING type gets
     * TYPE_CLASS_NUMBER input.
     */
    SHIPMENT(common("Shipment").dataType(FieldDataType.MONEY)),
    TAX(common("Tax").dataType(FieldDataType.MONEY)),

    ORDER_NUMBER(common("OrderNumber")),
    EXPIRATION(picker("Expiration").pickerType(FieldPickerType.EXPIRATION)),
    FINAL_PRICE(product("FinalPrice").dataType(FieldDataType.MONEY)),
    SELECTION_SUMMARY(product("SelectionSummary")),
    QUANTITY(product("Quantity").dataType(FieldDataType.INTEGER)),
    ADD_QUANTITY(common("AddQuantity").dataType(FieldDataType.INTEGER)),
    SUB_TOTAL(common("SubTotal").dataType(FieldDataType.MONEY)),
    LINE_SUB_TOTAL(product("LineSubTotal").dataType(FieldDataType.MONEY)),
    GRAND_TOTAL(common("GrandTotal").dataType(FieldDataType.MONEY)),
    TOTAL_QUANTITY(common("TotalQuantity").dataType(FieldDataType.INTEGER)),

    /**
     * The explicit input type includes the text class along with the multi-line flag, because
     * setInputType skips the automatic class.
     */
    NOTES(common("Notes").desc("Notes").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    SEARCH(common("Search").desc("Search").edit().save()),
    COUPON(common("Coupon").desc("Coupon").edit()),
    COUPON_DISCOUNT(common("PromoDiscount").desc("Coupon discount")),

    FACEBOOK_PICTURE(common("FacebookPicture")),
    PROFILE_PICTURE(common("ProfilePicture")),
    PHOTO(common("Photo").count(5)),
    VIDEO(common("Video").count(5)),
    LAST_ERROR(common("LastError")),
    DEVICE_ID(common("DeviceId")),

    URL(common("URL").edit().save().addInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)),
    SID(common("SID").desc("SID").save()),
    COMMENT_TITLE(common("CommentTitle").desc("Comment title").edit()),
    /**
     * addInputType with STRING data yields TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE, the same
     * value NOTES sets explicitly.
     */
    COMMENT(common("Comment").desc("Comment").edit().addInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    COLLECTION_COUNT(article("CollectionCount").desc("Collection Count")),

    EDIT_1(common("Edit1").edit().save()),
    EDIT_2(common("Edit2").edit().save()),
    EDIT_3(common("Edit3").edit().save()),
    EDIT_4(common("Edit4").edit().save()),
    EDIT_5(common("Edit5").edit().save()),

    NUMBER_1(common("Number1").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_2(common("Number2").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_3(common("Number3").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_4(common("Number4").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_5(common("Number5").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),

    /**
     * checkbox() presets INTEGER data and save, so each of these gets TYPE_CLASS_NUMBER and the
     * "?" label.
     */
    CHECKBOX_1(checkbox("Check1")),
    CHECKBOX_2(checkbox("Check2")),
    CHECKBOX_3(checkbox("Check3")),
    CHECKBOX_4(checkbox("Check4")),
    CHECKBOX_5(checkbox("Check5")),
    CHECKBOX_6(checkbox("Check6")),
    CHECKBOX_7(checkbox("Check7")),
    CHECKBOX_8(checkbox("Check8")),
    CHECKBOX_9(checkbox("Check9")),
    CHECKBOX_10(checkbox("Check10")),

    MEMO_1(common("Memo1").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_2(common("Memo2").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_3(common("Memo3").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_4(common("Memo4").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_5(common("Memo5").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),

    RADIO_1(radio("Radio1")),
    RADIO_2(radio("Radio2")),
    RADIO_3(radio("Radio3")),
    RADIO_4(radio("Radio4")),
    RADIO_5(radio("Radio5")),
    RADIO_6(radio("Radio6")),
    RADIO_7(radio("Radio7")),
    RADIO_8(radio("Radio8")),
    RADIO_9(radio("Radio9")),
    RADIO_10(radio("Radio10")),

    FREE_MEMORY(common("FreeMemory")),
    DOWNLOAD_SIZE(article("DownloadSize")),
    SLIDER_VALUE(common("SliderValue").save().dataType(FieldDataType.INTEGER)),

    DISTANCE_KM(article("DistanceKm")),
    DISTANCE_MI(article("DistanceMi")),

    SUBSCRIBER_ID(common("SubscriberID").save()),
    SUBSCRIBER_EXTERNAL_ID(common("SubscriberExternalID")),
    PORTAL_DEVICE_ID(common("PortalDeviceId").save()),
    RECORD_ID(common("RecordID")),
    SESSION_ID(common("SESSION_ID").edit()),
    ADVERTISER_ID(common("AdvertiserId")),

    RANDOM_NUMBER(common("RandomNumber").dataType(FieldDataType.INTEGER)),
    MARKETING_MATERIAL(checkbox("MarketingMaterial")),
    HEBREW_DATE(common("HebrewDate")),
    LAST_PAGE_COLLECTION(common("LastPageCollection")),
    STACK_PAGES_COLLECTION(common("StackPagesCollections")),
    /**
     * Built from the same name as ADDRESS, so both have the key $Address$; they differ in count
     * and in the edit flag.
     */
    ADDRESS_MULTI(common("Address").save().count(5)),  // may contain multiple values
    LOCATION_MULTI(common("Location").save().count(5)),

    ITEM_NOTES(article("ItemNotes").edit().save()),
    ITEM_PRICE(article("ItemPrice").edit().save().dataType(FieldDataType.INTEGER)),
    APP_VERSION(common("AppVersion")),
    PACKAGE_NAME(common("PackageName")),

    REDIRECT_TO(common("RedirectTo").dataType(FieldDataType.STRING).save()),
    ZOOM_PERCENT(common("ZoomPercent").save().dataType(FieldDataType.INTEGER)),
    ;

    /**
     * The field name holds the builder name, not the constant name: EMAIL.name is "Email" while
     * EMAIL.name() is "EMAIL".
     */
    public final String key, name, desc;
    public final FieldType type;
    public final boolean edit, save;
    public final FieldDataType dataType;
    public final FieldPickerType pickerType;
    public final int inputType, count;

    /**
     * Runs once per constant when the enum is initialised, copying the builder's settings and
     * deriving key and inputType.
     */
    FieldName(Builder builder)
    {
        this.name = builder.name;
        // Wraps the name in dollar signs, e.g. "FirstName" becomes "$FirstName$"; a char plus a
        // String concatenates as text.
        this.key = '$' + name + '$';
        this.desc = builder.desc;
        this.edit = builder.edit;
        this.save = builder.save;
        this.type = builder.type;
        this.dataType = builder.dataType;
        this.pickerType = builder.pickerType;

        int setInputType;
        // An explicit input type is used as given, and any addInputType flag is then ignored.
        if (builder.setInputType != -1) setInputType = builder.setInputType;
        else
        {
            // Only STRING data gets a text keyboard; every other data type, such as INTEGER, MONEY
            // or STRING_INTEGER, gets the number class.
            setInputType = dataType == FieldDataType.STRING ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER;
            // Extra flags are OR-ed onto the class, e.g. TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD for PASSWORD.
            if (builder.addInputType != -1)
                setInputType |= builder.addInputType;
        }
        this.inputType = setInputType;
        // count is 1 unless set; PHOTO, VIDEO, ADDRESS_MULTI and LOCATION_MULTI use 5.
        this.count = builder.count;
    }


    /**
     * Plain field kind with no preset, so the data type stays the builder default STRING.
     */
    private static Builder common(String name)
    {
        return new Builder(name).type(FieldType.COMMON);
    }

    /**
     * Checkbox and radio fields hold integer values and are always marked for saving, since
     * nothing in the builder clears save.
     */
    private static Builder checkbox(String name)
    {
        return new Builder(name).type(FieldType.CHECKBOX).dataType(FieldDataType.INTEGER).save();
    }

    private static Builder radio(String name)
    {
        return new Builder(name).type(FieldType.RADIO).dataType(FieldDataType.INTEGER).save();
    }

    /**
     * Pickers and combos preset STRING, the same as the builder default, and leave edit and save
     * to the caller.
     */
    private static Builder picker(String name)
    {
        return new Builder(name).type(FieldType.PICKER).dataType(FieldDataType.STRING);
    }

    private static Builder combo(String name)
    {
        return new Builder(name).type(FieldType.COMBO).dataType(FieldDataType.STRING);
    }

    /**
     * Product and article fields set only the kind; callers add data type, edit or save.
     */
    private static Builder product(String name)
    {
        return new Builder(name).type(FieldType.PRODUCT);
    }

    private static Builder article(String name)
    {
        return new Builder(name).type(FieldType.ARTICLE);
    }


    /**
     * Collects settings through a chain of calls, each setter returning the same builder; a later
     * call to the same setter overwrites an earlier one.
     */
    private static class Builder
    {
        String name;
        /**
         * Label used when desc is never called, so fields such as CARD_FIRST_NAME carry "?".
         */
        String desc = "?";
        boolean edit = false, save = false;
        FieldType type = FieldType.COMMON;
        FieldDataType dataType = FieldDataType.STRING;
        /**
         * Every field carries a picker type, so non-picker fields also report DATE.
         */
        FieldPickerType pickerType = FieldPickerType.DATE;
        int count = 1;
        /**
         * -1 marks an input type as not given; the constructor then derives the class from the
         * data type.
         */
        int setInputType = -1, addInputType = -1;

        Builder(String name)
        {
            this.name = name;
        }

        Builder desc(String desc)
        {
            this.desc = desc;
            return this;
        }
        Builder edit()
        {
            this.edit = true;
            return this;
        }
        Builder save()
        {
            this.save = true;
            return this;
        }

        Builder dataType(FieldDataType dataType)
        {
            this.dataType = dataType;
            return this;
        }
        Builder type(FieldType type)
        {
            this.type = type;
            return this;
        }
        Builder pickerType(FieldPickerType pickerType)
        {
            this.pickerType = pickerType;
            return this;
        }
        Builder count(int count)
        {
            this.count = count;
            return this;
        }
        Builder setInputType(int inputType)
        {
            this.setInputType = inputType;
            return this;
        }
        /**
         * Flags stored here are added only when setInputType was not called.
         */
        Builder addInputType(int inputType)
        {
            this.addInputType = inputType;
            return this;
        }
    }
}
