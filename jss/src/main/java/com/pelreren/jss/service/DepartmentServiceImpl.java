/*
 * Implements CRUD for departments over the injected DepartmentHelper, converting in both
 * directions through three private wrappers around DepartmentMapper. Create, update and delete
 * pass the crud account from the inherited getAccount. getById and the unpaged getAll look
 * departments up without any account.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Department;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;
import com.pelreren.jss.core.service.CrudService;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.service.mappers.DepartmentMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("departmentService")
public class DepartmentServiceImpl extends CoreServiceImpl implements CrudService<Department> {
    /**
     * Injected by Spring; every helper call in this class goes through this instance.
     */
    @Autowired
    private DepartmentHelper departmentHelper;

    @Override
    public Department create(Department department, Account account) {
        // As with buildings, the created crud object is mapped back and returned, so anything
        // the helper sets during create is reflected.
        com.pelreren.jss.objects.department.Department crudDepartment = toCrudObject(department);
        departmentHelper.create(crudDepartment, getAccount(account));
        return toCoreObject(crudDepartment);
    }

    // Paged listing is not supported for departments
    public PagedList<Department> getAll(int startIndex, int count, List<Sort> sortBy) {
        return null;
    }

    public List<Department> getAll() {
        return toCoreObjects(departmentHelper.getDepartments());
    }

    @Override
    public void update(Department department, Account account) {
        departmentHelper.update(toCrudObject(department), getAccount(account));
    }

    @Override
    public Department getById(int id, Account account) {
        // The account argument is not used here: the department is fetched by ID alone and mapped
        // to its core form.
        return toCoreObject(departmentHelper.getDepartmentByID(id));
    }

    @Override
    public void delete(Department department, Account account) {
        departmentHelper.delete(toCrudObject(department), getAccount(account));
    }

    private Department toCoreObject(com.pelreren.jss.objects.department.Department department) {
        return DepartmentMapper.INSTANCE.toDepartment(department);
    }

    /**
     * Maps the whole list in one mapper call rather than element by element through toCoreObject.
     */
    private List<Department> toCoreObjects(List<com.pelreren.jss.objects.department.Department> departmentList) {
        return DepartmentMapper.INSTANCE.toDepartment(departmentList);
    }

    /**
     * Used by create, update and delete, so each of them hands the helper a crud department built
     * from the caller's core one.
     */
    private com.pelreren.jss.objects.department.Department toCrudObject(Department department) {
        return DepartmentMapper.INSTANCE.toDepartmentCrudObject(department);
    }
}
