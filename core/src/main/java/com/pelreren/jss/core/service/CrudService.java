/*
 * Generic create, read, update and delete operations for one type. Reads come back either whole or
 * as a paged, sorted list, and changes take the acting account.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;

import java.util.List;

public interface CrudService<C> {
    C  create(C object, Account account);
    PagedList<C> getAll(int pageSize, int pageNumber, List<Sort> sort);
    List<C> getAll();
    void update(C object, Account account);
    C getById(int id, Account account);
    void delete(C object, Account account);
}
