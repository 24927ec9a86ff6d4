/*
 * Stores one account's amount in one currency as an Ebean entity keyed by a composite id built
 * from the account and the currency. The two-argument constructor wires the key, the owning
 * account and a zero amount together, and add and subtract then adjust the amount in memory and
 * return the new value. Equality and hashing use only the composite key.
 */
package com.meltatia.debezium;

import io.ebean.annotation.Cache;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Entity
@Table(schema = "core", name = AccountBalance.TABLE_NAME)
@Cache
public class AccountBalance {

    static final String TABLE_NAME = "account_balance";

    @EmbeddedId
    private AccountBalanceId pk;
    @Column
    private BigDecimal amount;
    /**
     * Owning side of Account.balances; optional=false makes an account required when the row is
     * persisted.
     */
    @ManyToOne(optional = false)
    private Account account;
    @Version
    private int version;
    @WhenCreated
    @Column(nullable = false)
    private Date createdAt;
    @WhenModified
    @Column(nullable = false)
    private Date modifiedAt;

    public AccountBalance() {
    }

    /**
     * Passes the same account to both the key and the relation so the two agree, and starts the
     * amount at 0, e.g. new AccountBalance(acct, currency) yields a zero balance.
     */
    public AccountBalance(
            final Account player,
            final String currency) {

        setPk(new AccountBalanceId(player, currency));
        setAccount(player);
        setAmount(BigDecimal.ZERO);
    }

    public AccountBalanceId getPk() {
        return pk;
    }

    public void setPk(final AccountBalanceId pk) {
        this.pk = pk;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(final Account player) {
        this.account = player;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Needs a non-null amount, which the no-arg constructor leaves unset; BigDecimal is immutable,
     * so the sum is stored back, e.g. 10.50 plus 2.25 stores and returns 12.75.
     */
    public BigDecimal add(final BigDecimal delta) {
        final BigDecimal newAmount = getAmount().add(delta);
        setAmount(newAmount);

        return newAmount;
    }

    /**
     * Applies no lower bound: an amount of 5 minus 7 stores and returns -2.
     */
    public BigDecimal subtract(final BigDecimal delta) {
        final BigDecimal newAmount = getAmount().subtract(delta);
        setAmount(newAmount);
        return newAmount;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    /**
     * Uses the composite key alone, matching equals; an instance built with the no-arg constructor
     * hashes on a null key until setPk is called.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getPk())
                .build();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof AccountBalance)) {
            return false;
        }
        final AccountBalance other = (AccountBalance) obj;
        return new EqualsBuilder()
                .append(this.getPk(), other.getPk())
                .isEquals();
    }

}
