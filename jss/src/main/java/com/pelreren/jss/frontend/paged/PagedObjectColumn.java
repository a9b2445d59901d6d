/*
 * Describes one column of a paged table: the SQL column used for ordering, whether it may be
 * ordered, and the request column index it answers to.
 */
package com.pelreren.jss.frontend.paged;

public class PagedObjectColumn {
    boolean isOrderable = true;
    int orderBinding = 0;
    String souceColumn = null;

    public PagedObjectColumn(String sourceColumn, boolean isOrderable, int orderBinding) {
        this.souceColumn = sourceColumn;
        this.isOrderable = isOrderable;
        this.orderBinding = orderBinding;
    }

    public boolean isOrderable() {
        return isOrderable;
    }

    public int getOrderBinding() {
        return orderBinding;
    }

    public String getSouceColumn() {
        return souceColumn;
    }


}
