/*
 * Returns a new WidgetDataProvider, built from this service and the binding intent, as the factory
 * for collection-widget rows.
 */
package com.privenex.hibernatos.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new WidgetDataProvider(this, intent));
    }

}
