/*
 * Contract for objects whose location details can be read and replaced.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.inventory.LocationInformation;

public interface LocationCapable {
    LocationInformation getLocationInformation();
    void setLocationInformation(LocationInformation locationInfo);
}
