/*
 * Helper bound to static user groups; it adds nothing to UserGroupHelper beyond constructors that
 * supply a StaticUserGroup.
 */
package com.pelreren.jss.objects.group.usergroup;

public class StaticUserGroupHelper extends UserGroupHelper<StaticUserGroup>
{
    public StaticUserGroupHelper() {
        this(new StaticUserGroup());
    }

    public StaticUserGroupHelper(StaticUserGroup group)
    {
        super(group);
    }
}
