/*
 * Job service that refreshes user data from the server when the scheduler runs it. Each run first
 * builds a LocationProvider and a GeofenceMonitor to find whether geofencing is available. It then
 * passes that flag to EventTracker.fetchUserData, whose completion task ends the job.
 */
package com.minevel.aiqua.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.minevel.aiqua.geofence.GeofenceMonitor;
import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.common.MinevelLogger;
import com.minevel.common.Task;

@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            MinevelLogger.d("starting intent for fetching campaigns");

            LocationProvider locationProvider = new LocationProvider(this);
            GeofenceMonitor monitor = new GeofenceMonitor(this, locationProvider);
            Boolean isGeofencingEnabled = monitor.updateGeofencingCapability();
            // The job is reported finished, with no reschedule, once the fetch has succeeded.
            EventTracker.getInstance(this.getApplication())
                    .fetchUserData(true, isGeofencingEnabled, new Task() {
                        @Override
                        public void execute() {
                            jobFinished(params, false);
                        }
                    });

            // Returning true tells the system the work goes on asynchronously until jobFinished is
            // called.
            return true;
        } catch (Exception exception) {
            MinevelLogger.e(exception, "Exception in starting intent for fetching user server data and notification");
            // False here reports that no work is pending for this run.
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a run that the system stops early is not rescheduled.
        return false;
    }
}
