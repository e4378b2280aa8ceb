/*
 * Gives the widget host an ExamsWidgetFactory built from this service and the binding intent,
 * which supplies the exams widget's collection views.
 */
package com.lorvavo.alrara.ui.wilma.widgets.exams;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.ExamsWidgetFactory;

public class ExamsWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        new StringBuilder().append("Is intent null: ").append(intent == null);
        return new ExamsWidgetFactory(this, intent);
    }
}
