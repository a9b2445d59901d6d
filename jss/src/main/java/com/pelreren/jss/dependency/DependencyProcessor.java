package com.pelreren.jss.dependency;

import com.pelreren.jss.exceptions.dependency.CyclicDependencyException;
import com.pelreren.jss.exceptions.dependency.DependencyException;
import com.pelreren.jss.exceptions.dependency.DependencyValidationException;
import com.pelreren.jss.exceptions.dependency.UninitializedDependencyException;
import com.pelreren.jss.exceptions.dependency.UnsatisfiedDependencyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Orders candidates so that every dependency comes before the objects that depend on it, then
 * hands them out one at a time through next().
 */
public class DependencyProcessor
{
    private final static Logger jamfLog = Logger.getLogger(DependencyProcessor.class);
    private final Collection<? extends Dependency> candidates;
    private final Map<Class<? extends Dependency>, Collection<Class<? extends Dependency>>> dependencyClassMap = new HashMap<Class<? extends Dependency>, Collection<Class<? extends Dependency>>>();
    private final Map<Class<? extends Dependency>, Collection<Dependency>> candidatesByClass = new HashMap<Class<? extends Dependency>, Collection<Dependency>>();
    private final Map<Dependency, Collection<Dependency>> dependencyMap = new HashMap<Dependency, Collection<Dependency>>();
    private final Queue<Dependency> persistentQueue = new LinkedList<Dependency>();
    private final Queue<Dependency> queue = new LinkedList<Dependency>();
    private boolean read = false;

    public DependencyProcessor(Collection<? extends Dependency> candidates) throws DependencyException
    {
        // The candidates are copied into a new list, so later changes to the caller's collection
        // are not seen.
        this.candidates = new LinkedList<Dependency>(candidates);

        calculate();
    }

    private void calculate() throws DependencyException
    {
        populateDependencies();
        populateQueue();
        verify();
    }

    /**
     * Dependencies are declared per class with DependsOn; every instance of a class depends on
     * every candidate of each listed class.
     */
    private void populateDependencies() throws UnsatisfiedDependencyException
    {
        candidatesByClass.clear();
        dependencyClassMap.clear();
        dependencyMap.clear();

        // mapping classes to candidates, so we can provide dependency classes
        for (Dependency candidate : candidates)
        {
            if (!candidatesByClass.containsKey(candidate.getClass()))
            {
                candidatesByClass.put(candidate.getClass(), new ArrayList<Dependency>());
            }

            candidatesByClass.get(candidate.getClass()).add(candidate);
        }

        // iterating the candidate classes to determine dependencies
        for (Class<? extends Dependency> clazz : candidatesByClass.keySet())
        {
            DependsOn annotation;

            if ((annotation = clazz.getAnnotation(DependsOn.class)) != null)
            {
                // an object can have multiple candidates of the same class
                for (Dependency dependent : candidatesByClass.get(clazz))
                {
                    if (!dependencyMap.containsKey(dependent))
                    {
                        dependencyMap.put(dependent, new ArrayList<Dependency>());
                    }
                    // making sure there is at least one instance for each of the dependency classes
                    for (Class<? extends Dependency> dependencyClass : annotation.value())
                    {
                        if (!dependencyClassMap.containsKey(clazz))
                        {
                            dependencyClassMap.put(clazz, new ArrayList<Class<? extends Dependency>>());
                        }

                        dependencyClassMap.get(clazz).add(dependencyClass);

                        // Each declared class needs at least one candidate, or the whole processor
                        // fails to build.
                        if (candidatesByClass.get(dependencyClass) == null || candidatesByClass.get(dependencyClass).isEmpty())
                        {
                            throw new UnsatisfiedDependencyException(clazz, dependencyClass, "No eligible candidates");
                        }

                        dependencyMap.get(dependent).addAll(candidatesByClass.get(dependencyClass));
                    }
                }
            }
        }
    }

    /**
     * Every valid candidate is added to the queue. Each candidate's dependencies are added to the queue before the candidate itself.
     * To prevent constant re-calculation of the queue, a copy of the queue is stored in persistentQueue.
     *
     * @throws CyclicDependencyException
     */
    private void populateQueue() throws CyclicDependencyException
    {
        // Independents are objects that neither depend on anything nor are depended on, so they go
        // at the head of the queue.
        persistentQueue.clear();
        persistentQueue.addAll(getIndependents());

        // Use a stack to preserve order of addition and to detect cycles
        Stack<Dependency> stack = new Stack<Dependency>();

        // Roots are dependents that nothing depends on; walking down from them reaches every
        // object in a dependency chain.
        for (Dependency root : getRoots())
        {
            addDependenciesToQueue(root, stack);
        }

        // Copies the computed order into the working queue.
        reset();
    }

    private void addDependenciesToQueue(Dependency dependent, Stack<Dependency> stack) throws CyclicDependencyException
    {
        // Finding the object already on the current path means a cycle, such as A depends on B and
        // B depends on A.
        if (stack.contains(dependent))
        {
            throw new CyclicDependencyException(stack);
        }
        else
        {
            // Pushing the dependent for cycle detection
            stack.push(dependent);

            // If we have dependencies then deal with them first
            if (dependencyMap.containsKey(dependent))
            {
                for (Dependency dependency : dependencyMap.get(dependent))
                {

                    // Adding the dependency to the queue prior to adding the dependent
                    addDependenciesToQueue(dependency, stack);
                }
            }
            else
            {
                // This Dependency has been fully resolved and will be added to the queue

                jamfLog.debug("Resolved Dependency Stack: " + toString(stack));
            }

            // Shared dependencies are reached from several roots but are queued only once, at
            // their first, earliest position.
            if (!persistentQueue.contains(dependent))
            {
                persistentQueue.add(dependent);
            }

            // We are done with this dependent and no longer need it stored on the stack
            stack.pop();
        }
    }

    private void verify() throws DependencyValidationException
    {
        jamfLog.debug("Queued " + persistentQueue.size() + " of " + candidates.size() + " objects");

        // Catches candidates that were never queued, for example objects that only form a cycle
        // among themselves and so are never reached from a root.
        if (persistentQueue.size() != candidates.size())
        {
            throw new DependencyValidationException("One or more dependencies were not added to the queue.");
        }
    }

    private Collection<Dependency> getRoots()
    {
        Collection<Dependency> roots = new ArrayList<Dependency>();

        for (Dependency dependency : dependencyMap.keySet())
        {
            if (!isDependency(dependency))
            {
                roots.add(dependency);
            }
        }

        return roots;
    }

    private Collection<Dependency> getIndependents()
    {
        Collection<Dependency> independents = new ArrayList<Dependency>();

        for (Dependency candidate : candidates)
        {
            if (!isDependency(candidate))
            {
                if (!isDependent(candidate))
                {
                    independents.add(candidate);
                }
            }
        }

        return independents;
    }

    /**
     * Fails only for an object that others depend on and that is not yet initialized; null and
     * objects nothing depends on always pass.
     */
    private boolean assertDependency(Dependency dependency)
    {
        if (dependency != null && isDependency(dependency))
        {
            if (!dependency.isInitialized())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Linear scan over every dependency list, so each call costs time proportional to the whole
     * map.
     */
    public boolean isDependency(Dependency dependency)
    {
        for (Collection<Dependency> candidates : dependencyMap.values())
        {
            if (candidates.contains(dependency))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isDependent(Dependency dependent)
    {
        return dependencyMap.containsKey(dependent);
    }

    /**
     * Returns null once the queue is empty. The caller is expected to initialize each returned
     * object before calling again, because advancing past an uninitialized dependency throws.
     */
    public Dependency next() throws UninitializedDependencyException
    {
        if (!read)
        {
            // The first call for a new or reset iterator returns the head without modifying the iterator.
            read = true;
            return queue.peek();
        }
        else
        {
            // All other calls to next modify the iterator, and should only be called once an Object has been initialized.
            Dependency dependency = queue.peek();

            if (!assertDependency(dependency))
            {
                // Continuing to return the uninitialized dependency is futile, so the iterator will not be modified.
                throw new UninitializedDependencyException(dependency);
            }
            else
            {
                queue.poll();
                // Returning the head of the remaining queue.
                return queue.peek();
            }

        }
    }

    /**
     * Restarts iteration from the full computed order; the next call to next() returns the head
     * again.
     */
    public void reset()
    {
        queue.clear();
        queue.addAll(persistentQueue);
        read = false;
    }

    /**
     * Joins the simple class names from bottom to top, for example "A > B > C".
     */
    public static String toString(Stack<?> stack)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < stack.size(); i++)
        {
            if (i > 0)
            {
                sb.append(" > ");
            }

            sb.append(stack.get(i).getClass().getSimpleName());
        }

        return sb.toString();
    }
}
