/*
 * Exposes to JMX the invitation queue size that VPPInvitationHelper reports, read afresh on every
 * call. The class keeps no state and shares the QueueSizeMBean interface with the push queue bean.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.managementextensions.mbeantypes.QueueSizeMBean;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class VppSendInvitationQueueMBean extends StandardMBean implements QueueSizeMBean {

    public VppSendInvitationQueueMBean() throws NotCompliantMBeanException {
        super(QueueSizeMBean.class);
    }

    @Override
    public int getQueueSize() {
        return VPPInvitationHelper.getInvitationQueueSize();
    }

}
