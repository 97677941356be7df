/*
 * Decides whether a view should be visible from a bitmask of conditions on the cart, downloads,
 * portal upload, the page stack and an input field. Callers set flags through the constructor or
 * addVisibleFlag, together with the matching fields (downloadKey and downloadType,
 * visibleIfOnPage, inspectionField). They then call updateVisibility, which stores the result in
 * mVisibility.
 */
package com.cybetec.calc.node;

import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.Environment;

public class VisibleController {

    // VISIBLE CONTROLLER
    public static final int CART_EMPTY = 1;
    /**
     * DOWNLOAD and MEDIA_DOWNLOAD share the value 2. PORTAl_UPLOAD and TEMPLATE_DOWNLOAD are
     * values for downloadType, not flag bits, and PORTAl_UPLOAD equals CART_EMPTY.
     */
    public static final int DOWNLOAD = 2;
    public static final int MEDIA_DOWNLOAD = 2;
    public static final int NEW_EDITION = 4;
    public static final int SUBMIT_BUTTON = 8; // кнопка сабмит
    public static final int IF_ON_PAGE = 16; // видим если указанная страница является открытой
    public static final int INSPECTION_FIELD = 32;
    public static final int FLIPPER = 64;
    public static final int PORTAl_UPLOAD = 1;
    public static final int TEMPLATE_DOWNLOAD = 0;

    public boolean regular = true;     //false инвертирует рассчитанную видимость
    public boolean mVisibility = true;  //текущее состояние видимости
    public int flags;//битовая маска
    public String downloadKey; //ключ загружаемого файла
    public int downloadType;  //тип ключа 0 шаблон 1 выгрузка на портал 2 медиафайл
    public FieldCommon inspectionField; // декоратор визуального объекта для которого проверяется ввод значение
    public int flipperVisible;
    public int visibleIfOnPage;//id страницы


    public VisibleController() {
    }

    public VisibleController(int flags) {
        this.flags = flags;
    }

    public void addVisibleFlag(int flag) {
        flags = flags | flag;
    }

    protected boolean getVisibility() {
        // Tests raw bits 0x1, 0x2, 0x8, 0x10 and 0x20, which match CART_EMPTY, DOWNLOAD,
        // SUBMIT_BUTTON, IF_ON_PAGE and INSPECTION_FIELD. Checks run in this order, and only the
        // 0x2 check can turn the result back to false.
        boolean retVal = (flags & 0x1) > 0 && Cart.getInstance().isEmpty();

        // Bit 0x2 overwrites the cart result: visible when the cart is empty or when the download
        // named by downloadKey and downloadType is still running.
        if ((flags & 0x2 ) > 0) {
            retVal = Cart.getInstance().isEmpty();
            if (isInProgress())
                retVal = true;
        }
        // The submit bit makes the view visible while no portal upload is in progress.
        if ((flags & 0x8) > 0 && !Portal.getInstance().
                isUploadInProgress())
            retVal = true;

        if ((flags & 0x10) > 0 &&
                Environment.getInstance().getPageStack().isPagePresented(visibleIfOnPage))
            retVal = true;

        // inspectionField must be set whenever this bit is. A check box counts when checked, a
        // radio button when selected, and any other field when its string is non-empty.
        if ((flags & 0x20) > 0) {
            if (inspectionField instanceof FieldCheckBox) {
                if (((FieldCheckBox) inspectionField)
                        .isChecked())
                    retVal = true;
            }else if(inspectionField instanceof FieldRadioButton) {
                    if (((FieldRadioButton) inspectionField).isSelected())
                        retVal = true;
                } else if (!TextUtils.isEmpty(inspectionField
                        .getString()))
                    retVal = true;
        }
            // regular set to false inverts the computed result. For example, flags 0x8 with an
            // upload running gives false, which is returned as true.
            if (retVal ){
                return regular;
            }else {
                if (regular == true)
                    return false;
                else return true;
            }
    }

    /**
     * An unknown downloadType, or a null downloadKey for template or media downloads, yields
     * false. Portal upload ignores the key.
     */
    private boolean isInProgress() {
        switch (downloadType) {
            case TEMPLATE_DOWNLOAD : {
                if (downloadKey != null)
                    return NewManager.getInstance()
                            .isDownloadTemplateInProgress(downloadKey);
                break;
            }
            case DOWNLOAD : {
                if (downloadKey != null)
                    return MediaManager.getInstance()
                            .isDownloadInProgress(downloadKey);
                break;
            }
            case PORTAl_UPLOAD : {
                return Portal.getInstance()
                        .isUploadInProgress();
            }
        }
        return false;
    }

    /**
     * mVisibility changes only through this method and starts as true.
     */
    public void updateVisibility() {
        boolean newStateOfVisibility = getVisibility();
        if (mVisibility != newStateOfVisibility) {
            mVisibility = newStateOfVisibility;
        }
    }
}
