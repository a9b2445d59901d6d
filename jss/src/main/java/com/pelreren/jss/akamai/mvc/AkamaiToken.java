package com.pelreren.jss.akamai.mvc;

/**
 * A secondary-authentication token handed to clients in a cloud download URL and checked again
 * when the CDN asks the server to verify it: the token text, the file it was issued for, its
 * expiry (epoch milliseconds), the salt and the HMAC over them.
 */
public class AkamaiToken
{
    private String token;
    private String filename;
    /**
     * Zero until set.
     */
    private long expires;
    private String salt;
    private byte[] hmac;

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public long getExpires()
    {
        return expires;
    }

    public void setExpires(long expires)
    {
        this.expires = expires;
    }

    public String getSalt()
    {
        return salt;
    }

    public void setSalt(String salt)
    {
        this.salt = salt;
    }

    public byte[] getHmac()
    {
        // Returns the stored array itself, so changes made by the caller alter this token's HMAC.
        return hmac;
    }

    public void setHmac(byte[] hmac)
    {
        // Keeps the given array without copying it.
        this.hmac = hmac;
    }
}
