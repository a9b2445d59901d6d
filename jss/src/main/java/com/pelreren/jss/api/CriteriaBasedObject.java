/*
 * Contract for objects holding an editable list of ReconField criteria, with a lookup for a
 * ReconField by name.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.objects.inventory.ReconField;

import java.util.List;

public interface CriteriaBasedObject {

    public List<ReconField> getCriteria();
    public void setCriteria(List<ReconField> c);
    public void clearCriteria();
    public void addCriteria(ReconField r);
    public ReconField getReconFieldInstance(String name);

}
