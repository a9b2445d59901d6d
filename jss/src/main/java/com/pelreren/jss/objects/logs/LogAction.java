package com.pelreren.jss.objects.logs;

import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Represents any number of steps taken by a parent log object.<br>
 * See Constants.
 */
public class LogAction {

    /**
     * An ID of -1 means not yet saved; LogActionHelper.create replaces it with the generated key.
     */
    private int id = -1;
    private int logID = -1;
    /**
     * The action type is stored as a plain int code; this class keeps no list of allowed values.
     */
    private int actionType = 0;
    private String action = "";
    /**
     * A value of -1 means no order has been set; LogActionHelper.read sorts by this column.
     */
    private int eventOrder = -1;

    /**
     * Constructs an empty logAction object
     */
    public LogAction() {
    }

    /**
     * Constructs a logAction object from the given database result set.
     *
     * @param rs A result set query representing a logAction
     * @throws java.sql.SQLException When an error occurs reading the result set.
     */
    public LogAction(ResultSet rs) throws SQLException {
        this();
        id = rs.getInt("id");
        logID = rs.getInt("log_id");
        actionType = rs.getInt("action_type");
        action = rs.getString("action");
        eventOrder = rs.getInt("event_order");
    }

    /**
     * Gets the ID of this log action
     *
     * @return ID
     */
    public int getID() {
        return id;
    }

    /**
     * Gets the unique identifier of this log action object.
     *
     * @return The uid
     */
    public String getUID() {
        // The "100_" prefix keeps action UIDs apart from log UIDs, which use "99_".
        return "100_" + getID();
    }

    /**
     * Gets the name of this logAction.  Always returns null.
     *
     * @return null
     */
    public String getName() {
        return null;
    }

    /**
     * Sets the logAction's ID
     *
     * @param id ID
     */
    public void setID(int id) {
        this.id = id;
    }

    /**
     * Does nothing since the logAction object doesn't have a name.
     *
     * @param name The name
     */
    public void setName(String name) {
    }

    /**
     * Provides a description of this logAction object.
     *
     * @param html Whether the description should be in HTML format or not.
     * @return The description
     */
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("ID", id);
        desc.addAttribute("Log ID", logID);
        desc.addAttribute("Action Type", actionType);
        // The action text is written out with the same false flag Log uses for its type.
        desc.addAttribute("Action", action, false);
        desc.addAttribute("Event Order", eventOrder);
        return desc.toString();
    }

    /**
     * Gets the parent log's ID
     *
     * @return parent log's ID
     */
    public int getLogID() {
        return logID;
    }

    /**
     * Sets the Log ID of this object so that it can be attached to a log in the database when it is saved.
     *
     * @param logID The log that this action belongs to.
     */
    public void setLogID(int logID) {
        this.logID = logID;
    }

    /**
     * Gets the type of action this object represents.
     *
     * @return The type of action.
     */
    public int getActionType() {
        return actionType;
    }

    /**
     * Sets the type of action this object represents.<br>
     *
     * @param actionType The type of action.
     */
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * Gets a string representation of this log action.<br>
     *
     * @return The action
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the string representing this log action.<br>
     * This value will change depending on what the type given to this action is.
     *
     * @param action The action text
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Gets the order that this action happened in relation to sibling logs of the entire log.
     *
     * @return The order of this event in relation to actions with the same parent
     */
    public int getEventOrder() {
        return eventOrder;
    }

    /**
     * Sets the order that this action happened in relation to sibling logs and actions for that computer.
     *
     * @param eventOrder The order this event came in for that computer.
     */
    public void setEventOrder(int eventOrder) {
        this.eventOrder = eventOrder;
    }
}
