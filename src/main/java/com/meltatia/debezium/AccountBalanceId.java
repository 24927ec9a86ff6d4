/*
 * Models the composite key of an account-balance row: an account id plus a currency code,
 * embeddable in an entity. The public getters and setters go through tracked accessors that notify
 * the intercept object before each read or write. The "ni" accessors and the index-based field
 * methods let the persistence layer read or load values directly, marking a property as loaded
 * without change tracking. Index 0 always means accountId and index 1 means currency, matching the
 * order of _ebean_props. Equality and hashing use both values, so two keys with the same account
 * and currency are interchangeable in hash-based collections.
 */
package com.meltatia.debezium;

import io.ebean.bean.EntityBean;
import io.ebean.bean.EntityBeanIntercept;
import io.ebean.bean.InterceptReadOnly;
import io.ebean.bean.InterceptReadWrite;
import io.ebean.bean.ToStringBuilder;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Embeddable
public class AccountBalanceId implements EntityBean {
	@Column(nullable = false)
	private Long accountId;
	@Column(nullable = false)
	private String currency;
	
	// constructor to create a normal bean
	public AccountBalanceId() {
		// The intercept must exist before any setter runs, because every tracked accessor
		// dereferences it; both public constructors create it first.
		_ebean_intercept = new InterceptReadWrite(this);
	}
	public AccountBalanceId(Account account, String currency) {
		_ebean_intercept = new InterceptReadWrite(this);
		// account.getId() is read immediately, so a null account throws NullPointerException
		// before the key is built.
		_ebean_set_accountId(account.getId());
		_ebean_set_currency(currency);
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
	
	@Override
	public int hashCode() {
		// Reads through the getters, so each call fires preGetter for both properties; keys with
		// equal accountId and currency, including null ones, hash the same.
		return new HashCodeBuilder().append(getAccountId()).append(getCurrency()).toHashCode();
	}
	@Override
	public boolean equals(Object obj) {
		// instanceof rejects null and unrelated types before the cast below.
		if (!(obj instanceof AccountBalanceId)) {
			return false;
		}
		AccountBalanceId other = (AccountBalanceId) obj;
		return new EqualsBuilder().append(getAccountId(), other.getAccountId()).append(getCurrency(), other.getCurrency()).isEquals();
	}
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder();
		toString(builder);
		return builder.toString();
	}
	
	
	// ----------------
	public static String[] _ebean_props = { "accountId", "currency" };
	/**
	 * Position in _ebean_props is the index passed to preGetter, preSetter, setLoadedProperty and
	 * the switch methods, so its order must match the cases there.
	 */
	protected EntityBeanIntercept _ebean_intercept;
	protected transient Object _ebean_identity;
	
	@Override
	public String[] _ebean_getPropertyNames() {
		return _ebean_props;
	}
	@Override
	public String _ebean_getPropertyName(int pos) {
		return _ebean_props[pos];
	}
	@Override
	public EntityBeanIntercept _ebean_getIntercept() {
		return _ebean_intercept;
	}
	@Override
	public EntityBeanIntercept _ebean_intercept() {
		// Creates a read-write intercept lazily for an instance whose constructor left it unset.
		if (_ebean_intercept == null) {
			_ebean_intercept = new InterceptReadWrite(this);
		}
		return _ebean_intercept;
	}
	
	protected java.lang.Long _ebean_get_accountId() {
		_ebean_intercept.preGetter(0);
		return accountId;
	}
	protected void _ebean_set_accountId(java.lang.Long newValue) {
		// The old value is fetched through the tracked getter, so preGetter(0) also fires before
		// preSetter sees the old and new values.
		_ebean_intercept.preSetter(true, 0, _ebean_get_accountId(), newValue);
		accountId = newValue;
	}
	protected java.lang.Long _ebean_getni_accountId() {
		return accountId;
	}
	/**
	 * Loading path: writes the field and only marks it loaded, with no dirty tracking.
	 */
	protected void _ebean_setni_accountId(java.lang.Long _newValue) {
		accountId = _newValue;
		_ebean_intercept.setLoadedProperty(0);
	}
	
	protected java.lang.String _ebean_get_currency() {
		_ebean_intercept.preGetter(1);
		return currency;
	}
	protected void _ebean_set_currency(java.lang.String newValue) {
		_ebean_intercept.preSetter(true, 1, _ebean_get_currency(), newValue);
		currency = newValue;
	}
	protected java.lang.String _ebean_getni_currency() {
		return currency;
	}
	protected void _ebean_setni_currency(java.lang.String _newValue) {
		currency = _newValue;
		_ebean_intercept.setLoadedProperty(1);
	}
	
	/**
	 * Raw read with no intercept call; any index other than 0 or 1 throws RuntimeException.
	 */
	@Override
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
	@Override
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
	@Override
	public void _ebean_setField(int index, Object o) {
		switch (index) {
		case 0:
			// A value of the wrong type fails here with ClassCastException.
			_ebean_setni_accountId((java.lang.Long) o);
			break;
		
		case 1:
			_ebean_setni_currency((java.lang.String) o);
			break;
		
		default:
			throw new RuntimeException("Invalid index " + index);
		}
	}
	@Override
	public void _ebean_setFieldIntercept(int index, Object o) {
		switch (index) {
		case 0:
			_ebean_set_accountId((java.lang.Long) o);
			break;
		
		case 1:
			_ebean_set_currency((java.lang.String) o);
			break;
		
		default:
			throw new RuntimeException("Invalid index " + index);
		}
	}
	@Override
	public void _ebean_setEmbeddedLoaded() {
	}
	@Override
	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}
	@Override
	public Object _ebean_newInstance() {
		return new AccountBalanceId();
	}
	
	// constructor to create a readonly bean
	protected AccountBalanceId(EntityBean ignore) {
		_ebean_intercept = new InterceptReadOnly(this);
	}
	@Override
	public Object _ebean_newInstanceReadOnly() {
		return new AccountBalanceId(null);
	}
	@Override
	public void toString(ToStringBuilder sb) {
		sb.start(this);
		sb.add("accountId", accountId);
		sb.add("currency", currency);
		sb.end();
	}
}
