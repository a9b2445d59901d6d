package com.pelreren.jss.utils;

/**
 * Utility class that allows taking an object of one type and converting it to another type. For
 * example, we may wish to convert an Integer to a String.
 *
 * @param <T> The original type
 * @param <K> The type you are converting to
 */
public abstract class Transformer<T, K> {

	/**
	 * This method needs to be implemented to implement the actual logic of how the One object transforms into the other.
	 *
	 * @param one The original object
	 * @return A converted object
	 */
	public abstract K transform(T one);
}
