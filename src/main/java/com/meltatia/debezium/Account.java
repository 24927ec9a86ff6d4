/*
 * Maps an account row in the core schema as an Ebean entity that holds identity, name and
 * birth-date fields plus the account's set of balances. Ebean fills in the creation and
 * modification timestamps and the version counter, so those three have getters but no setters.
 * Equality and hashing rest solely on the username, which the column also keeps unique.
 */
package com.meltatia.debezium;

import io.ebean.annotation.Cache;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.LocalDate;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Entity
@Table(schema = "core", name = Account.TABLE_NAME)
@Cache(enableQueryCache = true)
public class Account {

    static final String TABLE_NAME = "account";

    @Id
    private long id;
    @Column(unique = true)
    private String username;
    private String firstName;
    private String lastName;
    private LocalDate birthDate;
    /**
     * The balance side owns the foreign key through its account field, and cascading ALL means
     * saving or deleting an account also saves or deletes every balance in this set.
     */
    @OneToMany(mappedBy = "account", cascade = CascadeType.ALL)
    private Set<AccountBalance> balances;
    @WhenCreated
    @Column(nullable = false)
    private Date createdAt;
    @WhenModified
    @Column(nullable = false)
    private Date modifiedAt;
    /**
     * Ebean bumps this optimistic-lock counter on each update, and an update carrying a stale
     * version fails.
     */
    @Version
    private int version;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public LocalDate getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(LocalDate birthDate) {
        this.birthDate = birthDate;
    }

    public Set<AccountBalance> getBalances() {
        return balances;
    }

    public void setBalances(Set<AccountBalance> balances) {
        this.balances = balances;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Hashes only the username so it agrees with equals; changing the username of an account
     * already held in a hash set leaves it under its old bucket.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getUsername())
                .build();
    }

    @Override
    public boolean equals(final Object obj) {
        // Also rejects null, since instanceof is false for it; two accounts whose usernames are
        // both null compare equal.
        if (!(obj instanceof Account)) {
            return false;
        }
        final Account other = (Account) obj;
        return new EqualsBuilder()
                .append(this.getUsername(), other.getUsername())
                .isEquals();
    }

}
