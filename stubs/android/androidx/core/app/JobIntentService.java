// Stand-in for androidx.core:core (androidx.core.app.JobIntentService), which Maven Central does not serve.
// It holds only the members this SDK calls or overrides, in the real library's shape, and really runs work:
// - enqueueWork(Context, Class, int, Intent): on API 26+ it enqueues a JobInfo (override deadline 0) with a
//   JobWorkItem on the JobScheduler; the system binds the service, whose JobServiceEngine hands the queued
//   intents out through dequeueWork(). Below API 26 it calls startService.
// - onStartCommand (any API) queues the intent as a compat work item that is completed with stopSelf(startId).
// - One worker thread loops dequeueWork() -> onHandleWork(item.getIntent()) -> item.complete() until no work
//   is left, so onHandleWork never runs on the main thread.
// - dequeueWork() and GenericWorkItem are package-private as in the real library, so a subclass in
//   androidx.core.app (AiquaJobIntentService) can override dequeueWork() and wrap the items, e.g. to swallow
//   a SecurityException from dequeueWork/complete.
// Tests: Robolectric's ShadowJobScheduler records enqueued jobs but never runs them. A test drives the service
// as a started service instead: Robolectric.buildService(Cls.class, intent).create().startCommand(0, 1) (or
// service.onStartCommand(intent, 0, 1)); onHandleWork then runs on the worker thread, and
// shadowOf(service).isStoppedBySelf() turns true once the work item has completed.
package androidx.core.app;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

public abstract class JobIntentService extends Service {
    CompatJobEngine mJobImpl;
    final ArrayList<CompatWorkItem> mCompatQueue = new ArrayList<>();
    Thread mCurProcessor;
    boolean mRerunRequested = false;
    boolean mDestroyed = false;
    volatile boolean mStopped = false;

    /** A unit of work handed to onHandleWork. */
    interface GenericWorkItem {
        Intent getIntent();

        void complete();
    }

    interface CompatJobEngine {
        IBinder compatGetBinder();

        GenericWorkItem dequeueWork();
    }

    /** Work delivered through onStartCommand; completing it stops that start of the service. */
    final class CompatWorkItem implements GenericWorkItem {
        final Intent mIntent;
        final int mStartId;

        CompatWorkItem(Intent intent, int startId) {
            mIntent = intent;
            mStartId = startId;
        }

        @Override
        public Intent getIntent() {
            return mIntent;
        }

        @Override
        public void complete() {
            stopSelf(mStartId);
        }
    }

    /** API 26+: the job's engine; its work items come from the JobParameters of the running job. */
    static final class JobServiceEngineImpl extends JobServiceEngine implements CompatJobEngine {
        final JobIntentService mService;
        final Object mLock = new Object();
        JobParameters mParams;

        JobServiceEngineImpl(JobIntentService service) {
            super(service);
            mService = service;
        }

        @Override
        public IBinder compatGetBinder() {
            return getBinder();
        }

        @Override
        public boolean onStartJob(JobParameters params) {
            synchronized (mLock) {
                mParams = params;
            }
            mService.mStopped = false;
            mService.ensureProcessorRunning();
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            mService.mStopped = true;
            boolean reschedule = mService.onStopCurrentWork();
            synchronized (mLock) {
                mParams = null;
            }
            return reschedule;
        }

        @Override
        public GenericWorkItem dequeueWork() {
            final JobWorkItem work;
            synchronized (mLock) {
                if (mParams == null) {
                    return null;
                }
                work = mParams.dequeueWork();
            }
            if (work == null) {
                return null;
            }
            work.getIntent().setExtrasClassLoader(mService.getClassLoader());
            return new GenericWorkItem() {
                @Override
                public Intent getIntent() {
                    return work.getIntent();
                }

                @Override
                public void complete() {
                    synchronized (mLock) {
                        if (mParams != null) {
                            mParams.completeWork(work);
                        }
                    }
                }
            };
        }
    }

    public JobIntentService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            mJobImpl = new JobServiceEngineImpl(this);
        } else {
            mJobImpl = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (mCompatQueue) {
            mCompatQueue.add(new CompatWorkItem(intent != null ? intent : new Intent(), startId));
        }
        ensureProcessorRunning();
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mJobImpl != null ? mJobImpl.compatGetBinder() : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (mCompatQueue) {
            mDestroyed = true;
        }
    }

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        enqueueWork(context, new ComponentName(context, cls), jobId, work);
    }

    public static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        if (work == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        if (Build.VERSION.SDK_INT >= 26) {
            JobInfo jobInfo = new JobInfo.Builder(jobId, component).setOverrideDeadline(0).build();
            JobScheduler jobScheduler =
                    (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.enqueue(jobInfo, new JobWorkItem(work));
        } else {
            Intent intent = new Intent(work);
            intent.setComponent(component);
            context.startService(intent);
        }
    }

    protected abstract void onHandleWork(Intent intent);

    public boolean isStopped() {
        return mStopped;
    }

    /** Called when the system stops the job; return true to have the remaining work rescheduled. */
    public boolean onStopCurrentWork() {
        return true;
    }

    /** The next work item: from the running job first, then from the started-service queue. */
    GenericWorkItem dequeueWork() {
        if (mJobImpl != null) {
            GenericWorkItem work = mJobImpl.dequeueWork();
            if (work != null) {
                return work;
            }
        }
        synchronized (mCompatQueue) {
            return mCompatQueue.isEmpty() ? null : mCompatQueue.remove(0);
        }
    }

    void ensureProcessorRunning() {
        synchronized (mCompatQueue) {
            if (mCurProcessor != null) {
                // the running loop may already have seen no work: have it run once more
                mRerunRequested = true;
                return;
            }
            mCurProcessor = new Thread(this::processWork, getClass().getSimpleName());
            mCurProcessor.start();
        }
    }

    private void processWork() {
        try {
            GenericWorkItem work;
            while ((work = dequeueWork()) != null) {
                onHandleWork(work.getIntent());
                work.complete();
            }
        } finally {
            synchronized (mCompatQueue) {
                mCurProcessor = null;
                boolean rerun = mRerunRequested || !mCompatQueue.isEmpty();
                mRerunRequested = false;
                if (rerun && !mDestroyed) {
                    ensureProcessorRunning();
                }
            }
        }
    }
}
