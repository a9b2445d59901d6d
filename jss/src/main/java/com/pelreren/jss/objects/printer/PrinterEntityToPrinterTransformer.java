/*
 * Converts a persistence PrinterEntity into a Printer as a Guava Function registered as a Spring
 * component, returning null for a null entity. It builds a blank Printer and copies each field
 * through its setter. The action field is not copied, so it keeps Printer's default.
 */
package com.pelreren.jss.objects.printer;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.PrinterEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class PrinterEntityToPrinterTransformer implements Function<PrinterEntity,Printer>
{
    @Nullable
    @Override
    public Printer apply(PrinterEntity printerEntity) {

        if (printerEntity == null)
        {
            return null;
        }

        Printer printer = new Printer();

        Integer id = printerEntity.getId();
        // With a null entity id, the printer keeps its default id of -1.
        if (id != null)
        {
            printer.setID(id);
        }

        // Printer.setContents stores this reference as it is, so the entity and the printer share
        // one byte array.
        printer.setContents(printerEntity.getContents());
        printer.setName(printerEntity.getName());
        printer.setCupsName(printerEntity.getCupsName());
        printer.setDeviceURI(printerEntity.getDeviceURI());
        printer.setInfo(printerEntity.getInfo());
        printer.setNotes(printerEntity.getNotes());
        printer.setModel(printerEntity.getModel());
        printer.setLocation(printerEntity.getLocation());
        printer.setPPD(printerEntity.getPpd());
        printer.setPPDPath(printerEntity.getPpdPath());
        printer.setCategoryID(printerEntity.getCategoryID());
        printer.setMakeDefault(printerEntity.isMakeDefault());
        printer.setOsRequirements(printerEntity.getOsRequirements());


        return printer;
    }
}
