/*
 * Maps one subtype of directory binding onto JPA, adding four required boolean settings: SSL
 * encryption, secure bind, use for authentication and use for contacts. These sit on top of
 * whatever DirectoryBindingEntity holds. Equality and hashing first defer to the superclass and
 * then fold in these flags, so two instances match only when the inherited state and every flag
 * agree.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Rows whose discriminator column holds "2" are loaded as this class, and saving an instance
 * writes "2"; with another value, rows already stored with "2" would no longer map here.
 */
@DiscriminatorValue("2")
@Entity
public class OpenDirectoryEntity extends DirectoryBindingEntity
{
    private static final long serialVersionUID = -2944322798035673308L;
    /**
     * Primitive booleans start as false and can never be null, which suits the NOT NULL columns; a
     * new instance therefore persists all four flags as false unless they are set.
     */
    @Column(name = "encrypt_using_ssl", nullable = false)
    private boolean encryptUsingSsl;
    @Column(name = "perform_secure_bind", nullable = false)
    private boolean performSecureBind;
    @Column(name="use_for_authentication", nullable = false)
    private boolean useForAuthentication;
    @Column(name="use_for_contacts", nullable = false)
    private boolean useForContacts;

    public boolean isEncryptUsingSsl()
    {
        return encryptUsingSsl;
    }

    public void setEncryptUsingSsl(boolean encryptUsingSsl)
    {
        this.encryptUsingSsl = encryptUsingSsl;
    }

    public boolean isPerformSecureBind()
    {
        return performSecureBind;
    }

    public void setPerformSecureBind(boolean performSecureBind)
    {
        this.performSecureBind = performSecureBind;
    }

    public boolean isUseForAuthentication()
    {
        return useForAuthentication;
    }

    public void setUseForAuthentication(boolean useForAuthentication)
    {
        this.useForAuthentication = useForAuthentication;
    }

    public boolean isUseForContacts()
    {
        return useForContacts;
    }

    public void setUseForContacts(boolean useForContacts)
    {
        this.useForContacts = useForContacts;
    }

    @Override
    public String toString()
    {
        return "OpenDirectoryEntity{" +
                "encryptUsingSsl=" + encryptUsingSsl +
                ", performSecureBind=" + performSecureBind +
                ", useForAuthentication=" + useForAuthentication +
                ", useForContacts=" + useForContacts +
                '}';
    }

    /**
     * Example with a super hash of 0 and flags true, false, true, false: the result goes 1, then
     * 31, then 962, then 29822. The flags feed the hash, so changing one while the object is held
     * in a hash-based set or used as a map key breaks lookup.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (encryptUsingSsl ? 1 : 0);
        result = 31 * result + (performSecureBind ? 1 : 0);
        result = 31 * result + (useForAuthentication ? 1 : 0);
        result = 31 * result + (useForContacts ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The exact-class test means an instance of a subclass never equals an
        // OpenDirectoryEntity, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OpenDirectoryEntity that = (OpenDirectoryEntity) o;

        if (encryptUsingSsl != that.encryptUsingSsl) return false;
        if (performSecureBind != that.performSecureBind) return false;
        if (useForAuthentication != that.useForAuthentication) return false;
        return useForContacts == that.useForContacts;

    }
}
