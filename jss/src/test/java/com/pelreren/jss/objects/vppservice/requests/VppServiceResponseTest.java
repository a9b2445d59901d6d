/*
 * Checks how ListServicesRequest and ManageLicensesByAdamIdRequest turn raw JSON replies into
 * response objects through createResponse, and how ErrorCodeHelper reads errors on the whole reply
 * and on each batch item. Each test builds a fresh request, parses a literal string and asserts on
 * the parsed fields, so the tests share no state and need no call order.
 */
package com.pelreren.jss.objects.vppservice.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.reponses.ErrorCodeHelper;
import com.pelreren.jss.objects.vppservice.reponses.ListServicesResponse;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse;

import org.junit.Test;

/**
 * How the replies of the VPP services are read: the services directory, and the per-item errors
 * of a batch license assignment that the batch handlers branch on.
 */
public class VppServiceResponseTest
{
    @Test
    public void servicesDirectoryWithoutStatusIsSuccessUnlessItReportsAnError()
    {
        // The directory reply carries no status field, so this case shows how success is decided
        // when status is absent.
        ListServicesResponse directory = new ListServicesRequest().createResponse("{\"getUsersSrvUrl\":\"https://vpp.example/users\","
                + "\"maxBatchAssociateLicenseCount\":350,\"errorCodes\":[{\"errorNumber\":9602,\"errorMessage\":\"Invalid argument\"}]}");
        // The errorCodes list is plain data here, a list of known codes, and does not make the
        // reply a failure.
        assertTrue(directory.isSuccess());
        assertEquals("https://vpp.example/users", directory.getGetUsersSrvUrl());
        assertEquals(Integer.valueOf(350), directory.getMaxBatchAssociateLicenseCount());
        // A field missing from the JSON reads as null rather than zero, so callers must handle an
        // absent batch limit.
        assertNull(directory.getMaxBatchDisassociateLicenseCount());
        assertEquals(Integer.valueOf(9602), directory.getErrorCodes().get(0).getErrorNumber());

        // Without a status field, a top-level errorNumber alone is enough to make the reply fail.
        assertFalse(new ListServicesRequest().createResponse("{\"errorNumber\":9603,\"errorMessage\":\"Internal error\"}").isSuccess());
        // A negative status makes the reply fail.
        assertFalse(new ListServicesRequest().createResponse("{\"status\":-1,\"errorNumber\":9603}").isSuccess());
    }

    @Test
    public void batchAssignmentErrorsAreReadPerItem()
    {
        // The reply fails as a whole (status -3) but its errors sit on single items, which is the
        // case the batch handlers branch on.
        ManageLicensesByAdamIdResponse response = new ManageLicensesByAdamIdRequest().createResponse("{\"status\":-3,"
                + "\"productTypeId\":8,\"isIrrevocable\":false,\"associations\":["
                + "{\"serialNumber\":\"S1\",\"licenseIdStr\":\"101\"},"
                + "{\"serialNumber\":\"S2\",\"errorNumber\":9616,\"errorMessage\":\"License already assigned\"}],"
                + "\"disassociations\":[{\"clientUserIdStr\":\"U1\",\"licenseIdStr\":\"102\",\"errorNumber\":9619}]}");

        assertFalse(response.isSuccess());
        assertEquals(-3, response.getStatus().intValue());
        // The top-level code is 0 because the reply has no top-level errorNumber, so a handler
        // looking only at this code would miss the item errors.
        assertEquals(0, ErrorCodeHelper.getErrorCode(response));
        // The first association has a licenseIdStr and no errorNumber, so it counts as assigned.
        assertFalse(ErrorCodeHelper.hasError(response.getAssociations().get(0)));
        assertTrue(ErrorCodeHelper.hasError(response.getAssociations().get(1)));
        // hasErrorCode matches one specific code: the item's errorNumber equals
        // LicenseAlreadyAssigned and, on the next line, does not equal LicenseNotAssociated.
        assertTrue(ErrorCodeHelper.hasErrorCode(response.getAssociations().get(1), VppServiceConnection.ErrorCodes.LicenseAlreadyAssigned));
        assertFalse(ErrorCodeHelper.hasErrorCode(response.getAssociations().get(1), VppServiceConnection.ErrorCodes.LicenseNotAssociated));
        // A disassociation item is read the same way as an association item, here matching
        // LicenseNotAssociated.
        assertTrue(ErrorCodeHelper.hasErrorCode(response.getDisassociations().get(0), VppServiceConnection.ErrorCodes.LicenseNotAssociated));
        assertEquals("102", response.getDisassociations().get(0).getLicenseIdStr());
        // The getter returns a Boolean object, so an explicit false stays distinct from a missing
        // field.
        assertEquals(Boolean.FALSE, response.getIsIrrevocable());
    }
}
