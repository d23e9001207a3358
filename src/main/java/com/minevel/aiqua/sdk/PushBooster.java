/*
 * Copies remote config values into shared static fields, then keeps one JobScheduler job, with a
 * fixed id, in line with them. It also turns the push campaigns in a server event result into work
 * items for NotificationJobIntentService. Only campaigns from the front of the list are taken, up
 * to campaignLimit, and they are handled from the last chosen one back to the first. Campaigns
 * inside a blackout window or past time_to_live are skipped. handlePushCampaigns uses whatever
 * limit applyRemoteConfig last set.
 */
package com.minevel.aiqua.sdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig;
import com.minevel.common.MinevelLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules the periodic push booster job and shows the push campaigns it returns.
 */

public class PushBooster {

    /**
     * Until applyRemoteConfig runs, at most one campaign is shown per event result.
     */
    private static int campaignLimit = 1;
    /**
     * Defaults to 0, so no job is scheduled until a config supplies a nonzero interval.
     */
    private static long intervalMinutes;
    public static boolean enabled = false;

    private static void rescheduleJob(Context context) {

        if (context == null) {
            return;
        }

        // Converts minutes to milliseconds: 15 becomes 900000.
        long interval = intervalMinutes * 60 * 1000L;

        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        assert jobScheduler != null;
        // Lets look at all our jobs that are scheduled.
        MinevelLogger.d("Number of scheduled jobs: %d", jobScheduler.getAllPendingJobs().size());

        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            // Cancels the pending job with this id when the booster is disabled or its interval
            // differs from the configured one.
            if (job.getId() == 73635609 && (!enabled || job.getIntervalMillis() != interval)) {
                jobScheduler.cancel(job.getId());
            }
        }

        // No scheduling job when JobScheduler Interval is 0.
        if (enabled && interval != 0L) {

            ComponentName jobService =
                    new ComponentName(context, JobSchedulerService.class);

            // The job is one-off, not periodic: it may run after 5 minutes and must run by the
            // interval deadline. Scheduling with the same id replaces any pending job with that
            // id.
            final JobInfo.Builder builder =
                    new JobInfo.Builder(73635609, jobService)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setMinimumLatency(5 * 60 * 1000L) // Wait at least for 5 minutes.
                    .setOverrideDeadline(interval);

            jobScheduler.schedule(builder.build());
            MinevelLogger.d("scheduled the job to send an event to the server");
        }
    }

    static void applyRemoteConfig(Context context, RemoteConfig remoteConfig) {
        enabled = remoteConfig.getEnablePushBooster();
        intervalMinutes = remoteConfig.getPbFetchInterval();
        campaignLimit = remoteConfig.getPbMaxCampaigns();

        // Runs after the new values are assigned, so scheduling uses this config's enabled and
        // interval settings.
        rescheduleJob(context);
    }

    public static void handlePushCampaigns(Context context, JSONObject eventResult) {
        try {
            if (!eventResult.has("push_notifications")) {
                return;
            }

            JSONArray campaigns = eventResult.getJSONObject("push_notifications")
                    .optJSONArray("campaigns");
            // Picks the last index as min(campaignLimit, length) - 1. With 3 campaigns and a limit
            // of 1 this gives 0, so only the first runs. With a limit of 5 it gives 2. An empty
            // list or a limit of 0 gives -1 and returns early.
            int campaignsLength = campaigns.length();
            int count = campaignsLength - 1;
            if (campaignLimit <= campaignsLength) {
                count = campaignLimit - 1;
            }
            if (count < 0) {
                return;
            }
            // Walking downward enqueues the chosen campaigns in reverse list order.
            for (int i = count; i >= 0; i--) {
                JSONObject campaign = campaigns.getJSONObject(i);
                JSONObject message = campaign.getJSONObject("message");
                if (isInBlackout(campaign) || isExpired(campaign)) {
                    continue;
                }
                // length() counts keys, so an empty message object is logged and skipped.
                if (message != null && message.length() != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", message.toString());
                    // Tags the bundle with a source key so the work item is marked as coming from
                    // this path.
                    bundle.putString("aiq_push_source_key", "aiq_source_push_booster");
                    Intent qgIntent = new Intent(context, NotificationJobIntentService.class);
                    qgIntent.setAction("QG");
                    qgIntent.putExtras(bundle);
                    NotificationJobIntentService.enqueueWork(context, qgIntent);
                } else {
                    MinevelLogger.d("message is empty");
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed campaign, abandons the campaigns not yet
            // processed.
            MinevelLogger.d(e, "Exception in Push Booster");
        }
    }

    private static boolean isExpired(JSONObject campaign) {
        long now = System.currentTimeMillis() / 1000;
        long ttl = campaign.optLong("time_to_live", 0);
        // time_to_live is compared as an absolute epoch-seconds value, not as a duration. A value
        // of 0 or a missing value never expires.
        return ttl > 0 && now >= ttl;
    }

    private static boolean isInBlackout(JSONObject campaign) {
        if (campaign.has("blackout")) {
            try {
                JSONObject blackout = campaign.getJSONObject("blackout");
                String start = blackout.optString("start", "0000");
                String end = blackout.optString("end", "0000");
                // Empty or equal start and end values mean no blackout applies.
                if (start.isEmpty() || end.isEmpty() || start.equalsIgnoreCase(end)) {
                    return false;
                }
                long startTime = Long.parseLong(start);
                long endTime = Long.parseLong(end);
                DateFormat hoursMinutesFormat = new SimpleDateFormat("HHmm", Locale.ENGLISH);
                hoursMinutesFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Current UTC time as an HHmm number, for example 14:05 gives 1405, so it compares
                // directly with start and end.
                long time = Long.parseLong(hoursMinutesFormat.format(Calendar.getInstance().getTime()));
                boolean inBlackout;
                // With start 2200 and end 0600, times of 2330 and 0500 are in blackout but 1200 is
                // not. Both bounds are inclusive.
                if (startTime > endTime) {
                    // Window wraps around midnight
                    inBlackout = time >= startTime || time <= endTime;
                } else {
                    inBlackout = time >= startTime && time <= endTime;
                }
                return inBlackout;
            } catch (Exception e) {
                // A start or end value that cannot be parsed as a number means no blackout.
                return false;
            }
        }
        return false;
    }
}
