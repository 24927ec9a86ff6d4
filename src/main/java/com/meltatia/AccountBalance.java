/*
 * Holds one account's amount in one currency, keyed by an AccountBalanceId made of the account id
 * and the currency, and forms the owning side of Account.balances. The two-argument constructor
 * builds that key from the account's id at construction time and starts the amount at zero. add
 * and subtract then change the amount through the intercepted setter, so the change is tracked. As
 * in Account, each public accessor delegates to a protected method that notifies an
 * EntityBeanIntercept by property index, and the index-keyed methods work by the position of each
 * name in _ebean_props.
 */
package com.meltatia;

import io.ebean.annotation.Cache;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;
import io.ebean.bean.EntityBean;
import io.ebean.bean.EntityBeanIntercept;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Bean cache only; unlike Account, no query cache is enabled.
 */
@Entity
@Table(name = "account_balance", schema = "core")
@Cache
public class AccountBalance implements EntityBean {

	/**
	 * Composite key; equals and hashCode depend on it alone.
	 */
	@EmbeddedId
	private AccountBalanceId pk;

	// Technically this is amount for particular account and specific currency
	@Column
	private BigDecimal amount;

	/**
	 * optional = false makes an account required for each balance; this is the side that
	 * Account.balances names through mappedBy.
	 */
	@ManyToOne(optional = false)
	private Account account;

	/**
	 * The ebean OCC backing property.
	 */
	@Version
	private int version;

	/** creation date. required */
	@WhenCreated
	@Column(nullable = false)
	private Date createdAt;

	/** modification date. required */
	@WhenModified
	@Column(nullable = false)
	private Date modifiedAt;

	/**
	 * Used by the persistence layer and by _ebean_newInstance; it leaves amount null until it is
	 * set or loaded, so add or subtract called before that throws NullPointerException.
	 */
	public AccountBalance() {
		super();
	}

	/**
	 * creates a zero balance of the given currency for the player
	 */
	public AccountBalance(Account player, String currency) {
		super();

		// The key copies the account id now: a player whose id was never set gives account id 0,
		// and a later change to the player's id does not update the key. A null player throws
		// NullPointerException here.
		AccountBalanceId k = new AccountBalanceId(player, currency);
		this.setPk(k);

		// Only this side of the link is set; the balance is not added to player.getBalances().
		this.setAccount(player);
		this.setAmount(BigDecimal.ZERO);
	}

	public AccountBalanceId getPk() {
		return _ebean_get_pk();
	}

	public void setPk(AccountBalanceId pk) {
		_ebean_set_pk(pk);
	}

	public Account getAccount() {
		return _ebean_get_account();
	}

	public void setAccount(Account player) {
		_ebean_set_account(player);
	}

	public BigDecimal getAmount() {
		return _ebean_get_amount();
	}

	public void setAmount(BigDecimal amount) {
		_ebean_set_amount(amount);
	}

	public BigDecimal add(BigDecimal delta) {
		// Reads through the intercepted getter and writes through setAmount, so the new value is
		// recorded as a change; e.g. 10.00 plus 2.5 gives 12.50, and a null delta throws
		// NullPointerException.
		BigDecimal newAmount = getAmount().add(delta);
		setAmount(newAmount);
		return newAmount;
	}

	public BigDecimal subtract(BigDecimal delta) {
		// Nothing stops the result from going negative: 10.00 minus 15 gives -5.00.
		BigDecimal newAmount = getAmount().subtract(delta);
		setAmount(newAmount);
		return newAmount;
	}

	public int getVersion() {
		return _ebean_get_version();
	}

	public void setVersion(int version) {
		// Public here, unlike in Account, so callers can set the number the optimistic update
		// check compares against.
		_ebean_set_version(version);
	}

	public Date getCreatedAt() {
		return _ebean_get_createdAt();
	}

	public Date getModifiedAt() {
		return _ebean_get_modifiedAt();
	}

	// **************************************************************************
	// * boiler plate
	// **************************************************************************

	@Override
	public int hashCode() {
		// Keyed on pk alone, so two balances with the same account id and currency are equal
		// whatever their amounts.
		return new HashCodeBuilder()
				.append(getPk())
				.build();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AccountBalance)) {
			return false;
		}
		AccountBalance other = (AccountBalance) obj;
		return new EqualsBuilder()
				.append(getPk(), other.getPk())
				.isEquals();
	}

	// **************************************************************************
	// * ebean enhancement
	// **************************************************************************

	public static String[] _ebean_props = {
			"pk",
			"amount",
			"account",
			"version",
			"createdAt",
			"modifiedAt" };
	/**
	 * One intercept per balance, shared by all the accessors below.
	 */
	protected EntityBeanIntercept _ebean_intercept = new EntityBeanIntercept(this);
	protected transient Object _ebean_identity;

	protected AccountBalanceId _ebean_get_pk() {
		// The key goes through preGetId, as Account's id does.
		_ebean_intercept.preGetId();
		return pk;
	}

	protected void _ebean_set_pk(AccountBalanceId newValue) {
		_ebean_intercept.preSetter(false, 0, pk, newValue);
		pk = newValue;
	}

	protected AccountBalanceId _ebean_getni_pk() {
		return pk;
	}

	protected void _ebean_setni_pk(AccountBalanceId _newValue) {
		pk = _newValue;
		_ebean_intercept.setLoadedProperty(0);
	}

	protected BigDecimal _ebean_get_amount() {
		_ebean_intercept.preGetter(1);
		return amount;
	}

	protected void _ebean_set_amount(BigDecimal newValue) {
		_ebean_intercept.preSetter(true, 1, _ebean_get_amount(), newValue);
		amount = newValue;
	}

	protected BigDecimal _ebean_getni_amount() {
		return amount;
	}

	protected void _ebean_setni_amount(BigDecimal _newValue) {
		amount = _newValue;
		_ebean_intercept.setLoadedProperty(1);
	}

	protected Account _ebean_get_account() {
		_ebean_intercept.preGetter(2);
		return account;
	}

	protected void _ebean_set_account(Account newValue) {
		_ebean_intercept.preSetter(true, 2, _ebean_get_account(), newValue);
		account = newValue;
	}

	protected Account _ebean_getni_account() {
		return account;
	}

	protected void _ebean_setni_account(Account _newValue) {
		account = _newValue;
		_ebean_intercept.setLoadedProperty(2);
	}

	protected int _ebean_get_version() {
		_ebean_intercept.preGetter(3);
		return version;
	}

	protected void _ebean_set_version(int newValue) {
		_ebean_intercept.preSetter(true, 3, _ebean_get_version(), newValue);
		version = newValue;
	}

	protected int _ebean_getni_version() {
		return version;
	}

	protected void _ebean_setni_version(int _newValue) {
		version = _newValue;
		_ebean_intercept.setLoadedProperty(3);
	}

	protected Date _ebean_get_createdAt() {
		_ebean_intercept.preGetter(4);
		return createdAt;
	}

	protected void _ebean_set_createdAt(Date newValue) {
		_ebean_intercept.preSetter(true, 4, _ebean_get_createdAt(), newValue);
		createdAt = newValue;
	}

	protected Date _ebean_getni_createdAt() {
		return createdAt;
	}

	protected void _ebean_setni_createdAt(Date _newValue) {
		createdAt = _newValue;
		_ebean_intercept.setLoadedProperty(4);
	}

	protected Date _ebean_get_modifiedAt() {
		_ebean_intercept.preGetter(5);
		return modifiedAt;
	}

	protected void _ebean_set_modifiedAt(Date newValue) {
		_ebean_intercept.preSetter(true, 5, _ebean_get_modifiedAt(), newValue);
		modifiedAt = newValue;
	}

	protected Date _ebean_getni_modifiedAt() {
		return modifiedAt;
	}

	protected void _ebean_setni_modifiedAt(Date _newValue) {
		modifiedAt = _newValue;
		_ebean_intercept.setLoadedProperty(5);
	}

	public String[] _ebean_getPropertyNames() {
		return _ebean_props;
	}

	public String _ebean_getPropertyName(int pos) {
		// Valid positions are 0 to 5, e.g. 2 gives "account".
		return _ebean_props[pos];
	}

	public EntityBeanIntercept _ebean_getIntercept() {
		return _ebean_intercept;
	}

	public EntityBeanIntercept _ebean_intercept() {
		if (_ebean_intercept == null) {
			_ebean_intercept = new EntityBeanIntercept(this);
		}
		return _ebean_intercept;
	}

	public void _ebean_setEmbeddedLoaded() {
	}

	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}

	public Object _ebean_getField(int index) {
		// Raw read with no intercept call; version comes back boxed as an Integer.
		switch (index) {
			case 0:
				return pk;
			case 1:
				return amount;
			case 2:
				return account;
			case 3:
				return version;
			case 4:
				return createdAt;
			case 5:
				return modifiedAt;
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public Object _ebean_getFieldIntercept(int index) {
		switch (index) {
			case 0:
				return _ebean_get_pk();
			case 1:
				return _ebean_get_amount();
			case 2:
				return _ebean_get_account();
			case 3:
				return _ebean_get_version();
			case 4:
				return _ebean_get_createdAt();
			case 5:
				return _ebean_get_modifiedAt();
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public void _ebean_setField(int index, Object o) {
		// Writes around the change hooks and marks the property loaded; index 3 needs a non-null
		// Integer, because the cast result is unboxed.
		switch (index) {
			case 0:
				_ebean_setni_pk((AccountBalanceId) o);
				break;
			case 1:
				_ebean_setni_amount((BigDecimal) o);
				break;
			case 2:
				_ebean_setni_account((Account) o);
				break;
			case 3:
				_ebean_setni_version((Integer) o);
				break;
			case 4:
				_ebean_setni_createdAt((Date) o);
				break;
			case 5:
				_ebean_setni_modifiedAt((Date) o);
				break;
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	/**
	 * Writes through the intercepted setters, so changes are tracked as they are by the public
	 * setters.
	 */
	public void _ebean_setFieldIntercept(int index, Object o) {
		switch (index) {
			case 0:
				_ebean_set_pk((AccountBalanceId) o);
				break;
			case 1:
				_ebean_set_amount((BigDecimal) o);
				break;
			case 2:
				_ebean_set_account((Account) o);
				break;
			case 3:
				_ebean_set_version((Integer) o);
				break;
			case 4:
				_ebean_set_createdAt((Date) o);
				break;
			case 5:
				_ebean_set_modifiedAt((Date) o);
				break;
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public Object _ebean_newInstance() {
		// Uses the no-argument constructor, so the copy has no key and a null amount.
		return new AccountBalance();
	}
}
