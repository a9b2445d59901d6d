package com.pelreren.jss.core.objects.search;

/**
 * One ordering key of a search: a field and its direction.
 */
public class OrderBy {

	private String field;
	/**
	 * No setters exist, so an OrderBy stays as constructed; null is accepted for both fields.
	 */
	private Direction direction;

	public OrderBy(String field, Direction direction) {
		this.field = field;
		this.direction = direction;
	}

	public String getField() {
		return field;
	}

	public Direction getDirection() {
		return direction;
	}
}
