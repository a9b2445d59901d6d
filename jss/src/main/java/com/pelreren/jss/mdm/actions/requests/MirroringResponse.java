/*
 * Handles a device's reply to a mirroring request. The constructor reads the "MirroringResult"
 * string, and process maps it to a MirroringResult constant. Results carrying an error message
 * mark the status as Error and attach one MDMError; an unrecognised value is only logged.
 * StatusUpdatePlist.process then runs in every case and supplies the return value.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.CollectionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MirroringResponse extends StatusUpdatePlist {

    private static Logger jamfLog = Logger.getLogger(MirroringResponse.class);

    /**
     * Prompting has no error message, so isError is false and it passes through as a non-error
     * result.
     */
    private enum MirroringResult {
        Prompting("Prompting", null),
        DestinationNotFound("DestinationNotFound", "The destination cannot be reached by the device."),
        Cancelled("Cancelled", "The request was cancelled."),
        Unknown("Unknown", "An unknown error occurred.");

        private String key;
        private String errorMessage;

        private MirroringResult(String key, String errorMessage) {
            this.key = key;
            this.errorMessage = errorMessage;
        }

        /**
         * Null, empty and whitespace-only messages all count as no error.
         */
        public boolean isError() {
            return StringUtils.isNotBlank(errorMessage);
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Matches the key exactly and case-sensitively; any unmatched value, including null, gives
         * null.
         */
        public static MirroringResult fromValue(String s) {
            for (MirroringResult r : MirroringResult.values()) {
                if (r.key.equals(s)) {
                    return r;
                }
            }
            return null;
        }
    }

    private String mirroringResult;

    public MirroringResponse(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
        mirroringResult = plist.getDict().getString("MirroringResult");
    }

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        MirroringResult result = MirroringResult.fromValue(mirroringResult);
        // An unknown value leaves the parsed status untouched and only logs a warning.
        if (result != null && result.isError()) {
            setStatus(MDMStatus.Error);
            // The same message fills both text fields of the error, with -1 as its code.
            MDMError error = new MDMError(result.getErrorMessage(), result.getErrorMessage(), "com.pelreren.mirroringerror", -1L);
            setErrorChain(CollectionUtils.linkedListWithObjects(error));
        } else if (result == null) {
            jamfLog.warn("Unable to determine mirroring result for value: " + mirroringResult);
        }
        return super.process(request, response);
    }
}
