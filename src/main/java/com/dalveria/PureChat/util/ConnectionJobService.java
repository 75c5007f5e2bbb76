package com.dalveria.PureChat.util;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Reconnects a logged-in user from a job; a logged-out user is left alone (connectIfNeeded
 * returns at once without credentials).
 */
public class ConnectionJobService extends JobService {
	public static final int JOB_ID = 2;

	public static void enqueueWork(Context context, Intent work) {
		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, ConnectionJobService.class))
			.setOverrideDeadline(0).build();
		context.getSystemService(JobScheduler.class).schedule(job);
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		ConnectionManager.sInstance.connectIfNeeded("ConnectionJobService");
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
