/*
 * Holds one retention policy row: a display name, a retention period given as a count plus an SQL
 * interval unit, a qualifier, and the tables and ordered rules attached to it. It can be filled
 * from a retention_policies result set. It hands each create, read, update and delete call to a
 * new RetentionPolicyHelper, so it keeps no connection or other state of its own. The period also
 * acts as a switch: an age of zero means logs are not flushed, and both the description text and
 * the settings page rely on that.
 */
package com.pelreren.jss.objects.retentionpolicy;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRuleDescriptor;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class RetentionPolicy extends CRUDObject {

    private int id;
    private String name;
    private int age;
    private DateUtils.SQLInterval ageUnit;
    private String qualifier;
    private List<RetentionPolicyTable> tables;
    private List<RetentionPolicyRuleDescriptor> rules;

    public RetentionPolicy() {
        super();
        init();
    }

    /**
     * Maps the current row's columns onto the fields, so the result set must already be positioned
     * on a row. The tables and rules lists are not set here; the helper's lookup methods fill them
     * afterwards.
     */
    public RetentionPolicy(ResultSet rs) throws SQLException {
        super();
        setID(rs.getInt("retention_policy_id"));
        setName(rs.getString("display_name"));
        setAge(rs.getInt("retention_period"));
        String ageUnit = rs.getString("retention_period_unit");
        // The helper stores an empty string when no unit is set, so an empty column leaves ageUnit
        // null and the null-to-empty mapping reads back the same way.
        if(!ageUnit.isEmpty()) {
            setAgeUnit(DateUtils.SQLInterval.valueOf(ageUnit));
        }
        setQualifier(rs.getString("qualifier"));
        init();
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Retention Policy";
        humanReadableNamePlural = "Retention Policies";
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public DateUtils.SQLInterval getAgeUnit() {
        return ageUnit;
    }

    public void setAgeUnit(DateUtils.SQLInterval ageUnit) {
        this.ageUnit = ageUnit;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public List<RetentionPolicyTable> getTables() {
        return tables;
    }

    public void setTables(List<RetentionPolicyTable> tables) {
        this.tables = tables;
    }

    public List<RetentionPolicyRuleDescriptor> getRules() {
        return rules;
    }

    public void setRules(List<RetentionPolicyRuleDescriptor> rules) {
        this.rules = rules;
    }

    @Override
    public boolean create(Account user) {
        return new RetentionPolicyHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new RetentionPolicyHelper().read(this.getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new RetentionPolicyHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new RetentionPolicyHelper().delete(this, user);
    }


    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_RETENTION_POLICY;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("Name", this.name, false);
        // Age zero is the no-flush setting and is shown that way whatever the unit. Otherwise age
        // 3 with unit MONTH, for example, reads "3 month".
        if(this.age == 0) {
            description.addAttribute("Flush Logs Older Than", "Do not flush", false);
        } else {
            description.addAttribute("Flush Logs Older Than", this.age + " " + this.ageUnit.toString().toLowerCase(), false);
        }

        return description.toString();
    }
}
