/*
 * Describes a user, with username, real name, email, phone and position, as a mutable bean;
 * setters store whatever they get, and each field reads null until set.
 */
package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * A user as events describe it.
 */
public class UserEventShell implements JAMFEventObject
{
    private String username;
    /**
     * The field is realname, with getRealname and setRealname, unlike realName in the computer
     * shell, so the property names differ between the two.
     */
    private String realname;
    private String email;
    private String phone;
    private String position;

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getRealname()
    {
        return realname;
    }

    public void setRealname(String realname)
    {
        this.realname = realname;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPosition()
    {
        return position;
    }

    public void setPosition(String position)
    {
        this.position = position;
    }
}
