/*
 * Holds one directory binding: the account, domain and organizational unit used to join a
 * directory, plus a priority among bindings. The text setters run values through
 * checkStringForUnicodeCompliance. The password setter checks the value and then encrypts it with
 * PasswordService, and the getter decrypts, so the field holds the form written to the column and
 * callers see plain text. equals and hashCode compare by value, including the id, and toString
 * leaves the password out.
 */
package com.pelreren.jss.dal.entity;

import com.pelreren.jss.utils.PasswordService;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * A directory binding, row of the table directory_bindings. All kinds share the table; the column
 * type (1 Active Directory, 2 Open Directory, 3 ADmitMac, 4 Centrify, 5 Likewise) tells which
 * subclass a row is, and a row of any other type is read as a plain binding. The type is written
 * from the type field. The password is kept encrypted in the table.
 */
@Entity
@Table(name = "directory_bindings")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("not null")
@DiscriminatorOptions(insert = false)
public class DirectoryBindingEntity extends AbstractEntity {

    private static final long serialVersionUID = -2402786367516236519L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "directory_binding_id")
    private Integer id;

    /**
     * Written to the discriminator column as given, since Hibernate is told not to insert the
     * discriminator itself. It must match the subclass, for example 5 for LikewiseEntity, or the
     * row is read back later as a different kind of binding.
     */
    @Column(name = "type", nullable = false)
    private int type;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Stored as given; no range is checked here.
     */
    @Column(name = "priority", nullable = false)
    private int priority;

    @Column(name = "domain", nullable = false)
    private String domain;

    @Column(name = "username", nullable = false)
    private String username;

    /**
     * Encrypted with PasswordService.
     */
    @Column(name = "password", nullable = false)
    private String password;

    @Column(name = "computer_ou", nullable = false)
    private String computerOu;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = checkStringForUnicodeCompliance(name);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = checkStringForUnicodeCompliance(domain);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = checkStringForUnicodeCompliance(username);
    }

    /**
     * The decrypted password.
     */
    public String getPassword() {
        return PasswordService.decrypt(password);
    }

    public void setPassword(String password) {
        // The check runs on the plain text before encryption, so the column receives only the
        // encrypted result.
        this.password = PasswordService.encrypt(checkStringForUnicodeCompliance(password));
    }

    public String getComputerOu() {
        return computerOu;
    }

    public void setComputerOu(String computerOu) {
        this.computerOu = checkStringForUnicodeCompliance(computerOu);
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a Likewise binding prints as LikewiseEntity{...}; the
        // password is never printed.
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", priority=" + priority +
                ", domain='" + domain + '\'' +
                ", username='" + username + '\'' +
                ", computerOu='" + computerOu + '\'' +
                '}';
    }

    /**
     * Compares the id and every field; the passwords are compared decrypted.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Different runtime classes never match, so two bindings of different subclasses are
        // unequal even when every field is the same.
        if (o == null || getClass() != o.getClass()) return false;

        DirectoryBindingEntity that = (DirectoryBindingEntity) o;

        if (type != that.type) return false;
        if (priority != that.priority) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (domain != null ? !domain.equals(that.domain) : that.domain != null) return false;
        if (username != null ? !username.equals(that.username) : that.username != null) return false;
        if (computerOu != null ? !computerOu.equals(that.computerOu) : that.computerOu != null) return false;
        // The password is compared last, only after every other field has matched, and both sides
        // are decrypted, so it is the plain text that is compared rather than the stored strings.
        return getPassword().equals(that.getPassword());
    }

    @Override
    public int hashCode() {
        // Builds the usual 31-based hash from the id and every field except the password; leaving
        // the password out still gives equal objects equal hashes. For example, id 2, type 5,
        // priority 1 and all strings null give 2, then 67, 2077, 64388, 1996028, 61876868, and
        // finally 31 * 61876868 for the null computerOu.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + (domain != null ? domain.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (computerOu != null ? computerOu.hashCode() : 0);
        return result;
    }
}
