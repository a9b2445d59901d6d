/*
 * Handles a device reply that carries an activation lock bypass code: loadPlist reads the code
 * from the top-level dict, and process saves it on the matching mobile device record before
 * running the parent's status handling.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivationLockBypassCodeResult extends StatusUpdatePlist {
    public static String ACTIVATION_LOCK_BYPASS_CODE = "ActivationLockBypassCode";

    protected String activationLockBypassCode;

    public ActivationLockBypassCodeResult(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        // A blank or missing code, or a device that is not iOS, skips the save; the parent's
        // processing runs in every case and decides the result.
        if (StringUtils.isNotBlank(activationLockBypassCode) && this.getDevice().getManageableType() == DeviceType.IOS) {
            MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(this.getDevice().getID());
            md.setActivationLockBypassCode(activationLockBypassCode);
            md.update(null, new CRUDHelper.UpdateCriteria[0]);
        }
        return super.process(request, response);
    }

    @Override
    public void loadPlist(Plist plist) {
        // The parent loads its own fields first, then the code is read from the same top-level
        // dict.
        super.loadPlist(plist);
        this.activationLockBypassCode = plist.getDict().getString(ACTIVATION_LOCK_BYPASS_CODE);
    }
}
