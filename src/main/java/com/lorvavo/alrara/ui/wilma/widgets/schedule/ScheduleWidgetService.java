/*
 * Supplies the schedule widget's list: each call returns a new LessonRemoteViewsFactory built from
 * this service and the binding intent.
 */
package com.lorvavo.alrara.ui.wilma.widgets.schedule;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.lesson.LessonRemoteViewsFactory;

/**
 * Provides the RemoteViewsFactory that fills the schedule widget's list.
 */
public class ScheduleWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        new StringBuilder().append("Is intent null: ").append(intent == null);
        return new LessonRemoteViewsFactory(this, intent);
    }

}
