/*
 * Lets an object expose its associated User and replace it.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.users.User;

public interface UserCapable {

    User getUser();

    void setUser(User user);

}
