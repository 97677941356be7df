/*
 * Decides whether something should be shown by combining live app-wide state, with each bit of an
 * ExternalVisibility's visibleFlag selecting one source. init registers a listener per selected
 * bit with the shared Cart, download, Portal, Environment or FieldManager instances; each listener
 * refreshes cached state and calls updateVisibility, which reruns getVisibility and passes only
 * changes to onVisibilityChanged. Subclasses must call init once their own fields are set, and
 * destroy to unregister the same listeners.
 */
package com.cybetec.ui;

import android.text.TextUtils;
import android.util.SparseArray;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ExternalVisibility;
import com.cybetec.cart.Cart;
import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.container.interfaces.OnFlipperChangeListener;

abstract class VisibilityController {
    /**
     * Kept current only when bit 1 registered the cart listener; otherwise it keeps its default
     * false.
     */
    private boolean mIsCartEmpty;
    /**
     * True between a progress listener's started and finished calls, seeded in init from the
     * source's current state.
     */
    private boolean mIsInProgress;
    /**
     * The single progress listener for download types 0 to 2 and for bit 8; destroy picks where to
     * remove it from by downloadKey and downloadType.
     */
    private ProgressListener mProgressListener;
    private Cart.CartListener mCartListener;
    private Environment.OnPageListener mOnPageListener;
    private FieldManager.FieldChangeListener mFieldChangeListener;
    private OnFlipperChangeListener mFlipperListener;
    /**
     * Last position code (0, 1, 2 or 4) per flipper linkId; a link never reported reads as 0.
     */
    private SparseArray<Integer> mFlipperPositions = new SparseArray<Integer>();
    /**
     * Starts true, so init reports a change only when the first computed result is false.
     */
    private boolean mIsVisible = true;
    private ExternalVisibility mFlags;

    VisibilityController(ExternalVisibility alFlags) {
        mFlags = alFlags;
    }

    // Flag bits: 1 cart, 2 download, 8 portal upload, 0x10 page, 0x20 field, 0x40 flipper
    protected void init() {
        // With no bits set nothing is registered and updateVisibility never runs, so the hooks are
        // never called.
        if (mFlags.visibleFlag == 0) {
            return;
        }
        if ((mFlags.visibleFlag & 1) > 0) {
            mCartListener = new Cart.CartListener() {
                @Override
                public void onChanged(boolean arIsEmpty) {
                    mIsCartEmpty = arIsEmpty;
                    updateVisibility();
                }
            };
            Cart.getInstance().addNewCartListener(mCartListener);
            mIsCartEmpty = Cart.getInstance().isEmpty();
        }
        if ((mFlags.visibleFlag & 2) > 0) {
            // Type 0 tracks a template download by key, 1 the portal upload, 2 a media download by
            // key; types 0 and 2 register nothing when downloadKey is null, and neither does any
            // other type.
            switch (mFlags.downloadType) {
                case 0:
                    if (mFlags.downloadKey != null) {
                        mProgressListener = new MyProgressListener(mFlags.downloadKey);
                        NewManager.getInstance().addTemplateProgressListener(mProgressListener);
                        mIsInProgress = NewManager.getInstance().isDownloadTemplateInProgress(mFlags.downloadKey);
                    }
                    break;
                case 1:
                    mProgressListener = new MyProgressListener(null);
                    Portal.getInstance().addProgressListener(mProgressListener);
                    mIsInProgress = Portal.getInstance().isUploadInProgress();
                    break;
                case 2:
                    if (mFlags.downloadKey != null) {
                        mProgressListener = new MyProgressListener(mFlags.downloadKey);
                        MediaManager.getInstance().addDownloadProgressListener(mProgressListener);
                        mIsInProgress = MediaManager.getInstance().isDownloadInProgress(mFlags.downloadKey);
                    }
                    break;
            }
        }
        // Bit 8 follows the portal upload just as download type 1 does.
        if ((mFlags.visibleFlag & 8) > 0) {
            mProgressListener = new MyProgressListener(null);
            Portal.getInstance().addProgressListener(mProgressListener);
            mIsInProgress = Portal.getInstance().isUploadInProgress();
        }
        if ((mFlags.visibleFlag & 0x10) > 0) {
            mOnPageListener = new Environment.OnPageListener() {
                @Override
                public void onChanged() {
                    updateVisibility();
                }
            };
            Environment.getInstance().addOnPageListener(mOnPageListener);
        }
        if ((mFlags.visibleFlag & 0x20) > 0) {
            mFieldChangeListener = new FieldManager.FieldChangeListener() {
                @Override
                public void onFieldChanged() {
                    updateVisibility();
                }
            };
            FieldManager.getInstance().addFieldChangeListener(mFieldChangeListener);
        }
        if ((mFlags.visibleFlag & 0x40) > 0) {
            mFlipperListener = new OnFlipperChangeListener() {
                @Override
                public void onChanged(int linkId, int position, int count) {
                    // 0: single page, 1: first, 2: middle, 4: last
                    int newPosition = 0;
                    // Position is 1-based: with count 3, positions 1, 2 and 3 give 1, 2 and 4; a
                    // count of 0 or 1 keeps 0.
                    if (count > 1) {
                        newPosition = 2;
                        if (position == 1) {
                            newPosition = 1;
                        } else if (position == count) {
                            newPosition = 4;
                        }
                    }
                    mFlipperPositions.put(linkId, newPosition);
                    updateVisibility();
                }
            };
            Environment.getInstance().addFlipperListener(mFlipperListener);
        }

        updateVisibility();
    }

    /**
     * started and finished flip mIsInProgress and recompute visibility; progress only forwards its
     * value to onDownloadProgressChanged.
     */
    private class MyProgressListener extends ProgressListener {
        public MyProgressListener(String arKey) {
            super(arKey);
        }

        @Override
        public void started() {
            mIsInProgress = true;
            updateVisibility();
        }

        @Override
        public void progress(int arProgress) {
            onDownloadProgressChanged(arProgress);
        }

        @Override
        public void finished() {
            mIsInProgress = false;
            updateVisibility();
        }
    }

    /**
     * Calls the hook only on a change, so repeated events with the same outcome do nothing.
     */
    protected void updateVisibility() {
        boolean isVisible = getVisibility(mFlags);
        if (mIsVisible != isVisible) {
            mIsVisible = isVisible;
            onVisibilityChanged(mIsVisible);
        }
    }

    /**
     * Later checks only ever switch isVisible on; bit 2 sets it to the cached cart state and then
     * forces true while a transfer runs.
     */
    protected boolean getVisibility(ExternalVisibility flags) {
        boolean isVisible = (flags.visibleFlag & 1) > 0
            && mIsCartEmpty;
        if ((flags.visibleFlag & 2) > 0) {
            isVisible = mIsCartEmpty;
            if (mIsInProgress) {
                isVisible = true;
            }
        }
        if ((flags.visibleFlag & 8) > 0
                && !mIsInProgress) {
            isVisible = true;
        }
        if ((flags.visibleFlag & 0x10) > 0) {
            if (Environment.getInstance().getPageStack().isPagePresented(flags.visibleIfOnPage)) {
                isVisible = true;
            }
        }
        // A checkbox matches when checked, a radio button when selected, and any other field when
        // getString is neither null nor empty.
        if ((flags.visibleFlag & 0x20) > 0) {
            if (flags.inspectionField instanceof FieldCheckBox) {
                if (((FieldCheckBox) flags.inspectionField).isChecked()) {
                    isVisible = true;
                }
            } else if (flags.inspectionField instanceof FieldRadioButton) {
                if (((FieldRadioButton) flags.inspectionField).isSelected()) {
                    isVisible = true;
                }
            } else {
                if (!TextUtils.isEmpty(flags.inspectionField.getString())) {
                    isVisible = true;
                }
            }
        }
        if ((flags.visibleFlag & 0x40) > 0) {
            // panelFlag masks the position codes, e.g. 5 matches a first or last page; a
            // single-page flipper (code 0) matches no mask.
            if ((mFlipperPositions.get(flags.panelLink, 0) & flags.panelFlag) > 0) {
                isVisible = true;
            }
        }

        // The result is true exactly when isVisible equals regularVisibility: with
        // regularVisibility true it shows only on a match, with false only when nothing matched.
        boolean result = true;
        if (isVisible) {
            result = flags.regularVisibility;
        } else if (flags.regularVisibility) {
            result = false;
        }
        return result;
    }

    public void onDownloadProgressChanged(int arProgress) {
        // do nothing
    }

    public void onVisibilityChanged(boolean arIsVisible) {
        // do nothing
    }

    /**
     * A progress listener is removed from NewManager for type 0 or MediaManager for type 2 when
     * downloadKey is set, and from Portal otherwise.
     */
    public void destroy() {
        if (mCartListener != null) {
            Cart.getInstance().removeCartListener(mCartListener);
        }
        if (mProgressListener != null) {
            if (mFlags.downloadKey != null) {
                if (mFlags.downloadType == 0) {
                    NewManager.getInstance().removeTemplateProgressListener(mProgressListener);
                } else if (mFlags.downloadType == 2) {
                    MediaManager.getInstance().removeDownloadProgressListener(mProgressListener);
                }
            } else {
                Portal.getInstance().removeProgressListener(mProgressListener);
            }
        }
        if (mOnPageListener != null) {
            Environment.getInstance().removeOnPageListener(mOnPageListener);
        }
        if (mFieldChangeListener != null) {
            FieldManager.getInstance().removeFieldChangeListener(mFieldChangeListener);
        }
        if (mFlipperListener != null) {
            Environment.getInstance().removeFlipperListener(mFlipperListener);
        }
    }

}
