package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.PackageContent;
import com.pelreren.communication.beans.PackageContents;
import com.pelreren.communication.beans.PackageContentsRequest;
import com.pelreren.communication.beans.PackageContentsResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.packages.PackageFile;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Answers an agent's request for the names of the files inside a package, looked up by package ID.
 */
@ActionMapping(command = "com.pelreren.jamf.packagecontentrequest")
public class PackageContentsAction extends ClientCommunicationAction {

    /**
     * Processes the request of the communication plugin to jss.
     *
     * @return the list with response content.
     * @throws com.pelreren.jss.exceptions.JSSCommunicationException
     *          exception
     */
    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_PACKAGECONTENTRESPONSE);

        PackageContentsRequest requestObj = getRequestContent().getCommandData().getPackageContents();

        PackageContentsResponse response = new PackageContentsResponse();
        PackageContents packageContents = new PackageContents();

        // verifyContent has ensured that command data and package contents exist, so requestObj is
        // not null here.
        int packageID = requestObj.getPackageID();
        com.pelreren.jss.objects.packages.Package pakage = PackageHelper.getDetailedPackageByID(packageID);

        if (pakage != null) {
            packageContents.setPackageID(pakage.getID());
            packageContents.setPackageFileName(pakage.getFileName());
            packageContents.setPackageContent(buildPackageContent(pakage));
            response.setPackageContents(packageContents);

            return CollectionUtils.arrayListWithObjects(prepareResponse(response));
        }
        // An unknown ID fails the whole request instead of returning an empty file list.
        throw new InvalidContentException("A package with id=" + packageID + " does not exist.");
    }

    /**
     * Puts the built packageContent instance into a response object.
     *
     * @param response the response instance.
     * @return the ResponseContent object.
     */
    ResponseContent prepareResponse(PackageContentsResponse response) {
        // Any command data already on the shared response content is replaced by a fresh holder
        // carrying only the package contents.
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_PACKAGECONTENTRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setPackageContents(response);
        return getResponseContent();
    }

    /**
     * Using JAXB objects to build a list of file names in the Package.  Traverses
     * the List of PackageFile's that the Package has.
     *
     * @param pkg an instance of a Package.
     * @return a new PackageContent instance.
     */
    private PackageContent buildPackageContent(com.pelreren.jss.objects.packages.Package pkg) {
        Iterator<PackageFile> it;
        PackageContent pkgContent = new PackageContent();
        PackageFile packageFile;
        // Names keep the iteration order of getPackageFiles(). A package with no files produces a
        // PackageContent with no names.
        it = pkg.getPackageFiles().iterator();

        while (it.hasNext()) {
            packageFile = it.next();
            pkgContent.getFileName().add(packageFile.getFile());
        }
        return pkgContent;
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    /**
     * Sees if the request object submitted by the plugin has null values.
     *
     * @param isSignatureValid whether or not the signedXML document provided by the plugin is valid
     * @throws JSSCommunicationException if no package contents information was submitted
     */
    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Only the presence of the request data is checked here. The package ID itself is checked
        // later, in processContent.
        if (getRequestContent().getCommandData() != null && getRequestContent().getCommandData().getPackageContents() != null) {
        } else {
            throw new InvalidContentException("No package contents information was submitted.");
        }
    }
}
