/*
 * Takes each roster course, location, class and person record in turn, with executeDeletes to run
 * once every record of a sync has been handled.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.dto.AppleClass;
import com.pelreren.applerosterservice.dto.AppleCourse;
import com.pelreren.applerosterservice.dto.AppleLocation;
import com.pelreren.applerosterservice.dto.ApplePerson;

public interface AppleCallbackService
{
    void updateOrCreateAppleCourse(AppleCourse appleCourse);

    void updateOrCreateAppleLocation(AppleLocation appleLocation);

    void updateOrCreateAppleClass(AppleClass appleClass);

    void updateOrCreateApplePerson(ApplePerson applePerson);

    void executeDeletes();
}
