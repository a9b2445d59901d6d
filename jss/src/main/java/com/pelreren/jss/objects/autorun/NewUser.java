/*
 * Holds one local account for imaging, filled either through the setters or from a database row,
 * whose encrypted password column is decrypted while loading.
 */
package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A local account that imaging creates on the computer, as stored in autorun_users. The password
 * is kept in clear here and encrypted only in the database.
 */
public class NewUser
{
    /**
     * Every field starts as an empty string (admin as false), so a default-built user has no
     * nulls; the row constructor stores null for any column that is SQL NULL.
     */
    private String username = "";
    private String realname = "";
    private String password = "";
    private String home = "";
    private String hint = "";
    private String picture = "";
    private boolean admin = false;

    public NewUser()
    {
    }

    public NewUser(ResultSet rs) throws SQLException
    {
        username = rs.getString("username");
        realname = rs.getString("realname");
        home = rs.getString("home");
        hint = rs.getString("hint");
        picture = rs.getString("picture");
        // Only a stored 1 gives admin; 0, any other number, or SQL NULL (which getInt reads as 0)
        // gives false.
        admin = rs.getInt("admin") == 1;
        // Decryption happens once, at load, so the getter and setter deal only in the clear value
        // and never touch password_encrypted.
        password = PasswordService.decrypt(rs.getString("password_encrypted"));
    }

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

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getHome()
    {
        return home;
    }

    public void setHome(String home)
    {
        this.home = home;
    }

    public String getHint()
    {
        return hint;
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public String getPicture()
    {
        return picture;
    }

    public void setPicture(String picture)
    {
        this.picture = picture;
    }

    public boolean isAdmin()
    {
        return admin;
    }

    public void setAdmin(boolean admin)
    {
        this.admin = admin;
    }
}
