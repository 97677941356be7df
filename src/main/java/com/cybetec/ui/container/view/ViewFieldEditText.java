/*
 * Binds an editable text view to one field of a cart node, in both directions. onUpdate copies the
 * field's value into the text, and the TextWatcher writes each edit back, parsed to the field's
 * data type. Two guards stop that loop from feeding itself: onUpdate detaches the watcher while it
 * sets text, and ignoreUpdate makes onUpdate return early while setValueToField runs
 * updateAllFields. Search fields also start or clear the container search and store the caret
 * position in static UIContainerView state for the next update. The owning panel's clear button is
 * refreshed whenever the text changes.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.cybetec.BuildFlavor;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldUtils;
import com.cybetec.field.type.FieldArticle;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldProduct;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.device.KeyboardUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextViewUtils;
import com.testfairy.TestFairy;

public class ViewFieldEditText extends AppCompatEditText implements IFieldView, ILifeCycle, TextView.OnEditorActionListener {
    UINodeCartFieldEdited nodeCart;
    ViewEditTextPanel panelView;
    boolean isSearch;
    private UIContainerView mParent;
    VisibilityControllerView visibilityController;
    /**
     * Set only for the duration of setValueToField.
     */
    private boolean ignoreUpdate;

    public ViewFieldEditText(Context context, UIContainerView parent, ViewEditTextPanel panel, UINodeCartFieldEdited cart, boolean isSearch) {
        super(context);
        this.mParent = parent;
        this.nodeCart = cart;
        this.panelView = panel;
        this.isSearch = isSearch;
        // Created only when visibleFlag is positive; onDelete destroys it.
        if (cart.visibleFlag > 0) {
            visibilityController = new VisibilityControllerView(this, nodeCart);
        }
        setBackgroundColor(Color.TRANSPARENT);
        if (nodeCart.hint != null) {
            setHint(nodeCart.hint);
        }
        setPadding(0, 0, 0, 0);
        TextViewUtils.setTextStyle(this, nodeCart);

        if ((cart.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
            setMaxLines(1);
            setSingleLine();
        }

        // Null-keyboard fields still mask passwords, but take no input and cannot take focus.
        if (TextViewUtils.isNullKeyboard(cart.inputType)) {
            if ((cart.inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0) {
                this.setTransformationMethod(new PasswordTransformationMethod());
            }
            setInputType(InputType.TYPE_NULL);
            setFocusable(false);
            setFocusableInTouchMode(false);
        } else {
            if ((cart.inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0) {
                // This rewrites inputType on the shared cart to plain text without suggestions;
                // masking comes from the transformation method instead. The panel reads the
                // rewritten value after this constructor returns.
                cart.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                this.setTransformationMethod(new PasswordTransformationMethod());
            }
            setInputType(cart.inputType);
        }

        if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
            if (nodeCart.field.is(FieldName.CARD_NUMBER)) {
                setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
        }

        // TestFairy.hideView keeps the card number and CVV out of TestFairy's screen recordings.
        if (nodeCart.field.is(FieldName.CARD_CVV) || nodeCart.field.is(FieldName.CARD_NUMBER)) {
            TestFairy.hideView(this);
        }

        // The search action overrides the card-number NEXT action, but the tab-order step below
        // can still replace it with DONE.
        if (isSearch) {
            setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }

        if ((cart.inputType & InputType.TYPE_CLASS_NUMBER) > 0) {
            setMaxLines(1);
        }
        setOnEditorActionListener(this);
        // With tabOrder 3 the id is 1003, and it is set only if the page view's addViewId accepts
        // it. If getNextViewId returns 4, focus moves down to 1004; a result of zero or less makes
        // this the last field, and it gets DONE.
        if (nodeCart.tabOrder > 0) {
            // view ids for tab order are offset by 1000
            int id = nodeCart.tabOrder + 1000;
            if (parent.getPageView().addViewId(id)) {
                setId(id);
                int nextId = parent.getPageView().getNextViewId(nodeCart.tabOrder);
                if (nextId > 0) {
                    setNextFocusDownId(nextId + 1000);
                } else {
                    setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }
        }
        // Fills the text from the field and attaches the watcher for the first time.
        onUpdate();
    }

    private void doSearch() {
        // Runs the container's search touch node as if it were touched; does nothing when there is
        // none.
        TouchNode node = ContainerUtils.findSearchTouchNode(mParent.getMagContainer());
        if (node != null) {
            mParent.handleTouchNode(node);
        }
    }

    private void clearSearch() {
        mParent.getMagContainer().clearSearch();
    }

    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ViewFieldEditText.this.onTextChanged(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            panelView.updateXButton();
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Under AIR_DOCTOR, the CVV field's action opens the expiration picker, closes the
        // keyboard and consumes the event, so nothing below runs. The shipping last name opens the
        // birthday picker and then falls through to the checks below.
        if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
            if (nodeCart.field.is(FieldName.CARD_CVV)) {
                FieldPicker fieldExpiration = (FieldPicker) FieldManager.getInstance().getField(FieldName.EXPIRATION);
                mParent.getMagContainer().showExpirationPickerDialog(fieldExpiration);
                KeyboardUtils.closeKeyboard(getContext(), this);
                return true;
            } else if (nodeCart.field.is(FieldName.SHIPPING_LAST_NAME)) {
                FieldPicker fieldBirthday = (FieldPicker) FieldManager.getInstance().getField(FieldName.BIRTHDAY);
                mParent.getMagContainer().showDatePickerDialog(fieldBirthday);
            }
        }
        // clearFocus makes the panel hide the clear button and call onFocusLose. Returning false
        // leaves the action to the default handling as well.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            doSearch();
            clearFocus();
            KeyboardUtils.closeKeyboard(getContext(), this);
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardUtils.closeKeyboard(getContext(), this);
        }
        return false;
    }

    @Override
    public void onUpdate() {
        if (ignoreUpdate) {
            return;
        }
        // A field with no value shows as empty text.
        String value = getValueFromField();
        if (value == null) {
            value = "";
        }

        // Without detaching, setting the text here would come back through the watcher and write
        // the field again.
        removeTextChangedListener(mWatcher);
        TextViewUtils.setAlignedText(this, nodeCart, value, false);
        this.setEllipsize(TextUtils.TruncateAt.END);
        // A stored selection is only used if it fits the text; a stored 5 with "abc" (length 3)
        // fails the check, so the caret goes to the end at 3.
        if (isSearch && UIContainerView.sSearchFieldSelection >= 0 && UIContainerView.sSearchFieldSelection <= getText().length()) {
            setSelection(UIContainerView.sSearchFieldSelection);
        } else {
            setSelection(getText().length());
        }
        panelView.updateXButton();
        addTextChangedListener(mWatcher);
    }

    protected void onTextChanged(CharSequence value) {
        // Direction characters are stripped before the value is parsed and before the alignment
        // check.
        value = StringUtils.clearDirChar(value);
        setValueToField(getValueFromInput(value.toString()));
        TextViewUtils.checkTextAlignment(this, nodeCart, value);
        if (isSearch) {
            // The caret position is kept statically so a later onUpdate, in this or another search
            // view, can restore it.
            UIContainerView.sSearchFieldSelection = this.getSelectionStart();
            if (TextUtils.isEmpty(value)) {
                UIContainerView.sShowKeyboardForSearchField = true;
                clearSearch();
            } else {
                if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
                    // Under AIR_DOCTOR a search starts from three characters: "ab" does nothing,
                    // "abc" searches. Other builds search only on the editor's search action.
                    if (value.length() >= 3) {
                        UIContainerView.sShowKeyboardForSearchField = true;
                        doSearch();
                    }
                }
            }
        }
    }

    private Object getValueFromInput(String value) {
        return FieldUtils.parseValue(value, nodeCart.field.type);
    }

    private String getValueFromField() {
        if (nodeCart.field instanceof FieldArticle) {
            return ((FieldArticle) nodeCart.field).getArticleValueString(nodeCart.article, nodeCart.article.id);
        } else {
            return nodeCart.field.getValueString(nodeCart.product);
        }
    }

    private void setValueToField(Object value) {
        ignoreUpdate = true;
        if (nodeCart.field instanceof FieldArticle) {
            FieldArticle fa = (FieldArticle) nodeCart.field;
            fa.setArticleValue(nodeCart.article.id, value);
            // Article fields refresh every field only when their type is not STRING; product
            // fields always do.
            if (fa.type != FieldDataType.STRING) {
                mParent.getMagContainer().updateAllFields();
            }
        } else {
            nodeCart.field.setValue(value, nodeCart.product);
            if (nodeCart.field instanceof FieldProduct) {
                mParent.getMagContainer().updateAllFields();
            }
        }
        ignoreUpdate = false;
    }

    @Override
    public boolean hasKey(String key) {
        // Matches by field name, ignoring case.
        return nodeCart.field.name.equalsIgnoreCase(key);
    }

    @Override
    public void clearFieldOnUpload() {
        if (nodeCart.clearOnUpload) {
            clear();
        }
    }

    @Override
    public void clearFieldOnPageOpen() {
        if (nodeCart.clearOnPageOpen) {
            clear();
        }
    }

    /**
     * Returns null when the field passes, otherwise a label for the error: the hint if there is
     * one, else the field's display name. With validation the text must match validMask; without
     * it, it only has to be non-empty.
     */
    @Override
    public String passField(boolean checkValidation) {
        String value = "";
        if (getText() != null) {
            value = getText().toString();
        }
        if (checkValidation) {
            if (StringUtils.checkValidToMask(value, nodeCart.validMask)) {
                return null;
            } else {
                return nodeCart.hint != null ? nodeCart.hint : nodeCart.field.displayName;
            }
        } else {
            if (!TextUtils.isEmpty(value)) {
                return null;
            } else {
                return nodeCart.hint != null ? nodeCart.hint : nodeCart.field.displayName;
            }
        }
    }

    @Override
    public FieldBase getFieldToUpload() {
        return nodeCart.field;
    }

    @Override
    public void onDelete() {
        if (visibilityController != null) {
            visibilityController.destroy();
        }
    }

    /**
     * Resets the field itself, then reloads the text from it.
     */
    private void clear() {
        nodeCart.field.clear();
        onUpdate();
    }

    void onFocusLose() {
        ContainerUtils.updateUserFields(mParent.getPageContainer(), nodeCart.field.name);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
