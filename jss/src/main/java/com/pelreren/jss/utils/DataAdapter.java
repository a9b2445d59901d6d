/*
 * Defines a one-way converter from T to U, plus two shared instances. AbstractBaseAdapter supplies
 * convertAll by calling convert on each element, so a subclass only writes convert.
 */
package com.pelreren.jss.utils;

import java.util.ArrayList;
import java.util.Collection;

public interface DataAdapter<T, U> {
    public static DataAdapter<Object, Boolean> BooleanAdapter = new AbstractBaseAdapter<Object, Boolean>() {
        @Override
        public Boolean convert(Object o) {
            // Parses the string form. Only true, in any case, gives TRUE; null, yes and 1 all give
            // FALSE.
            return Boolean.valueOf(String.valueOf(o));
        }
    };

    public static DataAdapter<Object, Object> ObjectAdapter = new AbstractBaseAdapter<Object, Object>() {
        @Override
        public Object convert(Object o) {
            return o;
        }
    };

    U convert(T t);

    Collection<U> convertAll(Collection<T> collection);

    public static abstract class AbstractBaseAdapter<T, U> implements DataAdapter<T, U> {

        @Override
        public final Collection<U> convertAll(final Collection<T> values) {
            // An anonymous ArrayList subclass that fills itself in its initializer. It is presized
            // to the input and keeps the input's iteration order.
            return new ArrayList<U>(values.size()) {{
                for (T t : values) {
                    add(convert(t));
                }
            }};
        }
    }
}
