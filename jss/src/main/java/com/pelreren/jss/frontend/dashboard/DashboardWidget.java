/*
 * Contract for items shown on the dashboard. A widget reports whether it is enabled and available,
 * identifies itself, and returns its metrics mapped to display data, computed with a shared
 * DashboardContext. DashboardMetric names the counted categories with their display labels.
 * DashboardMetricData holds one metric's number, the text shown for it and an optional link, and
 * can be turned into JSON.
 */
package com.pelreren.jss.frontend.dashboard;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public interface DashboardWidget {

    boolean isEnabled();

    /**
     * DashboardWidgetHelper passes one context to every widget in a list, so implementations can
     * reuse its cache across widgets.
     */
    public Map<DashboardMetric, DashboardMetricData> getDashboardData(DashboardContext dashboardContext);

    public String getDashboardObjectLink();

    public int getID();

    public String getName();

    public boolean isAvailableToDashboard();

    public static enum DashboardMetric {
        COMPLETED( "Completed" ),
        REMAINING( "Remaining" ),
        FAILED( "Failed" ),
        PENDING( "Pending" ),
        COMPUTERS( "Computers" ),
        DEVICES( "Devices" ),
        USERS( "Users" );

        private final String name;

        private DashboardMetric( String name ) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class DashboardMetricData {
        public static final String DEFAULT_LINK_TEXT = "View";
        public static final String NOT_APPLICABLE_DISPLAY = "N/A";
        private final int value;
        private final String displayValue;
        private final String linkText;
        private final String linkURI;

        public DashboardMetricData( int value, String linkText, String linkURI ) {
            this( value, null, linkText, linkURI );
        }

        /**
         * A null displayValue falls back to the number as text, so value 12 shows "12". Passing
         * NOT_APPLICABLE_DISPLAY instead hides the link.
         */
        public DashboardMetricData( int value, String displayValue, String linkText, String linkURI ) {
            this.value = value;
            this.displayValue = displayValue == null ? String.valueOf( value ) : displayValue;
            this.linkText = linkText;
            this.linkURI = linkURI;
        }

        public int getValue() {
            return value;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        /**
         * A null link text reads as "View" here, but toJson writes the stored field. org.json
         * drops a key whose value is null, so a null linkText or linkURI is left out of the JSON.
         */
        public String getLinkText() {
            return linkText == null ? DEFAULT_LINK_TEXT : linkText;
        }

        public String getLinkURI() {
            return linkURI;
        }

        /**
         * The link is shown only when the display value is not "N/A" and the URI is non-empty. A
         * value of 0 with a URI still shows the link.
         */
        public boolean isShowLink() {
            return !getDisplayValue().equals( NOT_APPLICABLE_DISPLAY ) && !StringUtils.isEmpty( getLinkURI() );
        }

        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put( "value", this.value );
                json.put( "displayValue", this.displayValue );
                json.put( "linkText", this.linkText );
                json.put( "linkURI", this.linkURI );
                return json;
            }
            catch( JSONException e ) {
                Logger.getLogger( DashboardWidget.class ).error( e );
                throw new RuntimeException( e );
            }
        }
    }

    public int getObjectID();
    }
