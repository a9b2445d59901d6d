/*
 * Stores autorun records in the autorun_data table, along with their child rows in
 * autorun_exceptions, autorun_additions, autorun_script_values and autorun_users. The CRUDHelper
 * hooks are create, read, update and delete. create inserts an empty row to get a generated id and
 * then calls update, which writes every scalar column, clears all child rows through deleteAssets
 * and reinserts them from the object's lists. Reads load the main row and can then fill the child
 * lists through lookupDetails. Each statement has its own try block, so a failing step is logged
 * and the later steps still run.
 */
package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class AutoRunDataHelper extends CRUDHelper<AutoRunData>
{
    private static Logger jamfLog = Logger.getLogger(AutoRunDataHelper.class);

    public AutoRunDataHelper()
    {
        super(new AutoRunData());
    }

    /**
     * Creates the record in two steps: an INSERT that lets the database generate autorun_id, then
     * update, which writes all fields and child rows under that id. Returns false only when the
     * insert or id retrieval throws. Once update is reached the result is true, because update
     * catches and logs its own failures.
     */
    protected boolean create(AutoRunData autoRunData)
    {
        PreparedStatement ps = null;
        boolean output = false;
        try
        {
            // The empty column and value lists insert a row only to obtain the generated
            // autorun_id; update fills every column afterwards.
            String STATEMENT_INSERT = "INSERT INTO autorun_data () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            autoRunData.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // update must come after setID, because every statement it issues is keyed by the
            // object's id.
            update(autoRunData);
            output = true;
        } catch (Exception e)
        {
            jamfLog.error(e, e);
            return output;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Same as read(id, true), so the child lists are always loaded.
     */
    protected AutoRunData read(int id)
    {
        return read(id, true);
    }

    /**
     * Loads the autorun_data row for id and returns null when no row matches or the query throws;
     * the error is logged. Passing lookupDetails false skips the four child-table queries, which
     * leaves the child lists unfilled.
     */
    protected AutoRunData read(int id, boolean lookupDetails)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        AutoRunData autoRunData = null;
        try
        {
            String SQL_STRING = "SELECT * FROM autorun_data WHERE autorun_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                autoRunData = new AutoRunData(rs);
            }
        } catch (Exception t)
        {
            jamfLog.error("Error loading autorun_data", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Details are loaded only after the main result set and statement are closed, so at most
        // one statement is open at a time.
        if (autoRunData != null && lookupDetails)
        {
            lookupDetails(autoRunData);
        }
        return autoRunData;
    }

    /**
     * Finds the record by computer_id and always loads its details. If several rows share the
     * computer id, only the first row returned is used. Returns null when none matches or the
     * query fails.
     */
    public AutoRunData lookupForComputer(int computerID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        AutoRunData autoRunData = null;
        try
        {
            String SQL_STRING = "SELECT * FROM autorun_data WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computerID);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                autoRunData = new AutoRunData(rs);
            }
        } catch (Exception t)
        {
            jamfLog.error("Error loading autorun_data", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        if (autoRunData != null)
        {
            lookupDetails(autoRunData);
        }
        return autoRunData;
    }

    /**
     * Same as lookupForComputer, but keyed by pre_stage_id.
     */
    public AutoRunData lookupForPreStage(int prestageID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        AutoRunData autoRunData = null;
        try
        {
            String SQL_STRING = "SELECT * FROM autorun_data WHERE pre_stage_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, prestageID);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                autoRunData = new AutoRunData(rs);
            }
        } catch (Exception t)
        {
            jamfLog.error("Error loading autorun_data", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        if (autoRunData != null)
        {
            lookupDetails(autoRunData);
        }
        return autoRunData;
    }

    /**
     * Fills the object's child lists from four tables keyed by its id, in this order: exceptions,
     * additions, script values, new users. Each query has its own try block, so one failing table
     * is logged and the others are still loaded. Values are added to whatever the lists already
     * hold.
     */
    private void lookupDetails(AutoRunData autoRunData)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = "SELECT * FROM autorun_exceptions WHERE autorun_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, autoRunData.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // Each row carries one asset id. The first column with a positive value picks the
                // list, checked in the order package, script, printer, binding. For example, a row
                // written by update as (package -1, script 7, printer -1, binding -1) lands in the
                // script exceptions. A row with no positive id is skipped.
                if (rs.getInt("package_id") > 0)
                {
                    autoRunData.getPackageExceptions().add(rs.getInt("package_id"));
                } else if (rs.getInt("script_id") > 0)
                {
                    autoRunData.getScriptExceptions().add(rs.getInt("script_id"));
                } else if (rs.getInt("printer_id") > 0)
                {
                    autoRunData.getPrinterExceptions().add(rs.getInt("printer_id"));
                } else if (rs.getInt("directory_binding_id") > 0)
                {
                    autoRunData.getBindingExceptions().add(rs.getInt("directory_binding_id"));
                }
            }
        } catch (Exception t)
        {
            jamfLog.error("Error loading autorun_exceptions", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // ps and rs are reassigned here after the previous block's finally has closed them.
        try
        {
            String SQL_STRING = "SELECT * FROM autorun_additions WHERE autorun_id=? ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, autoRunData.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // Uses the same column precedence as the exceptions loop, filling the addition
                // lists instead.
                if (rs.getInt("package_id") > 0)
                {
                    autoRunData.getPackageAdditions().add(rs.getInt("package_id"));
                } else if (rs.getInt("script_id") > 0)
                {
                    autoRunData.getScriptAdditions().add(rs.getInt("script_id"));
                } else if (rs.getInt("printer_id") > 0)
                {
                    autoRunData.getPrinterAdditions().add(rs.getInt("printer_id"));
                } else if (rs.getInt("directory_binding_id") > 0)
                {
                    autoRunData.getBindingAdditions().add(rs.getInt("directory_binding_id"));
                }
            }
        } catch (Exception t)
        {
            jamfLog.error("Error loading autorun_exceptions", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        try
        {
            String SQL_STRING = "SELECT * FROM autorun_script_values WHERE autorun_id=? ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, autoRunData.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                autoRunData.getScriptRuns().add(new ScriptRun(rs));
            }
        } catch (Exception t)
        {
            jamfLog.error("Error loading ScriptRuns", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        try
        {
            String SQL_STRING = "SELECT * FROM autorun_users WHERE autorun_id=? ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, autoRunData.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                autoRunData.getNewUsers().add(new NewUser(rs));
            }
        } catch (Exception t)
        {
            jamfLog.error("Error loading autorun_users", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }


    /**
     * Writes every scalar field to the existing autorun_data row, then replaces the child rows:
     * deleteAssets removes them and they are reinserted in batches from the object's lists. The
     * local account password, the OF password and each new user's password pass through
     * PasswordService.encrypt before storage. Every step catches and logs its own exception, so
     * the method returns true in every case.
     */
    protected boolean update(AutoRunData autoRunData)
    {
        PreparedStatement ps = null;
        try
        {
            String SQL_STRING = "UPDATE autorun_data SET target_drive = ?, format_drive = ?, local_username = ?, local_password_encrypted = ?, reboot = ?, cache_packages = ?, autorun = ?, ignore_delay = ?, server_id = ?, distribution_server_id = ?, configuration_id = ?, airport_type = ?, airport_dns = ?, airport_id = ?, airport_ip = ?, airport_router = ?, airport_subnet = ?, airport_search = ?, ethernet_type = ?, ethernet_dns = ?, ethernet_id = ?, ethernet_ip = ?, ethernet_router = ?, ethernet_subnet = ?, ethernet_search = ?, ard1 = ?, ard2 = ?, ard3 = ?, ard4 = ?, fix_byhost_files = ?, update_prebindings = ?, fix_permissions = ?, show_setup_assistant = ?, set_efi_password = ?, efi_mode = ?, efi_password_encrypted = ?, computer_id = ?, pre_stage_id = ? WHERE autorun_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // i walks the placeholders in the column order of the SQL above. The 38 SET values
            // take positions 1 to 38 and the WHERE key takes 39, so a new column needs its setter
            // inserted at the matching position.
            int i = 1;
            ps.setString(i++, autoRunData.getTargetDrive());
            // Booleans are stored as 1 or 0.
            ps.setInt(i++, autoRunData.isFormatDrive() ? 1 : 0);
            ps.setString(i++, autoRunData.getLocalUsername());
            ps.setString(i++, PasswordService.encrypt(autoRunData.getLocalPassword()));
            ps.setInt(i++, autoRunData.isReboot() ? 1 : 0);
            ps.setInt(i++, autoRunData.isCachePackages() ? 1 : 0);
            ps.setInt(i++, autoRunData.isRunAutomatically() ? 1 : 0);
            ps.setInt(i++, autoRunData.isIgnoreDelay() ? 1 : 0);
            // The server_id column receives the distribution point id; distribution_server_id
            // receives the distribution server id.
            ps.setInt(i++, autoRunData.getDistributionPointID());
            ps.setInt(i++, autoRunData.getDistributionServerID());
            ps.setInt(i++, autoRunData.getConfigurationID());
            // The airport_id and ethernet_id columns hold the DHCP client id;
            // NetworkSettings(ResultSet) reads it back from airport_id.
            ps.setString(i++, autoRunData.getAirport().getConfigure());
            ps.setString(i++, autoRunData.getAirport().getDns());
            ps.setString(i++, autoRunData.getAirport().getDhcpClientID());
            ps.setString(i++, autoRunData.getAirport().getIp());
            ps.setString(i++, autoRunData.getAirport().getRouter());
            ps.setString(i++, autoRunData.getAirport().getSubnet());
            ps.setString(i++, autoRunData.getAirport().getSearchDomains());
            ps.setString(i++, autoRunData.getEthernet().getConfigure());
            ps.setString(i++, autoRunData.getEthernet().getDns());
            ps.setString(i++, autoRunData.getEthernet().getDhcpClientID());
            ps.setString(i++, autoRunData.getEthernet().getIp());
            ps.setString(i++, autoRunData.getEthernet().getRouter());
            ps.setString(i++, autoRunData.getEthernet().getSubnet());
            ps.setString(i++, autoRunData.getEthernet().getSearchDomains());
            ps.setString(i++, autoRunData.getArd1());
            ps.setString(i++, autoRunData.getArd2());
            ps.setString(i++, autoRunData.getArd3());
            ps.setString(i++, autoRunData.getArd4());
            ps.setInt(i++, autoRunData.isFixByHostFiles() ? 1 : 0);
            ps.setInt(i++, autoRunData.isUpdatePrebindings() ? 1 : 0);
            ps.setInt(i++, autoRunData.isFixPermissions() ? 1 : 0);
            ps.setInt(i++, autoRunData.isShowSetupAssistant() ? 1 : 0);
            // The set_efi_password, efi_mode and efi_password_encrypted columns take the
            // isSetOFPassword, getOfMode and getOfPassword values.
            ps.setInt(i++, autoRunData.isSetOFPassword() ? 1 : 0);
            ps.setString(i++, autoRunData.getOfMode());
            ps.setString(i++, PasswordService.encrypt(autoRunData.getOfPassword()));
            ps.setInt(i++, autoRunData.getComputerID());
            ps.setInt(i++, autoRunData.getPreStageID());
            // Position 39 is the WHERE key; i is not incremented because no placeholder follows.
            ps.setInt(i, autoRunData.getID());
            DataSource.execute(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error updating autorun data", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        // Child rows are cleared before reinsertion, so each table ends up holding exactly the
        // object's current lists rather than also keeping rows from earlier saves.
        deleteAssets(autoRunData);

        try
        {
            String SQL_STRING = "INSERT INTO autorun_users (autorun_id, username, realname, home, hint, picture, admin, password_encrypted)  VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // Adds one batch entry per new user. An empty list adds no entries before
            // executeBatch.
            for (NewUser newUser : autoRunData.getNewUsers())
            {
                ps.setInt(1, autoRunData.getID());
                ps.setString(2, newUser.getUsername());
                ps.setString(3, newUser.getRealname());
                ps.setString(4, newUser.getHome());
                ps.setString(5, newUser.getHint());
                ps.setString(6, newUser.getPicture());
                ps.setInt(7, newUser.isAdmin() ? 1 : 0);
                ps.setString(8, PasswordService.encrypt(newUser.getPassword()));
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting autorun_users", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        // Each row carries a single asset id; the other id columns are set to -1
        try
        {
            String SQL_STRING = "INSERT INTO autorun_additions (autorun_id, package_id, script_id, printer_id, directory_binding_id)  VALUES(?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // autorun_id is set once outside the loops. JDBC keeps a parameter's value across
            // addBatch calls until it is set again, so only columns 2 to 5 change per row.
            ps.setInt(1, autoRunData.getID());
            for (int i : autoRunData.getPackageAdditions())
            {
                ps.setInt(2, i);
                ps.setInt(3, -1);
                ps.setInt(4, -1);
                ps.setInt(5, -1);
                ps.addBatch();
            }
            for (int i : autoRunData.getScriptAdditions())
            {
                ps.setInt(2, -1);
                ps.setInt(3, i);
                ps.setInt(4, -1);
                ps.setInt(5, -1);
                ps.addBatch();
            }
            for (int i : autoRunData.getPrinterAdditions())
            {
                ps.setInt(2, -1);
                ps.setInt(3, -1);
                ps.setInt(4, i);
                ps.setInt(5, -1);
                ps.addBatch();
            }
            for (int i : autoRunData.getBindingAdditions())
            {
                ps.setInt(2, -1);
                ps.setInt(3, -1);
                ps.setInt(4, -1);
                ps.setInt(5, i);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting autorun additions", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
        try
        {
            // Same layout as the additions batch, written to autorun_exceptions.
            String SQL_STRING = "INSERT INTO autorun_exceptions (autorun_id, package_id, script_id, printer_id, directory_binding_id)  VALUES(?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, autoRunData.getID());
            for (int i : autoRunData.getPackageExceptions())
            {
                ps.setInt(2, i);
                ps.setInt(3, -1);
                ps.setInt(4, -1);
                ps.setInt(5, -1);
                ps.addBatch();
            }
            for (int i : autoRunData.getScriptExceptions())
            {
                ps.setInt(2, -1);
                ps.setInt(3, i);
                ps.setInt(4, -1);
                ps.setInt(5, -1);
                ps.addBatch();
            }
            for (int i : autoRunData.getPrinterExceptions())
            {
                ps.setInt(2, -1);
                ps.setInt(3, -1);
                ps.setInt(4, i);
                ps.setInt(5, -1);
                ps.addBatch();
            }
            for (int i : autoRunData.getBindingExceptions())
            {
                ps.setInt(2, -1);
                ps.setInt(3, -1);
                ps.setInt(4, -1);
                ps.setInt(5, i);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting autorun exceptions", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {
            String SQL_STRING = "INSERT INTO autorun_script_values (autorun_id, script_id, parameter1, parameter2, parameter3, parameter4, parameter5, parameter6, parameter7, parameter8, priority)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, autoRunData.getID());
            // Rows are produced per script from getAllScripts, not from the scriptRuns list. Each
            // script's id selects its ScriptRun, and that run's own id fills script_id. If
            // getScriptRun yields null, run.getId() throws, the exception is logged, and no script
            // values are written, because executeBatch is skipped.
            for (Script script : autoRunData.getAllScripts())
            {
                ScriptRun run = autoRunData.getScriptRun(script.getID());
                ps.setInt(2, run.getId());
                ps.setString(3, run.getParameter1());
                ps.setString(4, run.getParameter2());
                ps.setString(5, run.getParameter3());
                ps.setString(6, run.getParameter4());
                ps.setString(7, run.getParameter5());
                ps.setString(8, run.getParameter6());
                ps.setString(9, run.getParameter7());
                ps.setString(10, run.getParameter8());
                ps.setString(11, run.getPriority());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting autorun exceptions", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }


    /**
     * Removes the child rows first, then the autorun_data row. Returns true in every case,
     * including when the final delete throws; that error is only logged.
     */
    protected boolean delete(AutoRunData autoRunData)
    {
        deleteAssets(autoRunData);

        int id = autoRunData.getID();
        PreparedStatement ps = null;
        try
        {
            String SQL_STRING = "DELETE FROM autorun_data WHERE autorun_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error deleting from autorun autorun data", t);
            return true;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Deletes this id's rows from all four child tables, each in its own try block so one failing
     * delete does not stop the others. Both update, before reinserting, and delete rely on it.
     */
    private void deleteAssets(AutoRunData autoRunData)
    {
        int id = autoRunData.getID();
        PreparedStatement ps = null;
        try
        {
            String SQL_STRING = "DELETE FROM autorun_additions  WHERE autorun_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error deleting autorun additions", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {
            String SQL_STRING = "DELETE FROM autorun_exceptions  WHERE autorun_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error deleting autorun exceptions", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {
            String SQL_STRING = "DELETE FROM autorun_users  WHERE autorun_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error deleting from autorun users", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {
            String SQL_STRING = "DELETE FROM autorun_script_values  WHERE autorun_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error deleting from autorun script values", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }


    /**
     * Same as the three-argument form with details loaded.
     */
    public static AutoRunData getAutoRunDataFromPrestageAndComputer(int prestageID, int computerID)
    {
        return getAutoRunDataFromPrestageAndComputer(prestageID, computerID, true);
    }

    /**
     * Resolves the id through getAutoRunIDFromPrestageAndComputer and reads it with a fresh
     * helper. When no row matches both keys, the id passed to read is -1.
     */
    public static AutoRunData getAutoRunDataFromPrestageAndComputer(int prestageID, int computerID, boolean lookupDetails)
    {
        return new AutoRunDataHelper().read(getAutoRunIDFromPrestageAndComputer(prestageID, computerID), lookupDetails);
    }


    /**
     * Returns computer_id for the given autorun id, or -1 when no row matches or the query fails.
     */
    public static int getComputerIDForAutorunID(int autorunID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        int id = -1;
        try
        {
            String SQL_STRING = "SELECT computer_id FROM autorun_data WHERE autorun_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, autorunID);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                id = rs.getInt("computer_id");
            }
        } catch (Exception t)
        {
            jamfLog.error("Error getting computer ID from autorun data", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return id;
    }


    /**
     * Returns the autorun_id of the first row matching both keys, or -1 when none matches or the
     * query fails. In the SQL the computer id binds first and the prestage id second, the reverse
     * of the method's parameter order.
     */
    public static int getAutoRunIDFromPrestageAndComputer(int prestageID, int computerID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        int id = -1;
        try
        {
            String SQL_STRING = "SELECT autorun_id FROM autorun_data WHERE computer_id=? AND  pre_stage_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computerID);
            ps.setInt(2, prestageID);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                id = rs.getInt("autorun_id");
            }
        } catch (Exception t)
        {
            jamfLog.error("Error loading autorun data from prestage and computer id", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return id;
    }


    /**
     * Builds the choices for the package source select. "None" with value -1 is always present,
     * and each source type is added only when something of that kind exists. Entry values come
     * from AutoRunPackageSourceType.
     */
    public static InputField.SelectOptions getPackageSourceOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(-1, "None");
        // The JDS entry depends on DistributionServerHelper.haveDistributionPoints. The file share
        // entry depends on DistributionPointHelper returning a non-empty list.
        if (DistributionServerHelper.haveDistributionPoints())
        {
            options.addOption(AutoRunData.AutoRunPackageSourceType.DistributionServer.getValue().intValue(), "Specific JDS instance");
        }
        if (!DistributionPointHelper.getDistributionPoints().isEmpty())
        {
            options.addOption(AutoRunData.AutoRunPackageSourceType.DistributionPoint.getValue().intValue(), "Specific file share distribution point");
        }

        return options;
    }

    /**
     * Passes the base class a query that yields one row: the total count of autorun_data rows,
     * with an empty metric type.
     */
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'' as metricType from autorun_data");
    }
}
