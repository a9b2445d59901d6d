package com.pelreren.jss.objects.computer.runningservice;

/**
 * A service the agent found running on a computer. An id of -1 marks one not stored yet.
 */
public class RunningService {

    private Integer id = -1;
    /**
     * Here the computer id is an Integer, so either id can be set to null. The -1 is only the
     * starting value.
     */
    private Integer computerId = -1;
    private String serviceName = "";

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getComputerId() {
        return computerId;
    }

    public void setComputerId(Integer computerId) {
        this.computerId = computerId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
