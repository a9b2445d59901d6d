/*
 * Maps one running-service row, tying a service name to a computer by that computer's id. The name
 * passes through checkStringForUnicodeCompliance on the way in.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A service reported running on a computer, row of the table running_services.
 */
@Entity
@Table(name = "running_services")
public class RunningServiceEntity extends AbstractEntity
{
    private static final long serialVersionUID = -1183606093939389190L;

    /**
     * The database assigns this on insert, so it is null before then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * A plain integer column, not a JPA relation, so no computer entity is loaded or checked here.
     */
    @Column(name = "computer_id")
    private Integer computerId;

    @Column(name = "service_name")
    private String serviceName;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getComputerId()
    {
        return computerId;
    }

    public void setComputerId(Integer computerId)
    {
        this.computerId = computerId;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        // Stores the checked value, not the raw argument.
        this.serviceName = checkStringForUnicodeCompliance(serviceName);
    }

    @Override
    public String toString()
    {
        return "RunningServiceEntity[" + "id=" + id + ", " + "computerId=" + computerId + ", " + "serviceName=" + serviceName + "]";
    }
}
