package com.pelreren.jss.objects.department;

import com.pelreren.jss.dal.entity.DepartmentEntity;
import com.pelreren.jss.dal.repository.ComputersDenormalizedRepository;
import com.pelreren.jss.dal.repository.DepartmentRepository;
import com.pelreren.jss.dal.repository.MobileDevicesDenormalizedRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupScopeCalculator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores departments through the department repository. A department's name is also kept on
 * the denormalized computer and mobile device rows, so a rename or delete updates those too.
 */
@Component
public class DepartmentHelper extends CRUDHelper<Department> {

    @Autowired
    private DepartmentRepository departmentRepository;
    @Autowired
    private ComputersDenormalizedRepository computersDenormalizedRepository;
    @Autowired
    private MobileDevicesDenormalizedRepository mobileDevicesDenormalizedRepository;

    private static Logger jamfLog = Logger.getLogger(DepartmentHelper.class);

    /**
     * Private, so instances come from Spring rather than from callers.
     */
    private DepartmentHelper() {
        super(new Department());
    }

    @Override
    protected boolean create(Department department) {

        DepartmentEntity departmentEntity = convertToDepartmentEntity(department);
        departmentRepository.save(departmentEntity);
        // The new ID is read from the entity passed to save, so the caller's department holds it
        // afterwards.
        department.setID(departmentEntity.getId());

        jamfLog.trace("Department created: " + department);
        return true;
    }

    @Override
    protected Department read(int id) {
        return convertToDepartment(departmentRepository.findOne(id));
    }

    @Override
    protected boolean update(Department department) {

        String departmentName = department.getName();
        int departmentId = department.getID();

        // the cached entry under the old name is evicted while the old name can still be looked up
        Department stored = convertToDepartment(departmentRepository.findOne(departmentId));
        if (stored != null) {
            departmentRepository.evictCacheItem(stored.getName());
        }
        departmentRepository.save(convertToDepartmentEntity(department));

        // The denormalized rows are matched by department ID, so they get the new name whatever
        // the old one was.
        computersDenormalizedRepository.updateDepartmentNameById(departmentName, departmentId);
        mobileDevicesDenormalizedRepository.updateDepartmentNameById(departmentName, departmentId);

        return true;
    }

    /**
     * Moves the computers and mobile devices of the department to no department, takes the
     * department out of every scope and location, and recalculates the smart groups of the
     * devices that were in it.
     */
    @Transactional
    @Override
    protected boolean delete(Department department) {

        // The device IDs are collected first because the reset below sets these rows to department
        // -1, after which they can no longer be found.
        int departmentId = department.getID();
        List<Integer> computerIds = computersDenormalizedRepository.findComputerIdsByLocationEntitysDepartmentId(departmentId);
        List<Integer> mobileDeviceIds = mobileDevicesDenormalizedRepository.findMobileDeviceIdsByLocationEntitysDepartmentId(departmentId);

        // An ID of -1 or a department that is not stored returns false before anything is written.
        Department stored = getDepartmentByID(departmentId);
        if (stored == null) {
            return false;
        }
        departmentRepository.delete(convertToDepartmentEntity(stored));
        // "" and -1 are the no-department values also used by getDepartmentByID.
        computersDenormalizedRepository.updateDepartmentNameAndIdById("", -1, departmentId);
        mobileDevicesDenormalizedRepository.updateDepartmentNameAndIdById("", -1, departmentId);

        DeployableObject.deleteObjectFromScope(department);
        LocationInformationHelper.deleteDepartmentFromLocations(departmentId);

        // Each computer is loaded in full and updated one at a time, so the cost grows with the
        // department's size.
        for (Integer id : computerIds) {
            Computer computer = ComputerHelper.lookupDetailedComputer(id);
            ComputerHelper.updateGroupMembership(computer);
        }

        List<MobileDevice> mobileDevices = MobileDeviceHelper.getDefaultInstance().getDevices(mobileDeviceIds);
        MobileDeviceGroupScopeCalculator.recalculateSmartGroups(mobileDevices);

        jamfLog.trace("Department deleted: " + department);
        return true;
    }

    /**
     * All departments, ordered by name.
     */
    public List<Department> getDepartments() {
        List<Department> departments = new ArrayList<Department>();
        for (DepartmentEntity departmentEntity : departmentRepository.findAllByOrderByNameAsc()) {
            departments.add(convertToDepartment(departmentEntity));
        }
        return departments;
    }

    /**
     * The departments with the given IDs that exist, ordered by name.
     */
    public List<Department> getDepartments(ArrayList<Integer> departmentIDs) {
        List<Department> departments = new ArrayList<Department>();
        // IDs are not deduplicated, so a repeated ID gives a repeated department; -1 and unknown
        // IDs are skipped.
        for (Integer id : departmentIDs) {
            Department d = getDepartmentByID(id);
            if (d != null) {
                departments.add(d);
            }
        }
        return sortByName(departments);
    }

    /**
     * -1 means no department, and gives null.
     */
    public Department getDepartmentByID(int id) {
        if (id == -1) {
            return null;
        }
        return convertToDepartment(departmentRepository.findOne(id));
    }

    /**
     * A null ID means no department; text that is not a number throws NumberFormatException.
     */
    public Department getDepartmentByID(String id) {
        // "-1" also gives null, since it reaches the int overload.
        return getDepartmentByID((id != null) ? Integer.parseInt(id) : -1);
    }

    public Department getDepartmentByName(String name) {
        return convertToDepartment(departmentRepository.findByName(name));
    }

    /**
     * True when another department already has the department's name.
     */
    public boolean nameExists(Department department) {
        Department existing = getDepartmentByName(department.getName());
        // Comparing IDs lets a department keep its own name on update. A new department (ID -1)
        // conflicts with any stored department of the same name.
        return (existing != null && existing.getID() != department.getID());
    }

    private Department convertToDepartment(DepartmentEntity departmentEntity) {
        if (departmentEntity == null) {
            return null;
        }
        Department department = new Department();
        // A null entity ID leaves the department at -1.
        if (departmentEntity.getId() != null) {
            department.setID(departmentEntity.getId());
        }
        department.setName(departmentEntity.getName());
        return department;
    }

    /**
     * A department not stored yet (ID -1) gets an entity without an ID, so the repository
     * creates it.
     */
    private DepartmentEntity convertToDepartmentEntity(Department department) {
        DepartmentEntity departmentEntity = new DepartmentEntity();
        if (department.getID() != -1) {
            departmentEntity.setId(department.getID());
        }
        departmentEntity.setName(department.getName());
        return departmentEntity;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> countOfDepartments = new ArrayList<>();
        // The repository count is narrowed to int.
        countOfDepartments.add(new FreqWrapper(Department.class.getSimpleName(), "", (int) departmentRepository.count()));
        return countOfDepartments;
    }
}
