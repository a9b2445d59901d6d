/*
 * Mutable search condition of field, operator and value, set through setters with no checks; the
 * Operator maps to its SQL text.
 */
package com.pelreren.jss.core.objects.search;

/**
 * One search condition: a field compared with a value.
 */
public class Filter {

	private String field;
	/**
	 * Null until setOperator is called.
	 */
	private Operator operator;
	private String value;

	public String getField() {
		return field;
	}

	public void setField(final String field) {
		this.field = field;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(final Operator operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
