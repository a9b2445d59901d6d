/*
 * Feeds hand-built multipart bodies through commons-fileupload together with this package's upload
 * classes, and checks what they report. The request helper builds a proxied POST whose input
 * stream reads a byte array and whose sessionIdentifier and fileIdentifier parameters come from
 * its arguments. UploadController keeps its FileUploadStats in the session under
 * FILE_UPLOAD_STATS_ followed by those two identifiers joined by an underscore. The tests read the
 * stats back from the map behind a proxied HttpSession. The other tests drive
 * MonitoredDiskFileItemFactory and MonitoredInputStream directly.
 */
package com.pelreren.jss.fileupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.user.Account;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class UploadProgressTest {

    /**
     * A multipart upload parsed the way UploadController parses it: every byte written into the
     * items is counted for the progress report, a file above the size threshold lands in a backing
     * file, and the stats fail only once an error message is set.
     */
    @Test
    public void countsUploadedBytesIntoTheSessionStats() throws Exception {
        // 3000 bytes is above the 1024-byte threshold given to the factory, so this part goes to a
        // backing file.
        byte[] content = new byte[3000];
        Arrays.fill(content, (byte) 'x');
        // Two parts: a form field "note" holding "hello", then the file part. The boundary "b"
        // matches the content type the request reports.
        String head = "--b\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n";
        String tail = "\r\n--b--\r\n";
        // The full body is head, then content, then tail; its length is the total the listener
        // expects.
        byte[] body = concat(head.getBytes(StandardCharsets.US_ASCII), content, tail.getBytes(StandardCharsets.US_ASCII));

        // A session that answers null to every call; only its identity is checked, on the stats.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        });
        // The listener is given the whole body length as the upload's total size.
        FileUploadListener listener = new FileUploadListener(body.length, session);
        File repository = Files.createTempDirectory("upload").toFile();
        // Items of 1024 bytes or less stay in memory, and larger ones are written under the
        // temporary repository.
        ServletFileUpload upload = new ServletFileUpload(new MonitoredDiskFileItemFactory(1024, repository, listener));

        List<FileItem> items = upload.parseRequest(request(body));

        FileUploadListener.FileUploadStats stats = listener.getFileUploadStats();
        assertEquals(body.length, stats.getTotalSize());
        // Only item contents are counted, not headers or boundaries: 5 + 3000 = 3005, while the
        // total stays the full body length.
        assertEquals("hello".length() + content.length, stats.getBytesRead());
        assertTrue(stats.getSession() == session);

        // The second parsed item is the file part, after the "note" field.
        MonitoredDiskFileItem file = (MonitoredDiskFileItem) items.get(1);
        assertNotNull(file.getBackingFile());
        assertArrayEquals(content, Files.readAllBytes(file.getBackingFile().toPath()));

        assertFalse(stats.isFailed());
        stats.setErrorMessage("File contents does not match file type.");
        assertTrue(stats.isFailed());
        // Deleting the items removes the backing files from the repository.
        for (FileItem item : items) {
            item.delete();
        }
    }

    /**
     * The stream reports what was read and tells the end of the stream only once.
     */
    @Test
    public void monitoredInputStreamReportsReadsAndTheEndOnce() throws IOException {
        // The counters are starts, bytes read and ends, in that order.
        final int[] counts = new int[3];
        InputStreamListener listener = new InputStreamListener() {
            public void start() { counts[0]++; }
            public void bytesRead(int read) { counts[1] += read; }
            public void error(String message) { }
            public void done() { counts[2]++; }
        };
        // With a 64-byte buffer, the 100 bytes arrive as 64 then 36, followed by -1.
        InputStream in = new MonitoredInputStream(new ByteArrayInputStream(new byte[100]), listener);
        byte[] buffer = new byte[64];
        while (in.read(buffer) != -1) {
        }
        // A further read after the end also returns -1, but done must still have fired only once.
        assertEquals(-1, in.read());
        assertArrayEquals(new int[]{1, 100, 1}, counts);
    }

    /**
     * An upload for an object whose copy is no longer in the session ends as failed, so the page
     * that polls for its progress stops waiting.
     */
    @Test
    public void uploadForAnObjectNoLongerInTheSessionEndsFailed() throws Exception {
        // A single file part holding "hello".
        byte[] body = ("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "hello\r\n--b--\r\n").getBytes(StandardCharsets.US_ASCII);
        final Map<String, Object> attributes = new HashMap<String, Object>();
        // The session holds only a user; nothing is stored under the sessionIdentifier the request
        // names.
        attributes.put("user", new Account());
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("setAttribute")) {
                    attributes.put((String) args[0], args[1]);
                } else if (method.getName().equals("removeAttribute")) {
                    attributes.remove(args[0]);
                }
                return method.getName().equals("getAttribute") ? attributes.get(args[0]) : null;
            }
        });

        // The identifier matches no session attribute, and the response is null.
        new UploadController().doPost(request(body, session, "com.pelreren.jss.objects.policy.Policy:1a2b", "Icon"), null);

        // The stats key joins the prefix, the sessionIdentifier, "_" and the fileIdentifier.
        FileUploadListener.FileUploadStats stats = (FileUploadListener.FileUploadStats) attributes.get("FILE_UPLOAD_STATS_com.pelreren.jss.objects.policy.Policy:1a2b_Icon");
        // Both processed and failed must be set, so a poller sees a finished upload that failed.
        assertTrue(stats.isProcessed());
        assertTrue(stats.isFailed());
    }

    /**
     * A VPP spreadsheet uploaded in the app assistant whose first column is blank on a row names
     * the app from its Product row.
     */
    @Test
    public void vppSpreadsheetWithABlankFirstCellNamesTheApp() throws Exception {
        // Row 0 leaves column 0 blank and has a title in column 1. Row 1 has the label "Product"
        // in column 0 and "name, Seller: seller" in column 2.
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(1).setCellValue("Volume Purchase Program");
        sheet.createRow(1).createCell(0).setCellValue("Product");
        sheet.getRow(1).createCell(2).setCellValue("Keynote, Seller: Apple");
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        workbook.write(xls);
        byte[] body = concat(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"codes.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII), xls.toByteArray(), "\r\n--b--\r\n".getBytes(StandardCharsets.US_ASCII));
        final Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("user", new Account());
        MobileDeviceApp app = new MobileDeviceApp();
        // The app is stored under "app:1", the same sessionIdentifier the request passes, so the
        // controller finds it there.
        attributes.put("app:1", app);
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("setAttribute")) {
                    attributes.put((String) args[0], args[1]);
                }
                return method.getName().equals("getAttribute") ? attributes.get(args[0]) : null;
            }
        });

        new UploadController().doPost(request(body, session, "app:1", "UPLOAD_VPP_CODES_FOR_ASSISTANT"), null);

        FileUploadListener.FileUploadStats stats = (FileUploadListener.FileUploadStats) attributes.get("FILE_UPLOAD_STATS_app:1_UPLOAD_VPP_CODES_FOR_ASSISTANT");
        // The error message is passed so that a failure shows its reason.
        assertFalse(stats.getErrorMessage(), stats.isFailed());
        // The name is the text before the comma, and the seller is the text after "Seller: ".
        assertEquals("Keynote", app.getName());
        assertEquals("Apple", app.getSeller());
    }

    /**
     * Sums the part lengths first, then copies each part after the one before it.
     */
    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }

    /**
     * A request with no session and no identifiers, used when parsing is driven directly.
     */
    private HttpServletRequest request(final byte[] body) {
        return request(body, null, null, null);
    }

    private HttpServletRequest request(final byte[] body, final HttpSession session, final String sessionIdentifier, final String fileIdentifier) {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        // Both read methods delegate to the byte array stream, which returns -1 at the end.
        final ServletInputStream stream = new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }
        };
        // The request answers POST, a multipart type with boundary "b" and the body length, both
        // from getContentLength and from the Content-length header; every other method returns
        // null.
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getMethod")) {
                    return "POST";
                } else if (name.equals("getContentType")) {
                    return "multipart/form-data; boundary=b";
                } else if (name.equals("getContentLength")) {
                    return body.length;
                } else if (name.equals("getHeader")) {
                    // Only a Content-length header is answered, matched without regard to case.
                    return "Content-length".equalsIgnoreCase((String) args[0]) ? Integer.toString(body.length) : null;
                } else if (name.equals("getInputStream")) {
                    return stream;
                } else if (name.equals("getSession")) {
                    return session;
                } else if (name.equals("getParameter")) {
                    // sessionIdentifier and fileIdentifier return the given values; any other
                    // parameter is null.
                    return args[0].equals("sessionIdentifier") ? sessionIdentifier : args[0].equals("fileIdentifier") ? fileIdentifier : null;
                }
                return null;
            }
        });
    }
}
