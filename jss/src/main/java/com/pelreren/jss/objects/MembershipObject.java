package com.pelreren.jss.objects;

import java.util.List;

/*
Abstract base for objects that manage a membership of other objects.
 */
public abstract class MembershipObject<T> extends CRUDObject
{
    /**
     * Members the object holds right now.
     */
    public abstract List<T> getCurrentMembership();

    /**
     * Whether the member meets the membership rules.
     */
    public abstract boolean shouldBeAMember(T member);

    public abstract boolean isCurrentlyAMemeber(T member);

    public abstract void removeObjectFromMembership(T member);

    public abstract void addObjectToMembership(T member);
}
