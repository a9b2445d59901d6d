/*
 * Spring service that reports whether a VPP admin account is configured, delegating entirely to
 * the static VPPAdminAccountHelper.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.service.VppAdminAccountService;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;

import org.springframework.stereotype.Service;

@Service
public class VppAdminAccountServiceImpl implements VppAdminAccountService {
    @Override
    public boolean isAdminAccountConfigured() {
        return VPPAdminAccountHelper.isAdminAccountConfigured();
    }

}
