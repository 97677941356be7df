/*
 * Holds one process-wide registry of named form fields, built from the FieldName enum when init
 * runs and extended at run time with tag fields, combined tag fields and per-collection selection
 * fields. Lookups go through getField(String), which lowercases the key and then searches user
 * fields, tag fields, the cache of combined and selection fields, and finally tries to parse the
 * key as a combined tag expression. Several built-in fields compute their values live from the
 * cart, device, page stack, template model or media manager instead of returning a stored value.
 * The class also keeps a list of change listeners and turns photo or video field values into file
 * paths. init must run before the fields or preferences are used, because the constructor leaves
 * every map empty and the context and preferences unset.
 */
package com.cybetec.field;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.cart.Country;
import com.cybetec.field.type.FieldArticle;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldCommonMulti;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldProduct;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTagComplex;
import com.cybetec.field.type.combo.FieldCombo;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.Tag;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.media.MediaManager;
import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.image.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldManager
{
  /**
   * Delimiter that wraps tag, combined and selection field keys, as in "$name$";
   * COMPLEX_KEY_PATTERN expects the same character at both ends.
   */
  public static final String PATTERN = "$";

  /**
   * Number of indexed slots, 1 through 5, that clearOnPageOpen and getAllPickedMedia visit for the
   * PHOTO and VIDEO multi fields.
   */
  public static final int FIELDS_PHOTO_COUNT = 5;

  /**
   * Keyed by the field's lowercased name; filled only by fillFields through addNewField.
   */
  private Map<String, FieldBase> mUserFields = new HashMap<String, FieldBase>();
  /**
   * Tag fields keyed by "$" plus the lowercased tag name plus "$"; an entry is never replaced once
   * it is added.
   */
  private Map<String, FieldTag> mTagFields = new HashMap<String, FieldTag>();
  /**
   * Holds both parsed combined tag fields and the selection fields created by
   * getSelectArticleField, so the two kinds share one key space.
   */
  private Map<String, FieldBase> mComplexFields = new HashMap<String, FieldBase>();

  /**
   * Same selection field objects that are also stored in mComplexFields, kept in the order they
   * were created.
   */
  private List<FieldBase> mSelectionFields = new ArrayList<FieldBase>();

  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static FieldManager sInstance;

  private Context mContext;
  private SharedPreferences mPrefs;

  public static FieldManager getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new FieldManager();
    }

    return sInstance;
  }

  private FieldManager()
  {
  }

  /**
   * Calling this again rebuilds every enum field and drops all tag, combined and selection fields,
   * but keeps the registered change listeners, which release does not touch.
   */
  public void init(Context context, SharedPreferences prefs)
  {
    mContext = context;
    mPrefs = prefs;

    // Remove old fields
    release();

    // Fill fields map with user fields
    fillFields();
  }

  private void release()
  {
    mUserFields.clear();
    mTagFields.clear();
    mComplexFields.clear();

    mSelectionFields.clear();
  }

  public SharedPreferences getPrefs()
  {
    return mPrefs;
  }

  /**
   * Based only on the preferences, so calling init with null prefs still builds the fields but
   * leaves this returning false.
   */
  public boolean isInit()
  {
    return mPrefs != null;
  }

  /**
   * Enum types with no case below add no field, so no lookup can find them.
   */
  private void fillFields()
  {
    FieldName[] fieldNames = FieldName.values();
    for (FieldName fieldName : fieldNames)
    {
      switch (fieldName.type)
      {
        case COMMON:
          // A single-instance name gets one field with live values; a name with count 3 gets three
          // FieldCommonMulti fields for indices 1, 2 and 3, each addressed through
          // FieldCommonMulti.formatFieldKey.
          if (fieldName.count == 1)
          {
            addNewField(createCommonField(fieldName));
          }
          else
          {
            for (int i = 1; i <= fieldName.count; i++)
            {
              addNewField(new FieldCommonMulti(fieldName, i));
            }
          }

          break;

        case COMBO:
          addNewField(createComboField(fieldName));
          break;

        case PICKER:
          addNewField(new FieldPicker(fieldName));
          break;

        case CHECKBOX:
          addNewField(new FieldCheckBox(fieldName));
          break;

        case RADIO:
          addNewField(new FieldRadioButton(fieldName));
          
          break;

        case ARTICLE:
          addNewField(createArticleField(fieldName));
          break;

        case PRODUCT:
          addNewField(createProductField(fieldName));
          break;
      }
    }
  }

  /**
   * Each listed name reads its value live at every call and ignores any stored value; every other
   * name falls back to the value stored in FieldCommon.
   */
  private FieldBase createCommonField(final FieldName fieldName)
  {
    return new FieldCommon(fieldName)
    {
      @Override
      public Object getValue()
      {
        switch (fieldName)
        {
          case SHIPMENT: return Cart.getInstance().getShipment();
          case TAX: return Cart.getInstance().getTax();
          case SUB_TOTAL: return Cart.getInstance().getSubTotal();
          case GRAND_TOTAL: return Cart.getInstance().getGrandTotal();
          case TOTAL_QUANTITY: return Cart.getInstance().getProductsTotalQuantity();
          case COUPON_DISCOUNT: return Cart.getInstance().getCouponDiscount();
          case DEVICE_ID: return DeviceUtils.sDeviceId;
          case FREE_MEMORY: return DeviceUtils.getFreeMemory();
          case ADVERTISER_ID: return DeviceUtils.sAdvertiserId;
          case RANDOM_NUMBER: return Utils.getRandomNumber();
          case LAST_PAGE_COLLECTION: return Environment.getInstance().getPageStack().getLastPageCollection();
          case STACK_PAGES_COLLECTION: return Environment.getInstance().getPageStack().getPagesCollectionStack();
          case APP_VERSION: return DeviceUtils.sVersion;
          case PACKAGE_NAME: return DeviceUtils.sPackageName;

          default:
            return super.getValue();
        }
      }
    };
  }

  /**
   * Most listed names return no option set; SHIPPING_STATE takes its options from the Country
   * currently chosen in SHIPPING_COUNTRY.
   */
  private FieldBase createComboField(final FieldName fieldName)
  {
    return new FieldCombo(fieldName)
    {
      @Override
      public Set<FieldComboItem> getValuesSet()
      {
        switch (fieldName)
        {
          case CARD_MONTH: return null;
          case CARD_YEAR: return null;
          case CARD_TYPE: return null;

          case SHIPMENT_METHOD: return null;

          case STATE: return null;

          // The country field's value is cast to Country, so SHIPPING_COUNTRY has to hold a
          // Country whenever it is set.
          case SHIPPING_STATE:
          {
            FieldCombo countryField = FieldManager.this.getField(FieldName.SHIPPING_COUNTRY);
            if (countryField.getValue() != null)
            {
              return ((Country)countryField.getValue()).getStates();
            }
            else
            {
              return null;
            }
          }

          case SHIPPING_COUNTRY: return null;

          case DONATIONS: return null;

          default:
            return null;
        }
      }

      // Choosing a new shipping country resets the shipping state to null so that a state from the
      // previous country's list does not remain selected.
      @Override
      public void setValue(FieldComboItem value)
      {
        super.setValue(value);

        switch (fieldName)
        {
          case SHIPPING_COUNTRY:
          {
            FieldCombo stateField = FieldManager.this.getField(FieldName.SHIPPING_STATE);
            stateField.setValue(null);
          }
        }
      }
    };
  }

  /**
   * Values are computed for a given article; names without a case fall back to FieldArticle's own
   * lookup.
   */
  private FieldBase createArticleField(final FieldName fieldName)
  {
    return new FieldArticle(fieldName)
    {
      @Override
      public Object getArticleValue(Article article, String articleId)
      {
        switch (fieldName)
        {
          // Counts items in the article's first collection only; a null article or an article with
          // no collection gives null rather than "0".
          case COLLECTION_COUNT:
            if (article != null)
            {
              String firstCollection = article.getFirstCollection();
              if (firstCollection != null)
              {
                return String.valueOf(NewManager.getInstance().getTemplateModel().getCollectionCount(firstCollection));
              }
            }
            return null;

          case DOWNLOAD_SIZE:
            return MediaManager.getInstance().getDownloadSize(articleId);

          // With no data for the id the result is String.valueOf(0.0f), which is "0.0"; the false
          // flag selects kilometres here, while DISTANCE_MI passes true.
          case DISTANCE_KM:
          {
            Data data = NewManager.getInstance().getTemplateModel().getData(articleId);
            return String.valueOf(data != null ? data.getDistance(false) : 0.0f);
          }

          case DISTANCE_MI:
          {
            Data data = NewManager.getInstance().getTemplateModel().getData(articleId);
            return String.valueOf(data != null ? data.getDistance(true) : 0.0f);
          }

          default:
            return super.getArticleValue(article, articleId);
        }
      }
    };
  }

  /**
   * Values are read from the given cart line; a null line gives null for every name.
   */
  private FieldBase createProductField(final FieldName fieldName)
  {
    return new FieldProduct(fieldName)
    {
      @Override
      public Object getValue(ProductDataItem productDataItem)
      {
        if (productDataItem == null)
        {
          return null;
        }

        switch (fieldName)
        {
          case FINAL_PRICE: return productDataItem.price;
          case QUANTITY: return productDataItem.quantity;
          case SELECTION_SUMMARY: return productDataItem.summary;
          // Computed from the line rather than stored, e.g. price 4 and quantity 3 give 12.
          case LINE_SUB_TOTAL: return productDataItem.price * productDataItem.quantity;

          default:
            return null;
        }
      }

      // Only QUANTITY can be written, and the cart does the update; a null value sets the quantity
      // to 1.
      @Override
      public void setValue(Object value, ProductDataItem productDataItem)
      {
        if (productDataItem != null)
        {
          switch (fieldName)
          {
            case QUANTITY:
              Cart.getInstance().setProductQuantity(productDataItem, value != null ? (Integer)value : 1);
              break;
          }
        }
      }
    };
  }

  /**
   * A later field whose lowercased name matches replaces the earlier one in the map.
   */
  private void addNewField(FieldBase fieldBase)
  {
    mUserFields.put(fieldBase.name.toLowerCase(), fieldBase);
  }

  /**
   * The first tag registered under a name wins, and a tag whose wrapped name matches a user field
   * key is skipped, so the user field keeps priority.
   */
  public void addTagField(Tag tag)
  {
    String fixedTagName = PATTERN + tag.name.toLowerCase() + PATTERN;

    // Проверить не был ли ранее добавлен такой тег или не есть ли такие поля в пользовательских
    if (!mTagFields.containsKey(fixedTagName) && !mUserFields.containsKey(fixedTagName))
    {
      FieldTag fieldTag = new FieldTag(fixedTagName, tag);
      mTagFields.put(fixedTagName, fieldTag);
    }
  }

  /**
   * Throws ClassCastException if the field found under the enum key is not a FieldCommon.
   */
  public FieldCommon getCommonField(FieldName fieldName)
  {
    FieldBase fieldBase = getField(fieldName.key);
    return fieldBase != null ? (FieldCommon) fieldBase : null;
  }

  public FieldCommonMulti getCommonMultiField(FieldName fieldName, int index)
  {
    FieldBase fieldBase = getField(FieldCommonMulti.formatFieldKey(fieldName, index));
    return fieldBase != null ? (FieldCommonMulti) fieldBase : null;
  }

  /**
   * The cast to T is unchecked, so a wrong type argument fails only when the caller assigns or
   * uses the result.
   */
  public <T extends FieldBase> T getField(FieldName fieldName)
  {
    FieldBase fieldBase = getField(fieldName.key);
    return fieldBase != null ? (T)fieldBase : null;
  }

  /**
   * Non-FieldCommon fields and unknown names are skipped without any error.
   */
  public void setFieldValue(FieldName fieldName, Object value)
  {
    FieldBase fieldBase = getField(fieldName);
    if (fieldBase != null && fieldBase instanceof FieldCommon)
    {
      ((FieldCommon) fieldBase).setValue(value);
    }
  }

  /**
   * Searches only the enum fields and tag fields, never the combined or selection cache; a null
   * key finds nothing because no entry is stored under null.
   */
  public FieldBase getStaticField(String key)
  {
    if (key != null)
    {
      key = key.toLowerCase();
    }

    // Сначала проверить в пользовательских полях
    FieldBase fieldBase = mUserFields.get(key);
    if (fieldBase == null)
    {
      // Если не нашли, проверить в полях тегов
      fieldBase = mTagFields.get(key);
    }

    return fieldBase;
  }

  /**
   * Accepts "$", an optional one-character operator (*, = or !), then a comma-separated list of
   * names each with an optional + or - sign, then "$"; for example "$*a,-b$".
   */
  private static final Pattern COMPLEX_KEY_PATTERN = Pattern.compile("^\\$(([*=!]?[+-]?[A-Z0-9a-z]+)(,[+-]?[A-Z0-9a-z]+)*)\\$$");

  /**
   * Returns null unless the key matches and every listed name is already a registered tag field.
   */
  private FieldTagComplex parseComplexKey(String key)
  {
    Matcher m = COMPLEX_KEY_PATTERN.matcher(key);
    if (m.matches())
    {
      // Optional operator prefix after the leading '$'; 0 means no prefix
      int type;
      // charAt(1) is the first character after the leading "$", and the regex allows an operator
      // only in that position.
      switch (key.charAt(1))
      {
      case '*':
        type = 1;
        break;
      case '=':
        type = 2;
        break;
      case '!':
        type = 3;
        break;
      default:
        type = 0;
        break;
      }
      
      FieldTagComplex fieldTagComplex = new FieldTagComplex(key, type);

      // For "$*a,-b$" the type is 1, so the substring starts at index 2 and the list "a,-b" splits
      // into "a" and "-b".
      for (String fieldName : key.substring(type == 0 ? 1 : 2, key.length() - 1).split(","))
      {
        boolean inverse = false;
        // A leading '-' marks the item as inverse, while '+' is only stripped; in the example,
        // "-b" becomes name "b" with inverse true.
        if (fieldName.charAt(0) == '-')
        {
          inverse = true;
          fieldName = fieldName.substring(1);
        }
        else if (fieldName.charAt(0) == '+')
        {
          fieldName = fieldName.substring(1);
        }

        // Names are wrapped the same way addTagField wraps them, so "b" is looked up as "$b$".
        String tagName = PATTERN + fieldName + PATTERN;
        FieldTag fieldTag = mTagFields.get(tagName);
        // A single unknown name rejects the whole expression rather than building a partial
        // combined field.
        if (fieldTag == null)
        {
          return null;
        }

        fieldTagComplex.addItem(fieldTag, inverse);
      }

      return fieldTagComplex;
    }

    return null;
  }

  /**
   * Search order: user fields, tag fields, cached combined and selection fields, then a fresh
   * parse of the key.
   */
  public FieldBase getField(String key)
  {
    if (key != null)
    {
      key = key.toLowerCase();
    }

    // Сначала статические поля
    FieldBase fieldBase = getStaticField(key);
    if (fieldBase != null)
    {
      return fieldBase;
    }

    // Проверить сложные поля из тегов
    fieldBase = mComplexFields.get(key);
    if (fieldBase != null)
    {
      return fieldBase;
    }

    // Распарсить сложное поле
    FieldTagComplex fieldTagComplex = parseComplexKey(key);
    // Only successful parses are cached; a key that fails to parse is parsed again on every
    // lookup.
    if (fieldTagComplex != null)
    {
      mComplexFields.put(key, fieldTagComplex);
      return fieldTagComplex;
    }

    return null;
  }

  /**
   * A JSONException thrown by any key stops the remaining keys from being processed and is only
   * printed.
   */
  public void setFieldDefaultValues(String json)
  {
    try
    {
      JSONObject jObject = new JSONObject(json);

      Iterator<String> it = jObject.keys();
      while (it.hasNext())
      {
        String fieldName = it.next().trim();
        setFieldDefaultValue(fieldName, jObject.getString(fieldName).trim());
      }
    }
    catch (JSONException ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Falls back to a selection field when the wrapped name matches nothing; that fallback creates
   * and stores the field if it does not exist yet.
   */
  private void setFieldDefaultValue(String fieldName, String value)
  {
    FieldCommon fieldCommon = null;

    // Проверить поле сначала в общих или тегах
    FieldBase fieldBase = getField(PATTERN + fieldName + PATTERN);
    // A field that exists but is not a FieldCommon receives no default.
    if (fieldBase != null)
    {
      if (fieldBase instanceof FieldCommon)
      {
        fieldCommon = (FieldCommon)fieldBase;
      }
    }
    else
    {
      // Если такое поле не нашли, то проверить поля из листинга
      fieldCommon = getSelectArticleField(fieldName);
    }

    // Установить дефолтное значение
    if (fieldCommon != null && fieldCommon.getValue() == null)
    {
      // Reached only when the field has no value yet, so a value set earlier is never overwritten
      // by a default.
      fieldCommon.setValue(value);
    }
  }

  /**
   * Names are given without the "$" delimiters; any name not found creates a selection field,
   * which is then cleared.
   */
  public void clearFields(String[] fields)
  {
    for (String fieldName : fields)
    {
      // Проверить поле сначала в общих или тегах
      FieldBase fieldBase = getField(PATTERN + fieldName + PATTERN);
      if (fieldBase == null)
      {
        // Если такое поле не нашли, то проверить поля из листинга
        fieldBase = getSelectArticleField(fieldName);
      }

      if (fieldBase != null)
      {
        fieldBase.clear();
      }
    }
  }

  /**
   * Needs the PHOTO and VIDEO multi fields to exist for every index up to FIELDS_PHOTO_COUNT,
   * because a missing one makes getCommonMultiField return null here.
   */
  public void clearOnPageOpen()
  {
    for (int i = 1; i <= FIELDS_PHOTO_COUNT; i++)
    {
      getCommonMultiField(FieldName.PHOTO, i).clear();
      getCommonMultiField(FieldName.VIDEO, i).clear();
    }
  }

  /**
   * The selection field stores the chosen article id as its value, and it is created on first use.
   */
  public void selectArticle(String collectionName, String articleId)
  {
    FieldCommon fieldCommon = getSelectArticleField(collectionName);
    fieldCommon.setValue(articleId);
  }

  public String getSelectedArticle(String collectionName)
  {
    return getSelectArticleField(collectionName).getString();
  }

  /**
   * Lazily creates one FieldCommon per collection and reuses it afterwards; unlike getField, this
   * key keeps the caller's letter case.
   */
  public FieldCommon getSelectArticleField(String collectionName)
  {
    String fixedCollectionName = PATTERN + collectionName + PATTERN;

    FieldCommon fieldCommon;
    // If a combined tag field is already cached under the same wrapped key, the cast to
    // FieldCommon fails.
    FieldBase fieldBase = mComplexFields.get(fixedCollectionName);
    if (fieldBase == null)
    {
      fieldCommon = new FieldCommon(fixedCollectionName, true, FieldDataType.STRING, true);
      mSelectionFields.add(fieldCommon);

      mComplexFields.put(fixedCollectionName, fieldCommon);
    }
    else
    {
      fieldCommon = (FieldCommon)fieldBase;
    }

    return fieldCommon;
  }

  /**
   * Returns the live internal list, so later selection fields appear in it and changes made by the
   * caller affect the manager.
   */
  public List<FieldBase> getSelectionFields()
  {
    return mSelectionFields;
  }

  // SYNC
  private final List<FieldChangeListener> mFieldChangeListeners = Collections.synchronizedList(new ArrayList<FieldChangeListener>());
  /**
   * Add, remove and notify all lock this object, so registration from other threads waits until a
   * notification pass has finished.
   */
  private final Object mSyncObject = new Object();

  public void addFieldChangeListener(FieldChangeListener listener)
  {
    synchronized (mSyncObject)
    {
      mFieldChangeListeners.add(listener);
    }
  }

  public void removeFieldChangeListener(FieldChangeListener listener)
  {
    synchronized (mSyncObject)
    {
      mFieldChangeListeners.remove(listener);
    }
  }

  /**
   * Listeners are called in registration order on the calling thread while the lock is held.
   */
  public void onFieldChanged()
  {
    synchronized (mSyncObject)
    {
      for (FieldChangeListener listener : mFieldChangeListeners)
      {
        listener.onFieldChanged();
      }
    }
  }

  public interface FieldChangeListener
  {
    public void onFieldChanged();
  }

  /**
   * Returns the picked items in slot order; empty slots and values that resolve to no path are
   * skipped, so the list may be shorter than five or empty.
   */
  public List<MediaPickData> getAllPickedMedia(FieldName fieldName)
  {
    List<MediaPickData> mediaPickDataList = new ArrayList<MediaPickData>();

    for (int i = 1; i <= FIELDS_PHOTO_COUNT; i++)
    {
      MediaPickData mediaPickData = getPickedMedia(fieldName, i);
      if (mediaPickData != null)
      {
        mediaPickDataList.add(mediaPickData);
      }
    }

    return mediaPickDataList;
  }


  public MediaPickData getPickedMedia(FieldName fieldName, int i)
  {
    return getPickedMedia(getCommonMultiField(fieldName, i));
  }

  public MediaPickData getPickedMedia(FieldName fieldName)
  {
    return getPickedMedia(getCommonField(fieldName));
  }

  /**
   * The field's string value is parsed as a media Uri and turned into a file path through
   * BitmapUtils; a null value or an unresolved path gives null.
   */
  public MediaPickData getPickedMedia(FieldCommon field)
  {
    String fieldValue = field.getString();
    if (fieldValue != null)
    {
      Uri mediaUri = Uri.parse(fieldValue);
      String path = BitmapUtils.convertMediaUriToPath(mContext, mediaUri);
      if (path != null)
      {
        return new MediaPickData(field.displayName, path);
      }
    }
    return null;
  }
}
