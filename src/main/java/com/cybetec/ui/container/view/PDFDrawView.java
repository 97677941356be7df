/*
 * Displays one PDF, or two PDFs merged side by side, inside a page container, and keeps the
 * container's fit-width and fit-page flags in step with the current zoom. init picks a loader. The
 * single loader opens the stored file or waits for its download. The paired loader opens an
 * already merged file, or waits for both halves, merges their first pages into a new two-page file
 * and opens that. When a document opens, onPDFReady builds a dual-page viewer, and updatePdfSize
 * recomputes both fit scales once the document and the view size are both known. Screen activation
 * calls init, and deactivation calls onDelete, which closes the viewer and the loader.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodePdf;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.util.LogSystem;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewDual;

import java.io.File;

public class PDFDrawView extends View implements ILifeCycle, IScreenPosition, PDFView.PDFViewListener, IScreenChanged {

  private UINodePdf mNode;
  private SimplePageContainer mParent;

  private PDFLoader mPDFLoader;
  private PDFViewDual mPDFView;

  /**
   * True between init and onDelete. It stops a second load and lets onScreenChanged switch between
   * the two.
   */
  private boolean mIsInit;
  /**
   * -1 until onSizeChanged runs, so updatePdfSize waits for real sizes.
   */
  private int mWidth = -1;
  private int mHeight = -1;
  /**
   * -2 means not yet computed. fitByWidth and fitByPage do nothing while a scale is not positive.
   */
  private float mFitWidthScale = -2;
  private float mFitPageScale = -2;

  public PDFDrawView(Context context, UINodePdf node, SimplePageContainer parent) {
    super(context);

    mNode = node;
    mParent = parent;

    // Views skip onDraw by default, and clearing the flag lets onDraw paint the PDF.
    setWillNotDraw(false);
  }

  public void init() {
    // Without a pdf on the node nothing loads and mIsInit stays false, so a later call can try
    // again.
    if (mNode.pdf == null || mIsInit) {
      return;
    }

    mIsInit = true;

    if (mNode.rightPdf == null) {
      mPDFLoader = new SinglePDFLoader(mNode.pdf.picture.hash);
    } else {
      mPDFLoader = new PairedPDFLoader(mNode.pdf.picture.hash, mNode.rightPdf.picture.hash);
    }

    mPDFLoader.load();
  }

  @Override
  public void onScreenChanged(boolean isScreenActive) {
    if (isScreenActive && !mIsInit) {
      init();
    } else if (!isScreenActive && mIsInit) {
      onDelete();
    }
  }

  private void onPDFReady(Document document) {
    LogSystem.d("onPDFReady " + document.GetPageCount());

    mPDFView = new PDFViewDual(getContext());
    // Opens at page 0 and passes this view as the listener for invalidate and tap callbacks.
    mPDFView.vOpen(document, 0, 0, this);
    mPDFView.vSetLayoutPara(null, null, false, false);
    // The view size may already be known from onSizeChanged, so the fit scales are computed here
    // as well as on resize.
    updatePdfSize();
  }

  @Override
  public void onDelete() {
    if (!mIsInit)
      return;

    LogSystem.d("pdf destroy " + mNode.pdf.picture.hash);

    mIsInit = false;

    if (mPDFView != null) {
      mPDFView.vClose();
      mPDFView = null;
    }

    if (mPDFLoader != null) {
      mPDFLoader.destroy();
      mPDFLoader = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float scale = 0;
    if (mPDFView != null) {
      scale = mPDFView.vGetScale();
      mPDFView.vDraw(canvas);
    }
    // Also runs with scale 0 when no viewer exists. While the fit scales are still -2, this clears
    // both fit flags on the parent.
    onScaleChanged(scale);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches are consumed while no document is open.
    if (mPDFView == null)
      return true;

    return mPDFView.vTouchEvent(event);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    mWidth = w;
    mHeight = h;
    updatePdfSize();
  }

  private void updatePdfSize() {
    if (mPDFView == null || mWidth < 0 || mHeight < 0)
      return;

    mPDFView.vResize(mWidth, mHeight);

    // Pages sit side by side, so their widths are summed. For example, a view 1000 px wide with
    // two 400 px pages at scale 1 gives a fit-width scale of 1000 / 800 = 1.25.
    int pdfWidth = 0;
    for (int i = 0; i < mPDFLoader.document.GetPageCount(); i++) {
      pdfWidth += mPDFView.vGetPage(i).GetWidth();
    }

    int h = mPDFView.vGetPage(0).GetHeight();
    // Page sizes are measured at the current scale, so multiplying by it turns the ratios into
    // absolute viewer scales.
    float curScale = mPDFView.vGetPage(0).GetScale();

    mFitWidthScale = (mWidth * curScale) / pdfWidth;
    // Fit-page also keeps the first page's height inside the view. With a view height of 600 and a
    // page height of 800, min(1.25, 0.75) gives 0.75.
    mFitPageScale = curScale * Math.min((float) mWidth / pdfWidth, (float) mHeight / h);

    LogSystem.d("updatePdfSize widthScale = " + mFitWidthScale + ", pageScale = " + mFitPageScale);

    if (mNode.fitWidth)
      fitByWidth();
  }

  @Override
  public void computeScroll() {
    if (mPDFView != null)
      mPDFView.vComputeScroll();
  }

  // ============================== Screen positions ==============================

  @Override
  public Rect getSizeRect() {
    return mNode.rect;
  }

  @Override
  public int getScrollXPos() {
    return 0;
  }

  @Override
  public int getScrollYPos() {
    return 0;
  }

  // ========== Listener methods ==========

  public void fitByWidth() {
    if (mPDFView != null && mFitWidthScale > 0) {
      mPDFView.vSetScale(mFitWidthScale, 0, 0);
      if (!mParent.isPdfFitWidth()) {
        mParent.setPdfFitWidth(true);
      }
      if (mParent.isPdfFitPage()) {
        mParent.setPdfFitPage(false);
      }
    }
  }

  public void fitByPage() {
    if (mPDFView != null && mFitPageScale > 0) {
      mPDFView.vSetScale(mFitPageScale, 0, 0);
      if (!mParent.isPdfFitPage()) {
        mParent.setPdfFitPage(true);
      }
      if (mParent.isPdfFitWidth()) {
        mParent.setPdfFitWidth(false);
      }
    }
  }

  private void onScaleChanged(float scale) {
    // A scale within 0.05 of a fit scale still counts as fitting, and any other zoom clears that
    // flag on the parent. The negated comparisons also treat NaN as not fitting.
    if (!(scale >= mFitWidthScale - 0.05f) || !(scale <= mFitWidthScale + 0.05f)) {
      if (mParent.isPdfFitWidth())
        mParent.setPdfFitWidth(false);
    }
    if (!(scale >= mFitPageScale - 0.05f) || !(scale <= mFitPageScale + 0.05f)) {
      if (mParent.isPdfFitPage())
        mParent.setPdfFitPage(false);
    }
  }

  @Override
  public void OnPDFInvalidate(boolean partly) {
    // Partial redraws use postInvalidate, which may be called from any thread. Full ones
    // invalidate directly.
    if (partly)
      postInvalidate();
    else
      invalidate();
  }

  public void OnPDFPosChanged(PDFView.PDFPos pos) {

  }

  @Override
  public void OnPDFShowPressed(float x, float y) {
  }

  @Override
  public boolean OnPDFSingleTapped(float x, float y) {
    return false;
  }

  @Override
  public boolean OnPDFDoubleTapped(float x, float y) {
    return false;
  }

  @Override
  public void OnPDFLongPressed(float x, float y) {
  }

  @Override
  public void OnPDFPageDisplayed(Canvas canvas, PDFVPage page) {
  }

  @Override
  public void OnPDFPageChanged(int pageno) {
  }

  @Override
  public void OnPDFFound(boolean loop) {
  }

  @Override
  public void OnPDFSelecting(Canvas canvas, int[] page_no, int[] rects) {
  }

  @Override
  public void OnPDFSelectEnd() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  // ========== PDF Loader ==========

  private abstract class PDFLoader {
    ImagesDownloader.ImageUpdateListener listener;
    PDFFileStream stream;
    Document document;
    boolean destroyed;

    abstract void load();

    /**
     * If opening fails, the stream is closed and the fields are cleared, so the view stays empty.
     */
    void openDocument(File pdfFile) {
      document = new Document();
      stream = new PDFFileStream();
      stream.open(pdfFile.getPath());

      if (document.OpenStream(stream, null) == 0) {
        onPDFReady(document);
      } else {
        stream.close();
        stream = null;
        document = null;
      }
    }

    void destroy() {
      // Set first, so download callbacks that arrive later skip opening the file.
      destroyed = true;
      if (listener != null) {
        NewManager.getInstance().removeImageUpdateListener(listener);
        listener = null;
      }
      if (document != null) {
        document.Close();
        document = null;
      }
      if (stream != null) {
        stream.close();
        stream = null;
      }
    }
  }

  private class SinglePDFLoader extends PDFLoader {

    String hash;

    SinglePDFLoader(String pdfHash) {
      hash = pdfHash;
    }

    void load() {
      LogSystem.d("Init pdf " + hash);

      // if file exists - open it
      File pdfFile = NewManager.getInstance().findPdfFile(hash);
      if (pdfFile != null) {
        openDocument(pdfFile);
      } else {
        // if file doesn't exist - create listener
        listener = new ImagesDownloader.ImageUpdateListener() {
          @Override
          public void onImageUpdated(File file, boolean success) {
            if (!destroyed)
              openDocument(file);
          }
        };
        NewManager.getInstance().addImageUpdateListener(hash, listener);
      }
    }
  }

  private class PairedPDFLoader extends PDFLoader {

    String leftHash;
    String rightHash;

    ImagesDownloader.ImageUpdateListener secondListener;

    File leftFile;
    File rightFile;

    PairedPDFLoader(String leftPdfHash, String rightPdfHash) {
      leftHash = leftPdfHash;
      rightHash = rightPdfHash;
    }

    void load() {
      LogSystem.d("Init pdf " + leftHash + " " + rightHash);

      // A merged file is looked up under both hashes joined by a dash, so an earlier merge is
      // reused.
      String combinedHash = leftHash + "-" + rightHash;

      // if file exists - open it
      File pdfFile = NewManager.getInstance().findPdfFile(combinedHash);
      if (pdfFile != null) {
        openDocument(pdfFile);
      } else {
        leftFile = NewManager.getInstance().findPdfFile(leftHash);
        if (leftFile != null) {
          // rightFile is still null at this point, so this call returns early. The merge runs from
          // the right-file branch or from whichever download finishes last.
          onPdfFileLoaded();
        } else {
          // if file doesn't exist - create listener
          listener = new ImagesDownloader.ImageUpdateListener() {
            @Override
            public void onImageUpdated(File file, boolean success) {
              leftFile = file;
              onPdfFileLoaded();
            }
          };
          NewManager.getInstance().addImageUpdateListener(leftHash, listener);
        }

        rightFile = NewManager.getInstance().findPdfFile(rightHash);
        if (rightFile != null) {
          onPdfFileLoaded();
        } else {
          // if file doesn't exist - create listener
          secondListener = new ImagesDownloader.ImageUpdateListener() {
            @Override
            public void onImageUpdated(File file, boolean success) {
              rightFile = file;
              onPdfFileLoaded();
            }
          };
          NewManager.getInstance().addImageUpdateListener(rightHash, secondListener);
        }
      }
    }

    void onPdfFileLoaded() {
      if (destroyed)
        return;
      // Both halves are needed. The first file to arrive returns here, and the second triggers the
      // merge.
      if (leftFile == null || rightFile == null)
        return;

      // The merged file goes next to the left file and is named with the combined hash that load
      // looks up.
      File pdfFile = new File(leftFile.getPath().replace(leftHash, leftHash + "-" + rightHash));

      Document document = new Document();
      document.Create(pdfFile.getPath());

      document.SetCache(getContext().getFilesDir().getPath() + "/pdfCache.dat");

      Document leftDocument = new Document();
      PDFFileStream stream = new PDFFileStream();
      stream.open(leftFile.getPath());
      // On failure the partly created merged file is deleted, so load will not find and reuse it.
      if (leftDocument.OpenStream(stream, null) != 0) {
        stream.close();
        document.Close();
        pdfFile.delete();
        return;
      }

      Document.ImportContext context = document.ImportStart(leftDocument);
      // Page 0 of the left document becomes page 0 of the merged one. Below, page 0 of the right
      // document becomes page 1.
      document.ImportPage(context, 0, 0);
      context.Destroy();
      stream.close();
      leftDocument.Close();

      Document rightDocument = new Document();
      stream = new PDFFileStream();
      stream.open(rightFile.getPath());
      if (rightDocument.OpenStream(stream, null) != 0) {
        stream.close();
        document.Close();
        pdfFile.delete();
        return;
      }

      context = document.ImportStart(rightDocument);
      document.ImportPage(context, 0, 1);
      context.Destroy();
      stream.close();
      rightDocument.Close();

      document.Save();
      document.Close();

      // Opens the saved merge through the shared path, so onPDFReady runs just as for a single
      // file.
      openDocument(pdfFile);
    }

    @Override
    void destroy() {
      // The base class removes only the left listener, so the right-hand listener is removed here.
      super.destroy();
      if (secondListener != null) {
        NewManager.getInstance().removeImageUpdateListener(secondListener);
        secondListener = null;
      }
    }
  }
}
