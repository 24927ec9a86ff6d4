/*
 * Composite key value for AccountBalance, pairing an account id with a currency string, both
 * mapped as non-null columns. Equality and hashing combine both fields, so the key can identify a
 * balance in hash-based collections. Its accessors report reads and writes to its own
 * EntityBeanIntercept, using index 0 for accountId and index 1 for currency.
 */
package com.meltatia;

import io.ebean.bean.EntityBean;
import io.ebean.bean.EntityBeanIntercept;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Embeddable
public class AccountBalanceId implements EntityBean {

	@Column(nullable = false)
	private Long accountId;

	@Column(nullable = false)
	private String currency;

	public AccountBalanceId() {
		super();
	}

	/**
	 * account must be non-null; its primitive id is boxed, so an id that was never set gives 0
	 * rather than null.
	 */
	public AccountBalanceId(Account account, String currency) {
		super();
		setAccountId(account.getId());
		setCurrency(currency);
	}

	public Long getAccountId() {
		return _ebean_get_accountId();
	}

	public void setAccountId(Long accountId) {
		_ebean_set_accountId(accountId);
	}

	public String getCurrency() {
		return _ebean_get_currency();
	}

	public void setCurrency(String currency) {
		_ebean_set_currency(currency);
	}

	// **************************************************************************
	// * boiler plate
	// **************************************************************************

	@Override
	public int hashCode() {
		// Combines both fields in the same order as equals; e.g. (7, "EUR") and (7, "EUR") hash
		// and compare the same, while (7, "USD") is not equal to them.
		return new HashCodeBuilder()
				.append(getAccountId())
				.append(getCurrency())
				.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Also rejects null and any object that is not this key type.
		if (!(obj instanceof AccountBalanceId)) {
			return false;
		}
		AccountBalanceId other = (AccountBalanceId) obj;
		return new EqualsBuilder()
				.append(getAccountId(), other.getAccountId())
				.append(getCurrency(), other.getCurrency())
				.isEquals();
	}

	// **************************************************************************
	// * ebean enhancement
	// **************************************************************************

	public static String[] _ebean_props = {
			"accountId",
			"currency" };
	protected EntityBeanIntercept _ebean_intercept = new EntityBeanIntercept(this);
	protected transient Object _ebean_identity;

	protected Long _ebean_get_accountId() {
		_ebean_intercept.preGetter(0);
		return accountId;
	}

	protected void _ebean_set_accountId(Long newValue) {
		// The old value comes through the intercepted getter, so preGetter(0) runs before the
		// change is recorded.
		_ebean_intercept.preSetter(true, 0, _ebean_get_accountId(), newValue);
		accountId = newValue;
	}

	protected Long _ebean_getni_accountId() {
		return accountId;
	}

	protected void _ebean_setni_accountId(Long _newValue) {
		accountId = _newValue;
		_ebean_intercept.setLoadedProperty(0);
	}

	protected String _ebean_get_currency() {
		_ebean_intercept.preGetter(1);
		return currency;
	}

	protected void _ebean_set_currency(String newValue) {
		_ebean_intercept.preSetter(true, 1, _ebean_get_currency(), newValue);
		currency = newValue;
	}

	protected String _ebean_getni_currency() {
		return currency;
	}

	protected void _ebean_setni_currency(String _newValue) {
		currency = _newValue;
		_ebean_intercept.setLoadedProperty(1);
	}

	public String[] _ebean_getPropertyNames() {
		return _ebean_props;
	}

	public String _ebean_getPropertyName(int pos) {
		return _ebean_props[pos];
	}

	public EntityBeanIntercept _ebean_getIntercept() {
		return _ebean_intercept;
	}

	public EntityBeanIntercept _ebean_intercept() {
		// Creates the intercept on demand when the field is null.
		if (_ebean_intercept == null) {
			_ebean_intercept = new EntityBeanIntercept(this);
		}
		return _ebean_intercept;
	}

	/**
	 * Empty because the key has no nested embedded properties; _ebean_isEmbeddedNewOrDirty returns
	 * false for the same reason.
	 */
	public void _ebean_setEmbeddedLoaded() {
	}

	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}

	public Object _ebean_getField(int index) {
		switch (index) {
			case 0:
				return accountId;
			case 1:
				return currency;
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public Object _ebean_getFieldIntercept(int index) {
		switch (index) {
			case 0:
				return _ebean_get_accountId();
			case 1:
				return _ebean_get_currency();
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	/**
	 * Writes around the change hooks and marks the property loaded; o must be a Long for index 0
	 * or a String for index 1.
	 */
	public void _ebean_setField(int index, Object o) {
		switch (index) {
			case 0:
				_ebean_setni_accountId((Long) o);
				break;
			case 1:
				_ebean_setni_currency((String) o);
				break;
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public void _ebean_setFieldIntercept(int index, Object o) {
		switch (index) {
			case 0:
				_ebean_set_accountId((Long) o);
				break;
			case 1:
				_ebean_set_currency((String) o);
				break;
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public Object _ebean_newInstance() {
		// A blank key with both fields null.
		return new AccountBalanceId();
	}
}
