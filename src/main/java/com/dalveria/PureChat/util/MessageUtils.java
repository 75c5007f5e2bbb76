package com.dalveria.PureChat.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

public class MessageUtils {

	public static String formatTimeStampString(Context context, long when) {
		return formatTimeStampString(context, when, false);
	}

	/**
	 * The time is in epoch milliseconds; year and day comparisons use the local time zone. Today
	 * shows the time only, an earlier day this year shows the date, and another year shows date
	 * and year.
	 */
	public static String formatTimeStampString(Context context, long time, boolean fullFormat) {
		Time then = new Time();
		then.set(time);
		Time now = new Time();
		now.setToNow();
		// Basic settings for formatDateTime() we want for all cases.
		int format_flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL |
		                   DateUtils.FORMAT_CAP_AMPM;

		// If the message is from a different year, show the date and year.
		if (then.year != now.year) {
			format_flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		} else if (then.yearDay != now.yearDay) {
			// If it is from a different day than today, show only the date.
			format_flags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			// Otherwise, if the message is from today, show the time.
			format_flags |= DateUtils.FORMAT_SHOW_TIME;
		}

		// If the caller has asked for full details, make sure to show the date
		// and time no matter what we've determined above (but still make showing
		// the year only happen if it is a different year from today).
		if (fullFormat) {
			format_flags |= (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		}

		return DateUtils.formatDateTime(context, time, format_flags);
	}

	public static void scheduleNotificationJob(Context context) {
		ComponentName componentName =
			new ComponentName(context, NotificationJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
		// Runs one to three seconds later; the three-second deadline runs it even if the device
		// never goes idle.
		builder.setMinimumLatency(1000);
		builder.setOverrideDeadline(3000);
		builder.setRequiresDeviceIdle(true);
		builder.setRequiresCharging(false);
		context.getSystemService(JobScheduler.class).schedule(builder.build());
	}

	public static void scheduleConnectionJob(Context context) {
		final ComponentName componentName =
			new ComponentName(context, ConnectionJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(ConnectionJobService.JOB_ID, componentName);
		builder.setMinimumLatency(1000);
		builder.setOverrideDeadline(3000);
		builder.setRequiresDeviceIdle(true);
		builder.setRequiresCharging(false);
		context.getSystemService(JobScheduler.class).schedule(builder.build());
	}
}
