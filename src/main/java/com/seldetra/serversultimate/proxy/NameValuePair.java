package com.seldetra.serversultimate.proxy;

import java.io.Serializable;

/**
 * A simple class encapsulating an attribute/value pair.
 */
public class NameValuePair implements Serializable {

	/** Name of attribute */
	private String name = null;

	/** Value of attribute */
	private String value = null;

	public NameValuePair() {
		this(null, null);
	}
	
	/**
	 * Constructor taking a name and a value. The value may be null.
	 * 
	 * @param name
	 *            The name.
	 * @param value
	 *            The value.
	 */	
	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Get the name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the value.
	 * 
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Test if the objects are equal.
	 * 
	 * @param object
	 *            the object to compare with
	 * @return true if the two objects are equal.
	 */
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (this.getClass().equals(object.getClass())) {
			NameValuePair that = (NameValuePair) object;
			return 
				(this.name == null ? that.name == null : this.name.equals(that.name))
				&& (value == null ? that.value == null : this.value.equals(that.value));
		} else {
			return false;
		}
	}

	/**
	 * Get a hash code for the object.
	 * 
	 * @return The hash code.
	 */
	public int hashCode() {
		int hash = this.getClass().hashCode();
		hash ^= name == null ? 0 : this.name.hashCode();
		hash ^= value == null ? 0 : value.hashCode();
		return hash;
	}

	/**
	 * Get a String representation of this pair.
	 * 
	 * @return A string representation.
	 */
	public String toString() {
		return "name=" + name + ", value=" + value;
	}

}
