/*
 * Checks that a token made by SamlTokenService for an account gives back its name and group IDs,
 * and that a service using a different secret refuses the token with the jjwt SignatureException.
 */
package com.pelreren.jss.core.service;

import static org.junit.Assert.assertEquals;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.SamlTokenUser;

import io.jsonwebtoken.SignatureException;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class SamlTokenServiceTest {

    /**
     * Builds a service outside its usual wiring by setting its private salt and secretProvider
     * fields; the secret is the given text followed by the salt, so two services differ only by
     * that text.
     */
    private static SamlTokenService service(final String secret) throws Exception {
        SamlTokenService service = new SamlTokenService();
        set(service, "salt", "salt");
        set(service, "secretProvider", new SecretProvider() {
            public byte[] getSecret(String salt) {
                return (secret + salt).getBytes();
            }
        });
        return service;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Looks the field up on SamlTokenService itself, so renaming either field breaks these
        // tests with NoSuchFieldException.
        Field field = SamlTokenService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void tokenCarriesNameAndGroupsBack() throws Exception {
        Account account = new Account();
        account.setName("alice");
        account.setGroupMembershipIDs(Arrays.asList(3, 5));

        SamlTokenService service = service("first secret");
        SamlTokenUser user = service.getSamlTokenUser(service.createToken(account));

        assertEquals("alice", user.getUsername());
        assertEquals(Arrays.asList(3, 5), user.getAccountGroups());
    }

    @Test(expected = SignatureException.class)
    public void tokenSignedWithAnotherSecretIsRejected() throws Exception {
        Account account = new Account();
        account.setName("alice");

        service("other secret").getSamlTokenUser(service("first secret").createToken(account));
    }
}
