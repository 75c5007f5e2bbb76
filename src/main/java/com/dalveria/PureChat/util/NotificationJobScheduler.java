/*
 * JobScheduler whose methods do nothing: schedule, scheduleAsPackage and enqueue report
 * RESULT_SUCCESS without storing or running the job, the cancel calls have no effect, and the
 * pending-job queries find nothing.
 */
package com.dalveria.PureChat.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;

import java.util.List;

public class NotificationJobScheduler extends JobScheduler {
    @Override
    public int schedule(JobInfo job) {
        // Callers always see success.
        return RESULT_SUCCESS;
    }

    public int scheduleAsPackage(JobInfo job, String packageName, int userId, String tag) {
        return RESULT_SUCCESS;
    }

    @Override
    public void cancel(int jobId) {

    }

    @Override
    public void cancelAll() {
    }

    @Override
    public List<JobInfo> getAllPendingJobs() {
        // Returns null, not an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public JobInfo getPendingJob(int jobId) {
        return null;
    }

    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        return RESULT_SUCCESS;
    }
}
