/*
 * Maps a Printer onto a new PrinterEntity field by field, as a Guava Function so that it can drive
 * lazy collection transforms.
 */
package com.pelreren.jss.objects.printer;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.PrinterEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class PrinterToPrinterEntityTransformer implements Function<Printer, PrinterEntity>
{

	/**
	 * Applies this function to the given argument.
	 *
	 * @param printer
	 * 		the function argument
	 * @return the function result
	 */
	@Nullable
	@Override
	public PrinterEntity apply(Printer printer)
	{
		// A null Printer maps to null.
		if (printer == null) {
			return null;
		}
		PrinterEntity printerEntity = new PrinterEntity();
		Integer id = printer.getID();

		// -1 marks a printer not yet stored, so it becomes a null entity ID; any other value, such
		// as 12, is copied as is.
		printerEntity.setId(id == -1? null : id);
		printerEntity.setName(printer.getName());
		printerEntity.setCupsName(printer.getCupsName());
		printerEntity.setDeviceURI(printer.getDeviceURI());
		printerEntity.setInfo(printer.getInfo());
		printerEntity.setNotes(printer.getNotes());
		printerEntity.setModel(printer.getModel());
		printerEntity.setLocation(printer.getLocation());
		printerEntity.setPpd(printer.getPPD());
		printerEntity.setPpdPath(printer.getPPDPath());
		printerEntity.setCategoryID(printer.getCategoryID());
		printerEntity.setMakeDefault(printer.isMakeDefault());
		printerEntity.setOsRequirements(printer.getOsRequirements());
		printerEntity.setContents(printer.getContents());

		return printerEntity;
	}

}
