/*
 * Maps a player account row in core.account, holding a username, names, birth date, audit
 * timestamps, a version number and the set of balances owned through AccountBalance.account. Each
 * public getter and setter delegates to a protected accessor that first notifies an
 * EntityBeanIntercept with the property's index. The persistence layer uses those calls to track
 * what was read and changed. The index-keyed methods near the end let that layer read and write
 * any property by position, either through those hooks or around them. Each name's position in
 * _ebean_props must match the index used by every accessor and switch.
 */
package com.meltatia;

import io.ebean.annotation.Cache;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;
import io.ebean.bean.EntityBean;
import io.ebean.bean.EntityBeanIntercept;
import io.ebean.common.BeanSet;

import java.time.LocalDate;
import java.util.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Besides the bean cache, enableQueryCache lets query results for this entity be cached as well.
 */
@Entity
@Table(name = "account", schema = "core")
@Cache(enableQueryCache = true)
public class Account implements EntityBean {

	/** unique identifier for particular account */
	@Id
	private long id;

	/** site/portal user name. must be unique */
	@Column(unique = true)
	private String username;

	/** first name. allow null as it is not mandatory */
	private String firstName;

	/** last name. allow null as it is not mandatory */
	private String lastName;

	/**
	 * dob
	 */
	private LocalDate birthDate;

	/**
	 * player's balances
	 * 
	 */
	@OneToMany(
			mappedBy = "account",
			cascade = { CascadeType.ALL })
	private Set<AccountBalance> balances;

	/** creation date. required */
	@WhenCreated
	@Column(nullable = false)
	private Date createdAt;

	/** modification date. required */
	@WhenModified
	@Column(nullable = false)
	private Date modifiedAt;

	/**
	 * The ebean OCC backing property.
	 */
	@Version
	private int version;

	// **************************************************************************
	// * boiler plate
	// **************************************************************************

	public long getId() {
		// Goes through preGetId rather than preGetter, so reading the identifier uses a separate
		// hook from the other properties.
		return _ebean_get_id();
	}

	public void setId(long id) {
		_ebean_set_id(id);
	}

	public String getUsername() {
		return _ebean_get_username();
	}

	public void setUsername(String username) {
		// Changing the username also changes hashCode, so an account already held in a HashSet or
		// used as a map key will not be found after this call.
		_ebean_set_username(username);
	}

	public String getFirstName() {
		return _ebean_get_firstName();
	}

	public void setFirstName(String firstName) {
		_ebean_set_firstName(firstName);
	}

	public String getLastName() {
		return _ebean_get_lastName();
	}

	public void setLastName(String lastName) {
		_ebean_set_lastName(lastName);
	}

	public LocalDate getBirthDate() {
		return _ebean_get_birthDate();
	}

	public void setBirthDate(LocalDate birthDate) {
		_ebean_set_birthDate(birthDate);
	}

	public Set<AccountBalance> getBalances() {
		// Never returns null, because the accessor creates an empty BeanSet the first time the
		// field is null.
		return _ebean_get_balances();
	}

	public void setBalances(Set<AccountBalance> balances) {
		// Replaces the whole set; the owning side of the relation is AccountBalance.account, which
		// this call does not touch.
		_ebean_set_balances(balances);
	}

	public Date getCreatedAt() {
		// No public setter: the value is filled in by the persistence layer through @WhenCreated.
		return _ebean_get_createdAt();
	}

	public Date getModifiedAt() {
		return _ebean_get_modifiedAt();
	}

	public int getVersion() {
		// No public setter, so application code cannot move the number the optimistic update check
		// compares against.
		return _ebean_get_version();
	}

	@Override
	public int hashCode() {
		// Uses only the username, matching equals; e.g. accounts with ids 1 and 2 but the same
		// username hash and compare equal, and two accounts whose usernames are both null are
		// equal too.
		return new HashCodeBuilder()
				.append(getUsername())
				.build();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, so equals(null) returns false.
		if (!(obj instanceof Account)) {
			return false;
		}
		Account other = (Account) obj;
		return new EqualsBuilder()
				.append(getUsername(), other.getUsername())
				.isEquals();
	}
	// **************************************************************************
	// * ebean enhancement
	// **************************************************************************

	public static String[] _ebean_props = {
			"id",
			"username",
			"firstName",
			"lastName",
			"birthDate",
			"balances",
			"createdAt",
			"modifiedAt",
			"version" };
	/**
	 * Created with the bean, so the accessors can use it at once; every preGetter, preSetter and
	 * setLoadedProperty call on this account goes through this one instance.
	 */
	protected EntityBeanIntercept _ebean_intercept = new EntityBeanIntercept(this);
	protected transient Object _ebean_identity;

	protected long _ebean_get_id() {
		_ebean_intercept.preGetId();
		return id;
	}

	protected void _ebean_set_id(long newValue) {
		_ebean_intercept.preSetter(false, 0, id, newValue);
		id = newValue;
	}

	/**
	 * Reads the field with no intercept call, so nothing is loaded or recorded.
	 */
	protected long _ebean_getni_id() {
		return id;
	}

	protected void _ebean_setni_id(long _newValue) {
		id = _newValue;
		_ebean_intercept.setLoadedProperty(0);
	}

	protected String _ebean_get_username() {
		_ebean_intercept.preGetter(1);
		return username;
	}

	protected void _ebean_set_username(String newValue) {
		// The old value is read through the intercepted getter, so preGetter(1) runs before
		// preSetter compares old and new.
		_ebean_intercept.preSetter(true, 1, _ebean_get_username(), newValue);
		username = newValue;
	}

	protected String _ebean_getni_username() {
		return username;
	}

	protected void _ebean_setni_username(String _newValue) {
		username = _newValue;
		_ebean_intercept.setLoadedProperty(1);
	}

	protected String _ebean_get_firstName() {
		_ebean_intercept.preGetter(2);
		return firstName;
	}

	protected void _ebean_set_firstName(String newValue) {
		_ebean_intercept.preSetter(true, 2, _ebean_get_firstName(), newValue);
		firstName = newValue;
	}

	protected String _ebean_getni_firstName() {
		return firstName;
	}

	protected void _ebean_setni_firstName(String _newValue) {
		firstName = _newValue;
		_ebean_intercept.setLoadedProperty(2);
	}

	protected String _ebean_get_lastName() {
		_ebean_intercept.preGetter(3);
		return lastName;
	}

	protected void _ebean_set_lastName(String newValue) {
		_ebean_intercept.preSetter(true, 3, _ebean_get_lastName(), newValue);
		lastName = newValue;
	}

	protected String _ebean_getni_lastName() {
		return lastName;
	}

	protected void _ebean_setni_lastName(String _newValue) {
		lastName = _newValue;
		_ebean_intercept.setLoadedProperty(3);
	}

	protected LocalDate _ebean_get_birthDate() {
		_ebean_intercept.preGetter(4);
		return birthDate;
	}

	protected void _ebean_set_birthDate(LocalDate newValue) {
		_ebean_intercept.preSetter(true, 4, _ebean_get_birthDate(), newValue);
		birthDate = newValue;
	}

	protected LocalDate _ebean_getni_birthDate() {
		return birthDate;
	}

	protected void _ebean_setni_birthDate(LocalDate _newValue) {
		birthDate = _newValue;
		_ebean_intercept.setLoadedProperty(4);
	}

	protected Set _ebean_get_balances() {
		_ebean_intercept.preGetter(5);
		// A null set is replaced by an empty BeanSet and index 5 is reported through
		// initialisedMany, so callers can add balances to a fresh account without a null check.
		if (balances == null) {
			balances = new BeanSet();
			_ebean_intercept.initialisedMany(5);
		}
		return balances;
	}

	protected void _ebean_set_balances(Set newValue) {
		_ebean_intercept.preSetterMany(false, 5, balances, newValue);
		balances = newValue;
	}

	protected Set _ebean_getni_balances() {
		return balances;
	}

	protected void _ebean_setni_balances(Set _newValue) {
		balances = _newValue;
		_ebean_intercept.setLoadedProperty(5);
	}

	protected Date _ebean_get_createdAt() {
		_ebean_intercept.preGetter(6);
		return createdAt;
	}

	protected void _ebean_set_createdAt(Date newValue) {
		_ebean_intercept.preSetter(true, 6, _ebean_get_createdAt(), newValue);
		createdAt = newValue;
	}

	protected Date _ebean_getni_createdAt() {
		return createdAt;
	}

	protected void _ebean_setni_createdAt(Date _newValue) {
		createdAt = _newValue;
		_ebean_intercept.setLoadedProperty(6);
	}

	protected Date _ebean_get_modifiedAt() {
		_ebean_intercept.preGetter(7);
		return modifiedAt;
	}

	protected void _ebean_set_modifiedAt(Date newValue) {
		_ebean_intercept.preSetter(true, 7, _ebean_get_modifiedAt(), newValue);
		modifiedAt = newValue;
	}

	protected Date _ebean_getni_modifiedAt() {
		return modifiedAt;
	}

	protected void _ebean_setni_modifiedAt(Date _newValue) {
		modifiedAt = _newValue;
		_ebean_intercept.setLoadedProperty(7);
	}

	protected int _ebean_get_version() {
		_ebean_intercept.preGetter(8);
		return version;
	}

	protected void _ebean_set_version(int newValue) {
		_ebean_intercept.preSetter(true, 8, _ebean_get_version(), newValue);
		version = newValue;
	}

	protected int _ebean_getni_version() {
		return version;
	}

	protected void _ebean_setni_version(int _newValue) {
		version = _newValue;
		_ebean_intercept.setLoadedProperty(8);
	}

	public String[] _ebean_getPropertyNames() {
		return _ebean_props;
	}

	public String _ebean_getPropertyName(int pos) {
		// Valid positions are 0 to 8, e.g. pos 5 gives "balances"; anything else throws
		// ArrayIndexOutOfBoundsException.
		return _ebean_props[pos];
	}

	public EntityBeanIntercept _ebean_getIntercept() {
		return _ebean_intercept;
	}

	public EntityBeanIntercept _ebean_intercept() {
		// Unlike _ebean_getIntercept, this creates the intercept when the field is null, so it
		// never returns null.
		if (_ebean_intercept == null) {
			_ebean_intercept = new EntityBeanIntercept(this);
		}
		return _ebean_intercept;
	}

	/**
	 * Empty because Account has no embedded bean property to mark loaded;
	 * _ebean_isEmbeddedNewOrDirty returns false for the same reason.
	 */
	public void _ebean_setEmbeddedLoaded() {
	}

	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}

	public Object _ebean_getField(int index) {
		// Raw read with no intercept call; the primitive id and version come back boxed, e.g.
		// index 8 yields an Integer.
		switch (index) {
			case 0:
				return id;
			case 1:
				return username;
			case 2:
				return firstName;
			case 3:
				return lastName;
			case 4:
				return birthDate;
			case 5:
				return balances;
			case 6:
				return createdAt;
			case 7:
				return modifiedAt;
			case 8:
				return version;
			default:
				// Any index outside 0 to 8 ends here, as in the three switches below.
				throw new RuntimeException("Invalid index " + index);
		}
	}

	/**
	 * Same positions as _ebean_getField, but through the intercepted getters, so each read runs
	 * the preGetter hook and index 5 yields an empty set instead of null.
	 */
	public Object _ebean_getFieldIntercept(int index) {
		switch (index) {
			case 0:
				return _ebean_get_id();
			case 1:
				return _ebean_get_username();
			case 2:
				return _ebean_get_firstName();
			case 3:
				return _ebean_get_lastName();
			case 4:
				return _ebean_get_birthDate();
			case 5:
				return _ebean_get_balances();
			case 6:
				return _ebean_get_createdAt();
			case 7:
				return _ebean_get_modifiedAt();
			case 8:
				return _ebean_get_version();
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public void _ebean_setField(int index, Object o) {
		// Writes through the setni methods, marking the property loaded without recording a
		// change; o must match the field type, and for indexes 0 and 8 it must be a non-null Long
		// or Integer, because the cast result is unboxed.
		switch (index) {
			case 0:
				_ebean_setni_id((Long) o);
				break;
			case 1:
				_ebean_setni_username((String) o);
				break;
			case 2:
				_ebean_setni_firstName((String) o);
				break;
			case 3:
				_ebean_setni_lastName((String) o);
				break;
			case 4:
				_ebean_setni_birthDate((LocalDate) o);
				break;
			case 5:
				_ebean_setni_balances((Set) o);
				break;
			case 6:
				_ebean_setni_createdAt((Date) o);
				break;
			case 7:
				_ebean_setni_modifiedAt((Date) o);
				break;
			case 8:
				_ebean_setni_version((Integer) o);
				break;
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public void _ebean_setFieldIntercept(int index, Object o) {
		// Writes through the intercepted setters, so the change is reported to the intercept
		// exactly as a public setter call would report it.
		switch (index) {
			case 0:
				_ebean_set_id((Long) o);
				break;
			case 1:
				_ebean_set_username((String) o);
				break;
			case 2:
				_ebean_set_firstName((String) o);
				break;
			case 3:
				_ebean_set_lastName((String) o);
				break;
			case 4:
				_ebean_set_birthDate((LocalDate) o);
				break;
			case 5:
				_ebean_set_balances((Set) o);
				break;
			case 6:
				_ebean_set_createdAt((Date) o);
				break;
			case 7:
				_ebean_set_modifiedAt((Date) o);
				break;
			case 8:
				_ebean_set_version((Integer) o);
				break;
			default:
				throw new RuntimeException("Invalid index " + index);
		}
	}

	public Object _ebean_newInstance() {
		// The new Account gets its own intercept from the field initializer.
		return new Account();
	}
}
