/*
 * Accepts a FileVault 2 recovery-key escrow POST from a computer, stores the decrypted key against
 * that computer, and answers with the computer's serial number and record ID. doPost reads the
 * whole body and unmarshals it into FDECaptureRequest through a StAX reader that has DTDs and
 * external entities turned off. It then looks up the computer by serial number. getKey
 * base64-decodes the CMS envelope and decrypts it with the private key of the FILEVAULT2COMM
 * signing certificate. The key either overwrites an existing key record (a live one first,
 * otherwise a deleted one) or goes into a new record, and then the XML reply is streamed out.
 */
package com.pelreren.jss.frontend.filevault2;

import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.security.encryption.CMSCipher;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubmitFileVault2KeyServlet extends HttpServlet {

	private static final Logger jamfLog = Logger.getLogger(SubmitFileVault2KeyServlet.class);

	private static final long serialVersionUID = 4348787469325523247L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		byte[] bytes = null;

		try {
			// The body is read fully into memory because it is used twice: as a string for the
			// debug log and as a fresh stream for the unmarshaller.
			bytes = IOUtils.toByteArray(request.getInputStream());
		} catch (IOException e1) {
			jamfLog.error("", e1);
		}

		String xml = new String(bytes);

		jamfLog.debug("fv2 key xml: " + xml);
		
		try {
			JAXBContext context = JAXBContext.newInstance(FDECaptureRequest.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			
			// Parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			// Unmarshalling from this reader rather than from the raw stream means the parser
			// settings above apply to the JAXB parse.
			XMLStreamReader xsr = xif.createXMLStreamReader(new ByteArrayInputStream(bytes));
			
			FDECaptureRequest fde = (FDECaptureRequest) unmarshaller.unmarshal(xsr);
			
			if(fde != null)
			{
				// If no computer has this serial number, nothing below runs, so the servlet ends
				// with an empty body and no error status.
				ComputerShell comp = ComputerHelper.getComputerBySerialNumber(fde.getSerialNumber());
				
				if(comp != null)
				{
					int computerId = comp.getID();
					String individualKey = getKey(fde.getRecoveryKeyCMS64());
					// getKey returns null when the envelope cannot be parsed or decrypted.
					// Throwing here jumps to the catch below, which logs and replies 500 before
					// any key record is touched.
					if (individualKey == null) {
						throw new IllegalStateException("Recovery key could not be read");
					}
					
					// A live key record is preferred. Deleted records are looked at only when none
					// is live, so re-escrowing revives the computer's old row instead of adding a
					// second one.
					List<Integer> keyIds = FileVault2ComputerKeyHelper.getFileVault2ComputerKeyIDs(computerId);
					if (keyIds.isEmpty()) {
						keyIds = FileVault2ComputerKeyHelper.getDeletedFileVault2ComputerKeyIDs(computerId);
					}
					
					FileVault2ComputerKey fv2Key = new FileVault2ComputerKey();
					if (!keyIds.isEmpty()) {
						// Only the first ID is reused. The record is reloaded first so that its
						// other stored fields survive when update writes it back with the new key,
						// VALID status and the deleted flag cleared.
						fv2Key.setID(keyIds.get(0));
						fv2Key = fv2Key.read(null);
						fv2Key.setIndividualKey(individualKey);
						fv2Key.setStatus(Computer.FileVault2ValidStatus.VALID);
						fv2Key.setKeyDeleted(false);
						fv2Key.update(null);
					} else {
						// A new record is created with -1 in both the FileVault 2 and certificate
						// ID fields and an empty disk, and is tied to the computer by its ID
						// alone.
						fv2Key.setFileVault2Id(-1);
						fv2Key.setFileVault2CertificateId(-1);
						fv2Key.setComputerId(computerId);
						fv2Key.setIndividualKey(individualKey);
						fv2Key.setStatus(Computer.FileVault2ValidStatus.VALID);
						fv2Key.setDisk("");
						fv2Key.setKeyDeleted(false);
						fv2Key.create(null);
					}

					
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					DOMImplementation impl = builder.getDOMImplementation();

					// The reply root FDECaptureResponse holds SerialNumber and RecordNumber, both
					// taken from the stored computer rather than from the request.
					Document xmldoc = impl.createDocument(null, "FDECaptureResponse", null);
					Element root = xmldoc.getDocumentElement();
					
					XMLUtils.addElementToDocument(xmldoc, root, "SerialNumber", comp.getSerialNumber());
					XMLUtils.addElementToDocument(xmldoc, root, "RecordNumber", comp.getID());
					
					DOMSource domSource = new DOMSource(xmldoc);
					StreamResult streamResult = new StreamResult(response.getOutputStream());

					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer serializer;

					serializer = tf.newTransformer();

					// Setup indenting to "pretty print"
					serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
					serializer.setOutputProperty(OutputKeys.INDENT, "yes");
					serializer.transform(domSource, streamResult);
				}
				
			}
		} catch (Exception e) {
			jamfLog.error("", e);
			// Once the transformer has flushed output the response is committed, and sendError
			// would then throw IllegalStateException, so the 500 is sent only when nothing has
			// gone out yet.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Returns the decrypted key decoded with EncodingUtils.DEFAULT_CHARSET. If parsing the
	 * envelope, finding the certificate or decrypting throws, it logs the error and returns null.
	 * The base64 decode sits outside the try, so a failure there reaches doPost's catch instead.
	 */
	private String getKey(String cms64) {
		String key = null;
		
		byte[] bytes = EncodingUtils.base64Decode(cms64);
		InputStream is = new ByteArrayInputStream(bytes);
		try {
			CMSCipher cms = new CMSCipher(is);

			// The envelope must have been encrypted to this certificate's public key, because only
			// its private key is tried.
			SigningCertificate sc = PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.FILEVAULT2COMM);
			
			PrivateKey pk = sc.getPrivateKey();
			InputStream decrypted = cms.decrypt(pk);
			key = IOUtils.toString(decrypted, EncodingUtils.DEFAULT_CHARSET);
		} catch (Exception e) {
			jamfLog.error("", e);
		}

		return key;
	}
}
