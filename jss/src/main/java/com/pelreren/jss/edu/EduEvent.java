/*
 * Value carrying one event kind applied to one object kind for a set of object ids, built either
 * from a single id or by copying the ids of a given set.
 */
package com.pelreren.jss.edu;

import java.util.HashSet;
import java.util.Set;

public class EduEvent {
        
    private final EduEventType event;
    
    private final EduObjectType object;
    
    /**
     * Because this is a set, duplicate ids collapse; getIds returns this same live set, so callers
     * can change the event's ids through it.
     */
    private final Set<Integer> ids = new HashSet<>();
    
    public EduEvent(EduEventType event, EduObjectType object, int id) {
        this.event = event;
        this.object = object;
        this.ids.add(id);
    }
    
    public EduEvent(EduEventType event, EduObjectType object, Set<Integer> ids) {
        this.event = event;
        this.object = object;
        this.ids.addAll(ids);
    }
    
    public EduEventType getEvent() {
        return this.event;
    }
    
    public EduObjectType getObject() {
        return this.object;
    }
    
    public Set<Integer> getIds() {
        return this.ids;
    }
    
    @Override
    public String toString() {
        return "[event=" + getEvent() + ", object=" + getObject() + ", ids=" + getIds() + "]";
    }
}
