package com.pelreren.jss.edu;

import java.util.Collection;

/**
 * Queue contract for education events, which are pushed singly and popped in batches.
 */
public interface EducationProfileEventRepository {
    
    void pushEvent(EduEvent event);
    
    Collection<EduEvent> popEvents();
    
}
