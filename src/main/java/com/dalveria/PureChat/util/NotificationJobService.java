package com.dalveria.PureChat.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.dalveria.PureChat.PureChatMessagingService;

public class NotificationJobService extends JobService {
    /* This routine is called on every interval of the NotificationJob. The PureChatMessagingService
    is started again */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Intent intent = new Intent(getApplicationContext(), PureChatMessagingService.class);
        getApplicationContext().startService(intent);

        // reschedule the job for another interval; this run has no work left, so it is finished
        MessageUtils.scheduleNotificationJob(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the scheduler to reschedule the job when it is stopped before
        // finishing.
        return true;
    }
}
