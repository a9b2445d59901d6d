/*
 * Issues and reads signed JWTs that carry an account's name as the subject and its group ids as a
 * groups claim. Both directions sign or verify with HS512, using a secret fetched once from
 * SecretProvider with the configured salt.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.SamlTokenUser;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SamlTokenService {

    @Value("${samltoken.salt}")
    private String salt;

    @Autowired
    private SecretProvider secretProvider;

    private byte[] secret;

    private byte[] getSecret() {
        if (secret == null) {
            secret = secretProvider.getSecret(salt);
        }
        // Returns a copy, so changes to the returned array never reach the cached key.
        return Arrays.copyOf(secret, secret.length);
    }

    public String createToken(Account account) {

            Claims claims = Jwts.claims();
            claims.put("groups", account.getGroupMembershipIDs());

            // The token expires five minutes after issue: 1000 ms × 60 × 5 = 300000 ms.
            return Jwts.builder()
                    .setClaims(claims)
                    .setSubject(account.getName())
                    .setExpiration(new Date(System.currentTimeMillis() + 1000 * 60 * 5))
                    .signWith(SignatureAlgorithm.HS512, getSecret())
                    .compact();
    }

    /**
     * parseClaimsJws throws if the signature does not match the secret or the token has expired,
     * so no user is built from such a token.
     */
    public SamlTokenUser getSamlTokenUser(String samlToken) {
        Claims claims = Jwts.parser()
                .setSigningKey(getSecret())
                .parseClaimsJws(samlToken)
                .getBody();

        List<Integer> accountGroups = (List<Integer>) claims.get("groups");
        return new SamlTokenUser(claims.getSubject(), accountGroups);
    }
}
