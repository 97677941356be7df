/*
 * Refreshes an app template by downloading two files in turn. start fetches the template file and,
 * on success, the control file; startQuick fetches only the control file. Each download sends the
 * stored etag, and when a result reports a change with a new etag, that etag is saved back to the
 * template. The changed flag collects both steps and goes to the listener once the control step
 * succeeds. The first failure ends the chain and reports its error instead.
 */
package com.cybetec;

import com.cybetec.module.template.AppTemplate;
import com.cybetec.network.download.DownloadProgressListener;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.HttpDownloadClientTask;
import com.cybetec.network.download.HttpDownloadTaskListener;

public class TemplateUpdater {
    public interface TemplateUpdateListener {
        void onUpdateSuccess(boolean hasChanges);
        void onUpdateError(String message);
    }

    private AppTemplate template;
    private TemplateUpdateListener listener;
    private DownloadProgressListener progressListener;
    /**
     * Only ever set to true, never cleared, so a change in either step makes the reported result
     * true.
     */
    private boolean changed;

    public TemplateUpdater(AppTemplate template) {
        this.template = template;
    }

    public void start(TemplateUpdateListener listener) {
        this.listener = listener;

        updateTemplate();
    }

    public void startQuick(TemplateUpdateListener listener) {
        this.listener = listener;
        updateControl();
    }

    public void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private void updateTemplate() {
        HttpDownloadClient downloadClient = new HttpDownloadClient();
        downloadClient.setUrl(template.getUrl().getTemplateUrl());
        downloadClient.setPath(template.getPath());
        // The saved etag lets the download report whether the content changed.
        downloadClient.setEtag(template.getEtagTemplate());
        if (progressListener != null) {
            downloadClient.setProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // The template step fills the first half of the progress range: its 0 to 100
                    // maps to 0 to 50, so 60 shows as 30.
                    progressListener.onProgress(progress/2);
                }
            });
        }
        new HttpDownloadClientTask(downloadClient).start(new HttpDownloadTaskListener() {
            @Override
            public void onDownloadFinished(DownloadResult result) {
                if (result.success) {
                    changed |= result.changed;
                    // The etag is saved only when the content changed and the result carried one,
                    // so an unchanged download keeps the old etag.
                    if (result.changed && result.etag != null) {
                        template.putEtagTemplate(result.etag);
                    }
                    // The control step starts only after the template step succeeds.
                    updateControl();
                } else {
                    onError(result.error);
                }
            }
        });
    }

    private void updateControl() {
        HttpDownloadClient downloadClient = new HttpDownloadClient();
        downloadClient.setUrl(template.getUrl().getControlUrl());
        downloadClient.setPath(template.getPath());
        downloadClient.setEtag(template.getEtagControl());
        if (progressListener != null) {
            downloadClient.setProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // The control step fills the second half, so 60 shows as 80. In startQuick
                    // only this step runs, so progress starts at 50.
                    progressListener.onProgress(50 + progress/2);
                }
            });
        }
        new HttpDownloadClientTask(downloadClient).start(new HttpDownloadTaskListener() {
            @Override
            public void onDownloadFinished(DownloadResult result) {
                if (result.success) {
                    changed |= result.changed;
                    if (result.changed && result.etag != null) {
                        template.putEtagControl(result.etag);
                    }
                    onSuccess();
                } else {
                    onError(result.error);
                }
            }
        });
    }

    private void onSuccess() {
        // With no listener set, the outcome is dropped.
        if (listener != null) {
            listener.onUpdateSuccess(changed);
        }
    }

    private void onError(String error) {
        if (listener != null) {
            listener.onUpdateError(error);
        }
    }
}
