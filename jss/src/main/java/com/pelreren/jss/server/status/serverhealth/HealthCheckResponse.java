/*
 * Holds one health result: numeric health code, HTTP status to send, and a text description.
 */
package com.pelreren.jss.server.status.serverhealth;

public class HealthCheckResponse
{

    public int healthCode;

    public int httpCode;

    public String description;

    public HealthCheckResponse(int healthCode, int httpCode, String description)
    {
        this.healthCode = healthCode;
        this.description = description;
        this.httpCode = httpCode;
    }


}
