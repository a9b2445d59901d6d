/*
 * Checks PasswordPolicy.getCompliance: a policy without rules accepts a null password, and a
 * policy with every rule reports only the first rule a password breaks.
 */
package com.pelreren.jss.objects.user;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PasswordPolicyTest {

    /**
     * The first rule broken is reported, in the order length, lowercase, uppercase, number,
     * special character; a policy without rules accepts anything, even no password.
     */
    @Test
    public void reportsTheFirstRuleBroken() {
        assertEquals(PasswordPolicy.PasswordCompliance.COMPLIANT, new PasswordPolicy().getCompliance(null));

        PasswordPolicy policy = new PasswordPolicy();
        policy.setMinimumCharacters(8);
        policy.setRequireLowercase(true);
        policy.setRequireUppercase(true);
        policy.setRequireNumber(true);
        policy.setRequireSpecialCharacter(true);

        // Four characters fail the length rule first, even though every character class is
        // present.
        assertEquals(PasswordPolicy.PasswordCompliance.LENGTH, policy.getCompliance("aB1$"));
        assertEquals(PasswordPolicy.PasswordCompliance.LOWERCASE, policy.getCompliance("ABCDEFG1$"));
        assertEquals(PasswordPolicy.PasswordCompliance.UPPERCASE, policy.getCompliance("abcdefg1$"));
        assertEquals(PasswordPolicy.PasswordCompliance.NUMBER, policy.getCompliance("abcdefG$"));
        assertEquals(PasswordPolicy.PasswordCompliance.SPECIAL_CHARACTER, policy.getCompliance("abcdefG1"));
        // Ten characters with lowercase, uppercase and a digit. The only characters that are
        // neither letters nor digits are the spaces, and they meet the special-character rule.
        assertEquals(PasswordPolicy.PasswordCompliance.COMPLIANT, policy.getCompliance("abc def G1"));
    }
}
