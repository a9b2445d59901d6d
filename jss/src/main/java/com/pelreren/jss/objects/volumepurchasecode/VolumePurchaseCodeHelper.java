/*
 * Parses uploaded legacy Excel workbooks through Apache POI HSSF, always from the first sheet,
 * into volume purchase code objects and app name/seller details. readCodesFromSpreadsheet copies
 * the upload into memory so it can be parsed twice: first by looking for a "Redemption Link"
 * header, then by fixed row position if that finds nothing. Both parsers take the first defined
 * cell of a row as the code and later cells as a "redeemed" marker or a URL. I/O errors are
 * logged, and the list built so far is returned. A separate method counts rows in three code
 * tables for metrics.
 */
package com.pelreren.jss.objects.volumepurchasecode;

import com.pelreren.communication.beans.FrequencyDistribution;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class VolumePurchaseCodeHelper {
    private static Logger jamfLog = Logger.getLogger(VolumePurchaseCodeHelper.class);

    /**
     * Reads the codes by keyword first and falls back to fixed positions if none were found.
     */
    public static List<VolumePurchaseCode> readCodesFromSpreadsheet(
            FileItem file) {

        List<VolumePurchaseCode> codes = new ArrayList<VolumePurchaseCode>();

        ByteArrayInputStream stream = null;
        try {
            // Buffering the whole upload in a ByteArrayInputStream lets the fallback parse re-read
            // it. The first parse consumes the stream.
            stream = new ByteArrayInputStream(IOUtils.toByteArray(file.getInputStream()));
            codes = readCodesFromSpreadsheetByKeyword(stream);

            if (codes == null || codes.isEmpty()) {
                // A ByteArrayInputStream's mark starts at 0, so reset rewinds to the first byte
                // for the second parse.
                stream.reset();
                codes = readCodesFromSpreadsheetByStaticPosition(stream);
            }
        } catch (IOException e) {
            jamfLog.error("Could not read VPP Spreadsheet: ", e);
        } finally {
            // stream is still null if getInputStream or toByteArray threw, and closeQuietly
            // accepts null.
            IOUtils.closeQuietly(stream);
        }

        return codes;
    }

    /**
     * Reads the codes from the rows following the "Redemption Link" header.
     *
     * @param stream
     * @return
     */
    private static List<VolumePurchaseCode> readCodesFromSpreadsheetByKeyword(InputStream stream) {

        List<VolumePurchaseCode> codes = new ArrayList<VolumePurchaseCode>();
        try {


            HSSFWorkbook workbook = new HSSFWorkbook(stream);
            HSSFSheet sheet = workbook.getSheetAt(0);
            // This placeholder is never added to the list. Cells after the header cell in the
            // header row still fall into the redeemed/URL branches and change only this object.
            VolumePurchaseCode vpp = new VolumePurchaseCode();

            //Iterate over the rows in the sheet
            boolean foundRedemptionLinkAsString = false;
            boolean newRow = true;
            Iterator<Row> rows = sheet.rowIterator();
            while (rows.hasNext()) {
                HSSFRow row = (HSSFRow) rows.next();
                Iterator<Cell> cells = row.cellIterator();

                //Iterate over the cells in a row
                newRow = true;
                while (cells.hasNext()) {
                    HSSFCell cell = (HSSFCell) cells.next();
                    if (!foundRedemptionLinkAsString) {
                        //Codes start on the rows after the "Redemption Link" header
                        if (cell.toString().contains("Redemption Link")) {
                            foundRedemptionLinkAsString = true;
                        }
                    } else if (newRow) {
                        String code = cell.toString();
                        vpp = new VolumePurchaseCode();
                        vpp.setCode(code);
                        codes.add(vpp);
                    } else if (cell.toString().equalsIgnoreCase("redeemed")) {
                        vpp.setRedeemed(true);
                        vpp.setUrl("");
                    } else {
                        vpp.setRedeemed(false);
                        vpp.setUrl(cell.toString());
                    }
                    newRow = false;
                }
            }
        } catch (IOException e) {
            jamfLog.error("Could not read VPP Spreadsheet: ", e);
        }

        return codes;
    }

    /**
     * Reads files where column A = code, column B = redeemed / url
     *
     * @param stream
     * @return
     */
    private static List<VolumePurchaseCode> readCodesFromSpreadsheetByStaticPosition(InputStream stream) {
        List<VolumePurchaseCode> codes = new ArrayList<VolumePurchaseCode>();
        // Row indexes are zero-based, so reading starts at the eleventh row of the sheet.
        final int FIRST_VPP_CODE_INDEX = 10;

        VolumePurchaseCode vpp = new VolumePurchaseCode();
        try {

            HSSFWorkbook workbook = new HSSFWorkbook(stream);
            HSSFSheet sheet = workbook.getSheetAt(0);

            // getLastRowNum is the index of the last row, so the bound is inclusive.
            for (int i = FIRST_VPP_CODE_INDEX; i <= sheet.getLastRowNum(); i++) {
                HSSFRow row = sheet.getRow(i);
                // getRow returns null for rows that were never written, such as blank gaps between
                // codes.
                if (row == null) {
                    continue;
                }
                Iterator<Cell> cells = row.cellIterator();

                //Iterate over the cells in a row
                boolean newRow = true;
                while (cells.hasNext()) {
                    HSSFCell cell = (HSSFCell) cells.next();
                    // Unlike the keyword reader, a code is added only when a later cell is
                    // "redeemed" or contains "http". Rows with just a code, or other text, are
                    // dropped, and a row with both kinds of cell adds the same object twice.
                    if (newRow) {
                        String code = cell.toString();
                        vpp = new VolumePurchaseCode();
                        vpp.setCode(code);
                    } else if (cell.toString().equalsIgnoreCase("redeemed")) {
                        vpp.setRedeemed(true);
                        // Only this reader marks a "redeemed" row as confirmed. The keyword reader
                        // leaves the confirmed flag false.
                        vpp.setRedemptionConfirmed(true);
                        vpp.setUrl("");
                        codes.add(vpp);
                    } else if (cell.toString().contains("http")) {
                        vpp.setRedeemed(false);
                        vpp.setUrl(cell.toString());
                        codes.add(vpp);
                    }
                    newRow = false;
                }
            }
        } catch (IOException e) {
            jamfLog.error("Could not read VPP Spreadsheet: ", e);
        }
        return codes;
    }

    /**
     * Scans every row of the first sheet for column A containing "Product" and takes the app
     * details from column C, so a later matching row overwrites an earlier one. For example,
     * "Notes App, Seller: Some Dev" gives the name "Notes App" and the seller "Some Dev".
     */
    public static void getAppFromSpreadsheet(FileItem file, App app) {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(file.getInputStream());

            HSSFWorkbook workbook = new HSSFWorkbook(stream);
            HSSFSheet sheet = workbook.getSheetAt(0);

            //Iterate over the rows in the sheet
            Iterator<Row> rows = sheet.rowIterator();
            while (rows.hasNext()) {
                HSSFRow row = (HSSFRow) rows.next();
                // getCell returns null for a missing cell, so rows without cells 0 and 2 are
                // skipped.
                if (row.getCell(0) != null && row.getCell(0).toString().contains("Product")
                        && row.getCell(2) != null) {
                    String s = row.getCell(2).toString();
                    // Without a comma, the whole cell text becomes the name, including any
                    // "Seller:" part.
                    if (s.contains(",")) {
                        app.setName(s.substring(0, s.indexOf(",")).trim());
                    } else {
                        app.setName(s);
                    }
                    if (s.contains("Seller:")) {
                        // 7 is the length of "Seller:", so the seller is the trimmed text after
                        // the label.
                        app.setSeller(s.substring(s.indexOf("Seller:") + 7).trim());
                    }
                }
            }
            jamfLog.debug("Found app name: " + app.getName());
            jamfLog.debug("Found app seller: " + app.getSeller());
        } catch (IOException e) {
            jamfLog.error("Could not read VPP Spreadsheet: ", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Runs one COUNT query per code table: mobile apps, eBooks, then Mac apps. Each row is
     * labelled through its metricType column and tagged with this class's simple name, and the
     * results are joined in that order.
     */
    public static Collection<? extends FrequencyDistribution> getFrequencyDistributionMetric() {
        List<FreqWrapper> list = new ArrayList<>();
        list.addAll(CRUDHelper.buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'MobileApp' as metricType from mobile_app_volume_purchase_codes", VolumePurchaseCode.class.getSimpleName()));
        list.addAll(CRUDHelper.buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'eBook' as metricType from ibook_volume_purchase_codes", VolumePurchaseCode.class.getSimpleName()));
        list.addAll(CRUDHelper.buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'MacApp' as metricType from mac_app_volume_purchase_codes", VolumePurchaseCode.class.getSimpleName()));
        return list;
    }
}
