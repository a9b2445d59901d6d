/*
 * Maps qualifier strings to rule classes, found by scanning the com.pelreren.jss package when the
 * class loads, and runs a policy's rules against a table in two passes. processExclusions runs
 * only EXCLUDE and EXCLUDE_LAST descriptors and returns the IDs they collect. process runs every
 * other descriptor to build results, then removes the given exclude list. A fresh rule instance is
 * created for each descriptor, so arguments and step are never shared between descriptors.
 */
package com.pelreren.jss.objects.system.retentionpolicy.rules;

import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyTable;

import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

public class RetentionPolicyRuleService {
    private static final Logger jamfLog = Logger.getLogger(RetentionPolicyRuleService.class);

    /**
     * Keyed by each rule's getQualifier value. If two classes report the same qualifier, the one
     * put last wins, and the Set's iteration order decides which that is.
     */
    private static final Map<String, Class<? extends RetentionPolicyRule>> rules = new HashMap<String, Class<? extends RetentionPolicyRule>>();

    static {
        // static initializer populates all of the RetentionPolicyRule implementations
        Reflections reflections = new Reflections("com.pelreren.jss", new Scanner[] {});
        Set<Class<? extends RetentionPolicyRule>> subTypesActions = reflections.getSubTypesOf(RetentionPolicyRule.class);
        for (Class<? extends RetentionPolicyRule> c : subTypesActions) {
            if (!Modifier.isAbstract(c.getModifiers())) {
                try {
                    // Each concrete subtype needs a no-argument constructor. One that fails is
                    // logged and left out of the map, so its qualifier later raises
                    // IllegalArgumentException.
                    RetentionPolicyRule rule = c.newInstance();
                    rules.put(rule.getQualifier(), c);
                } catch (Exception e) {
                    jamfLog.error("Exception finding RetentionPolicyRules: ", e);
                }
            }
        }
    }

    public static List<Integer> process(RetentionPolicy policy, RetentionPolicyTable table, List<Integer> exclude)
            throws SQLException {
        List<Integer> results = new ArrayList<Integer>();
        // Counts every descriptor, skipped ones included, so a rule's step is its index in the
        // full rule list. With rules [qualifier, exclude, qualifier], the second qualifier gets
        // step 2 of size 3 and reports isLast.
        int i = 0;

        // apply each rule
        for (RetentionPolicyRuleDescriptor descriptor : policy.getRules()) {
            RetentionPolicyRule rule = getRetentionPolicyRule(descriptor.getQualifier());
            if (rule != null && descriptor.getType() != RetentionPolicyRuleDescriptor.RetentionPolicyRuleType.EXCLUDE
                    && descriptor.getType() != RetentionPolicyRuleDescriptor.RetentionPolicyRuleType.EXCLUDE_LAST) {
                rule.update(i, policy.getRules().size());
                // The return value is ignored: rules add into results in place, and later rules
                // see what earlier ones added.
                rule.apply(policy, table, results, exclude, descriptor.getArguments());
            }
            ++i;
        }
        // Exclusions override every rule: any ID also in exclude is dropped, including repeated
        // copies of it.
        results.removeAll(exclude);
        return results;
    }

    public static List<Integer> processExclusions(RetentionPolicy policy, RetentionPolicyTable table)
            throws SQLException {
        List<Integer> results = new ArrayList<>();
        List<Integer> exclude = new ArrayList<>();
        int i = 0;

        // apply each rule that's an EXCLUDE type
        for (RetentionPolicyRuleDescriptor descriptor : policy.getRules()) {
            RetentionPolicyRule rule = getRetentionPolicyRule(descriptor.getQualifier());
            if (rule != null && (descriptor.getType() == RetentionPolicyRuleDescriptor.RetentionPolicyRuleType.EXCLUDE
                    || descriptor.getType() == RetentionPolicyRuleDescriptor.RetentionPolicyRuleType.EXCLUDE_LAST)) {
                rule.update(i, policy.getRules().size());
                // Exclusion rules write into the local exclude list; results stays empty here and
                // is discarded.
                rule.apply(policy, table, results, exclude, descriptor.getArguments());
            }
            ++i;
        }
        return exclude;
    }

    private static RetentionPolicyRule getRetentionPolicyRule(String qualifier) {
        Class<? extends RetentionPolicyRule> clazz = rules.get(qualifier);
        // An unknown qualifier fails the whole run instead of being skipped. Only an instantiation
        // failure yields null, which both loops skip.
        if (clazz == null) {
            throw new IllegalArgumentException(
                    "No RetentionPolicyRule implementation exists for qualifier '" + qualifier + "'");
        }

        try {
            return clazz.newInstance();
        } catch (Exception e) {
            jamfLog.error("Exception finding RetentionPolicyRules: ", e);
        }

        return null;
    }
}
