/*
 * Gives AppDeployment the deployment-queue table name and app-id column name for mobile device
 * apps, and exposes it as a singleton created on first use through a holder class.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.objects.app.AppDeployment;

public class MobileDeviceAppDeployment extends AppDeployment {

    private MobileDeviceAppDeployment() {
    }

    private static class SingletonHolder {
        private static final MobileDeviceAppDeployment INSTANCE = new MobileDeviceAppDeployment();
    }

    public static AppDeployment getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected String getTableName() {
        return "mobile_device_app_deployment_queue";
    }

    @Override
    protected String getAppIdColumnName() {
        return "mobile_device_app_id";
    }
}
