/*
 * Stores and loads Printer objects through a repository, converting between Printer and
 * PrinterEntity with one injected transformer for each direction. The CRUDHelper overrides handle
 * create, read, update and delete, and the public lookups fetch printers by ID, by ID string, by
 * lowercased name or all at once. Delete first clears rows in four link tables with direct SQL,
 * refreshing the policy or configuration helper when links were removed, and only then removes the
 * printer row.
 */
package com.pelreren.jss.objects.printer;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pelreren.jss.dal.entity.PrinterEntity;
import com.pelreren.jss.dal.repository.PrinterRepository;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.client.imaging.ConfigurationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.policy.PolicyHelper;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PrinterHelper extends CRUDHelper<Printer>
{
	@Autowired
	private PrinterRepository printerRepository;

	@Autowired
	private PrinterEntityToPrinterTransformer entityToCRUDObjectTransformer;

	@Autowired
	private PrinterToPrinterEntityTransformer CRUDObjectToEntityTransformer ;

	private static Logger jamfLog = Logger.getLogger(PrinterHelper.class);

	public PrinterHelper()
	{
		super(new Printer());
	}

	@Override
	protected boolean create(Printer printer)
	{
		// A new printer carries ID -1, which the transformer maps to a null entity ID; the ID the
		// entity holds after save is copied back so the caller's Printer gets its stored key.
		PrinterEntity printerEntity = CRUDObjectToEntityTransformer.apply(printer);
		printerRepository.save(printerEntity);
		printer.setID(printerEntity.getId());
		return true;

	}

	@Override
	protected Printer read(int id)
	{
		return entityToCRUDObjectTransformer.apply(printerRepository.findOne(id));
	}

	@Override
	protected boolean update(Printer printer)
	{
		printerRepository.save(CRUDObjectToEntityTransformer.apply(printer));
		return true;
	}

	@Override
	protected boolean delete(Printer printer)
	{
		PreparedStatement ps = null;
		// Link-table cleanup runs only for IDs above zero; for other IDs only the repository
		// delete at the end runs. A failed statement logs and returns false, so earlier deletions
		// stay done and the printer row is not deleted.
		if (printer.getID() > 0)
		{
			int results;
			try
			{
				String STATEMENT_DELETE = "DELETE FROM policy_printers WHERE printer_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);

				ps.setInt(1, printer.getID());
				results = DataSource.execute(ps);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				return false;
			}
			finally
			{
				DataSource.closeStatement(ps);
			}

			// if deleted from a policy, tell the Policy helper to update time
			if (results > 0)
			{
				new PolicyHelper().refresh();
			}

			// delete the associations with configurations now
			ps = null;
			try
			{
				String STATEMENT_DELETE = "DELETE FROM configuration_memberships WHERE printer_id=?";

				ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
				ps.setInt(1, printer.getID());
				results = DataSource.execute(ps);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				return false;
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
			// if deleted from a configuration, tell the Configuration helper to refresh
			if (results > 0)
			{
				new ConfigurationHelper().refresh();
			}

			// deleting the auto run additions
			ps = null;
			try
			{

				String STATEMENT_DELETE = "DELETE FROM autorun_additions WHERE printer_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
				ps.setInt(1, printer.getID());
				// The row counts from the two autorun deletes are ignored, since no helper is
				// refreshed for them.
				DataSource.execute(ps);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				return false;
			}
			finally
			{
				DataSource.closeStatement(ps);
			}

			// exceptions
			ps = null;
			try
			{
				String STATEMENT_DELETE = "DELETE FROM autorun_exceptions WHERE printer_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
				ps.setInt(1, printer.getID());
				DataSource.execute(ps);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
				return false;
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}
		printerRepository.delete(printer.getID());
		return true;
	}

	public void batchSave(@Nonnull Collection<Printer> printers) {
		// Collections2.transform yields a lazy view, so each entity is built as the repository
		// iterates the collection.
		Collection<PrinterEntity> printerEntities = Collections2.transform(printers, CRUDObjectToEntityTransformer);
		printerRepository.batchSave(printerEntities);
	}

	public List<Printer> getPrinters()
	{
		// Lists.transform returns a lazy view over the repository list, so each Printer is
		// converted when it is read, and again on every later read.
		return Lists.transform(printerRepository.findAll(), entityToCRUDObjectTransformer);
	}

	public List<Printer> getPrinters(Collection<Integer> printerIDs)
	{
		List<Printer> printers = new ArrayList<>();
		// Each ID is looked up separately; IDs with no printer are dropped, and repeated IDs give
		// repeated entries before the list is sorted by name.
		for (Integer id : printerIDs)
		{
			Printer p = getPrinterByID(id);
			if (p != null)
			{
				printers.add(p);
			}
		}
		return sortByName(printers);
	}

	public Printer getPrinterByID(int id)
	{
		// -1 stands for no ID, and it is also what the String overload passes after a failed
		// parse.
		if (id == -1)
		{
			return null;
		}
		return entityToCRUDObjectTransformer.apply(printerRepository.findOne(id));
	}

	public Printer getPrinterByID(String StringID)
	{
		int id = -1;
		try
		{
			// A non-numeric or null string leaves id at -1, so "abc" returns null.
			id = Integer.parseInt(StringID);
		}
		catch (NumberFormatException e)
		{
		}
		return getPrinterByID(id);
	}

	public Printer getPrinterByName(String name)
	{
		// The name is lowercased before lookup, so "Laser" is searched as "laser".
		return entityToCRUDObjectTransformer.apply(printerRepository.findByName(name.toLowerCase()));
	}

	public boolean nameExists(Printer printer)
	{
		Printer existing = getPrinterByName(printer.getName());
		// A printer that finds itself by name does not count; only a stored printer with the same
		// name and a different ID does.
		return (existing != null && existing.getID() != printer.getID());
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		List<FreqWrapper> countOfPrinters = new ArrayList<>();
		// A single entry holds the simple class name and the repository count narrowed to int.
		countOfPrinters.add(new FreqWrapper(Printer.class.getSimpleName(), "", (int) printerRepository.count()));
		return countOfPrinters;
	}
}
