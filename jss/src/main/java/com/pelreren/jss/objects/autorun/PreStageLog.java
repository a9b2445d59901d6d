package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

/**
 * One computer's pass through a prestage: which prestage, which computer, when it began, and the
 * ID of the log it wrote.
 */
public class PreStageLog extends CRUDObject {

    private int preStageLogID = -1;
    private int preStageID = -1;
    private String computerName = "n/a";
    private int computerID = -1;
    private GregorianCalendar dateEntered = new GregorianCalendar();
    private GregorianCalendar dateFinished = new GregorianCalendar();
    private int logID = -1;
    private Log log = new Log();

    /**
     * Builds the entry from a pre_stage_logs row; dateFinished and log are not read here and keep
     * their defaults until set.
     */
    public PreStageLog(ResultSet rs) throws SQLException {
        init();

        setPreStageID(rs.getInt("pre_stage_id"));
        setComputerName(rs.getString("computer_name"));
        setComputerID(rs.getInt("computer_id"));
        setDateEntered(DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch")));
        setID(rs.getInt("pre_stage_log_id"));
        setLogID(rs.getInt("log_id"));
    }

    public PreStageLog() {
        init();
    }

    /**
     * Records a computer entering a prestage now; the name and ID are copied from the computer at
     * this moment.
     */
    public PreStageLog(int preStageID, ComputerShell computer, int logID) {
        init();
        setPreStageID(preStageID);
        setComputerName(computer.getName());
        setComputerID(computer.getID());
        setDateEntered(new GregorianCalendar());
        setLogID(logID);
    }

    @Override
    protected void init() {
        // Access rights for log entries come from the PreStage object type, so anyone allowed to
        // work with prestages can reach their logs.
        setInheritPrivilegesFromObject(new PreStage());
        //Setup Human Readable Name
        humanReadableName = "PreStage Log";
        humanReadableNamePlural = "PreStage Logs";
    }

    //<editor-fold defaultstate="collapsed" desc="Auto generated stuff">
    /**
     * Get the value of preStageLogID
     *
     * @return the value of preStageLogID
     */
    @Override
    public int getID() {
        return preStageLogID;
    }

    @Override
    public String getName() {
        // Log entries have no name; callers that show names must handle null.
        return null;
    }

    /**
     * Set the value of preStageLogID
     *
     * @param id new value of preStageLogID
     */
    @Override
    public void setID(int id) {
        this.preStageLogID = id;
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public boolean create(Account user) {
        return new PreStageLogHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new PreStageLogHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new PreStageLogHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new PreStageLogHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        // Fixed object type number for prestage log entries.
        return ObjectConstants.TYPE_PRESTAGE_LOG;
    }

    @Override
    public String getObjectDescription(boolean html) {
        // No description is produced for either HTML or plain output.
        return null;
    }

    /**
     * Get the value of preStageID
     *
     * @return the value of preStageID
     */
    public int getPreStageID() {
        return preStageID;
    }

    /**
     * Set the value of preStageID
     *
     * @param preStageID new value of preStageID
     */
    public void setPreStageID(int preStageID) {
        this.preStageID = preStageID;
    }

    /**
     * Get the value of computerName
     *
     * @return the value of computerName
     */
    public String getComputerName() {
        return computerName;
    }

    /**
     * Set the value of computerName
     *
     * @param computerName new value of computerName
     */
    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    /**
     * Get the value of computerID
     *
     * @return the value of computerID
     */
    public int getComputerID() {
        return computerID;
    }

    /**
     * Set the value of computerID
     *
     * @param computerID new value of computerID
     */
    public void setComputerID(int computerID) {
        this.computerID = computerID;
    }

    /**
     * Get the value of dateEntered
     *
     * @return the value of dateEntered
     */
    public GregorianCalendar getDateEntered() {
        return dateEntered;
    }

    /**
     * Set the value of dateEntered
     *
     * @param dateEntered new value of dateEntered
     */
    public void setDateEntered(GregorianCalendar dateEntered) {
        this.dateEntered = dateEntered;
    }

    /**
     * Get the value of dateFinished
     *
     * @return the value of dateFinished
     */
    public GregorianCalendar getDateFinished() {
        return dateFinished;
    }

    /**
     * Set the value of dateFinished
     *
     * @param dateFinished new value of dateFinished
     */
    public void setDateFinished(GregorianCalendar dateFinished) {
        this.dateFinished = dateFinished;
    }

    /**
     * Get the value of logID
     *
     * @return the value of logID
     */
    public int getLogID() {
        return logID;
    }

    /**
     * Set the value of logID
     *
     * @param logID new value of logID
     */
    public void setLogID(int logID) {
        this.logID = logID;
    }

    /**
     * Get the value of log
     *
     * @return the value of log
     */
    public Log getLog() {
        return log;
    }

    /**
     * Set the value of log
     *
     * @param log new value of log
     */
    public void setLog(Log log) {
        this.log = log;
    }
    //</editor-fold>

}
