/*
 * Hosts a ScheduleFragment for the widget type given in the launching intent, defaulting to
 * Widget.WIDGET_TYPE_BASIC. On first creation the fragment is added to the content container;
 * after recreation, the fragment the manager restored is looked up instead. Back and Up both ask
 * the fragment first and leave only when it returns true or no fragment exists. onConnect asks the
 * current fragment to load schedule settings, and the fragment closes the activity through
 * onScheduleClose.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Widget;

public class ScheduleActivity extends ConnectionBindingActivity
        implements ScheduleFragment.OnScheduleCloseListener {
    private ScheduleFragment mFragment;
    private int mWidgetType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Read before the fragment is created, because only a new fragment receives it through
        // newInstance.
        mWidgetType = intent.getIntExtra("widgetType", Widget.WIDGET_TYPE_BASIC);
        setContentView(R.layout.activity_schedule);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            mFragment = ScheduleFragment.newInstance(mWidgetType);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mFragment)
                    .commit();
        } else {
            // The restored fragment was re-added by the fragment manager.
            mFragment = (ScheduleFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true to let the activity leave; false means it handled back itself.
        if (mFragment == null || mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if(mFragment == null || mFragment.onBackPressed())
                finish();
            // Up is reported as handled even when the fragment keeps the screen open, so the event
            // is not passed on.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnect() {
        super.onConnect();
        // The fragment is looked up at call time and skipped when the container is empty.
        ScheduleFragment fragment = (ScheduleFragment)
                getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null) {
            fragment.getScheduleSettings();
        }
    }

    @Override
    public void onScheduleClose() {
        finish();
    }
}
