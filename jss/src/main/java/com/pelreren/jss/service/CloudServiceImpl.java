/*
 * Answers isHosted by delegating straight to a static helper check, adding no logic of its own.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.service.CloudService;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;

import org.springframework.stereotype.Service;

@Service
public class CloudServiceImpl implements CloudService {
    public boolean isHosted() {
        return JAMFCloudHelper.isHosted();
    }
}
