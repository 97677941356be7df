/*
 * Bridges the platform job scheduler to a JobIntentService on API 26 and later. The scheduler
 * calls onStartJob, which stores the JobParameters and starts the service's processor. The
 * processor then pulls items with dequeueWork and finishes each one through
 * JobWorkItemWrapper.complete. Reads of mParams in those two paths, and its clearing in onStopJob,
 * happen under mLock, so once the job is stopped later dequeues return null and completions do
 * nothing. Exceptions thrown by the parameters are caught and printed, not rethrown.
 */
package androidx.core.app;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

import com.pushwoosh.internal.utils.PWLog;

@RequiresApi(26)
public class FixedPushwooshJobServiceEngineImpl
        extends JobServiceEngine
        implements JobIntentService.CompatJobEngine
{
    static final String TAG = "JobServiceEngineImpl";

    /**
     * The owning service; it supplies the class loader for dequeued intents and is told to start
     * or stop its work processor.
     */
    final JobIntentService mService;
    final Object mLock = new Object();
    /**
     * Set by onStartJob and cleared by onStopJob. Null means no active job, which makes
     * dequeueWork return null and complete do nothing.
     */
    JobParameters mParams;

    /**
     * Adapts one JobWorkItem to the service's generic work-item interface, so the processor can
     * read its intent and mark it done.
     */
    final class JobWorkItemWrapper implements JobIntentService.GenericWorkItem {
        final JobWorkItem workItem;

        JobWorkItemWrapper(JobWorkItem workItem) {
            this.workItem = workItem;
        }

        @Override
        public void complete() {
            // The lock keeps onStopJob from nulling mParams between the null check and
            // completeWork.
            synchronized (mLock) {
                if (mParams != null) {
                    try {
                        mParams.completeWork(workItem);
                    }
                    catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public Intent getIntent() {
            return workItem.getIntent();
        }
    }

    FixedPushwooshJobServiceEngineImpl(JobIntentService service) {
        super(service);
        mService = service;
    }

    @Override
    public IBinder compatGetBinder() {
        return getBinder();
    }

    @Override
    public JobIntentService.GenericWorkItem dequeueWork() {
        JobWorkItem work;

        synchronized (mLock) {
            if (mParams == null) {
                // No active job: null tells the caller there is no more work.
                return null;
            }

            try {
                work = mParams.dequeueWork();
            }
            catch (SecurityException e) {
                e.printStackTrace();
                work = null;
            }
        }
        // Runs outside the lock because it touches only the item just taken.
        if (work != null) {
            // Extras are unparcelled with the service's class loader, so Parcelable extras defined
            // by the app's own classes can be read.
            work.getIntent().setExtrasClassLoader(mService.getClassLoader());
            return new JobWorkItemWrapper(work);
        } else {
            return null;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        PWLog.debug(TAG, "onStartJob: " + params);
        mParams = params;
        // We can now start dequeuing work!
        mService.ensureProcessorRunningLocked(false);
        // Returning true tells the scheduler the job keeps running until its work is completed or
        // the job is stopped.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        PWLog.debug(TAG, "onStartJob: " + params);
        boolean result = mService.doStopCurrentWork();
        synchronized (mLock) {
            // Once we return, the job is stopped, so its JobParameters are no
            // longer valid and we should not be doing anything with them.
            mParams = null;
        }
        // The service's answer goes back to the scheduler, where true asks for the job to be
        // rescheduled.
        return result;
    }

}
