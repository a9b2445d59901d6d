/*
 * Holds one configured rule: its qualifier string, its argument map, and the rule type resolved
 * from the qualifier once at construction. The service uses the type to split exclusion rules from
 * the rest.
 */
package com.pelreren.jss.objects.system.retentionpolicy.rules;

import java.util.Map;

public class RetentionPolicyRuleDescriptor {
    private String qualifier;
    private Map<String, Object> arguments;
    private RetentionPolicyRuleType type;

    public enum RetentionPolicyRuleType {

        AGE("age"),
        AGE_QUALIFIED_DISCRETE("ageQualifiedDiscrete"),
        EXCLUDE("exclude"),
        EXCLUDE_LAST("excludeLast"),
        QUALIFIER("qualifier"),
        OTHER("");

        private final String qualifier;

        RetentionPolicyRuleType(String qualifier) {
            this.qualifier = qualifier;
        }

        public String getQualifier() {
            return qualifier;
        }

        /**
         * Scans constants in declaration order for an exact, case-sensitive match. A null or
         * unknown qualifier resolves to OTHER, and so does the empty string.
         */
        public static RetentionPolicyRuleType fromQualifier(String qualifier) {
            for (RetentionPolicyRuleType type : RetentionPolicyRuleType.values()) {
                if (type.getQualifier().equals(qualifier)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    public RetentionPolicyRuleDescriptor(String qualifier, Map<String, Object> arguments) {
        this.qualifier = qualifier;
        this.arguments = arguments;
        // Resolved only here; neither qualifier nor type has a setter, so the two stay consistent.
        this.type = RetentionPolicyRuleType.fromQualifier(qualifier);
    }

    public String getQualifier() {
        return qualifier;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public RetentionPolicyRuleType getType() {
        return type;
    }
}
