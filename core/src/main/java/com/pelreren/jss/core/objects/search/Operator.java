package com.pelreren.jss.core.objects.search;

/**
 * Comparison of a search filter, with the SQL operator it stands for.
 */
public enum Operator {
	/**
	 * getOperation gives the SQL text, "=" or "!=", for each constant.
	 */
	EQUALS("="),
	NOT_EQUALS("!=");

	private final String operation;

	private Operator(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}
}
