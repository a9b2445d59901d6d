/*
 * Gathers dashboard data for a list of widgets into a map keyed by widget ID. One DashboardContext
 * is shared by the whole list.
 */
package com.pelreren.jss.frontend.dashboard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardWidgetHelper<T extends DashboardWidget> {

    public Map<Integer, Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData>> getDashboardData( List<T> widgets ) {
        Map<Integer, Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData>> data =
            new HashMap<Integer, Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData>>();
        DashboardContext context = new DashboardContext();
        for( DashboardWidget widget : widgets ) {
            // Two widgets with the same ID keep only the later one's data. An empty list returns
            // an empty map.
            data.put( widget.getID(), widget.getDashboardData( context ) );
        }
        return data;
    }
}
