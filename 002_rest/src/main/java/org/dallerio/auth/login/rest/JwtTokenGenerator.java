/*
 * Issues JWTs signed with HMAC-SHA256 using the secret given at construction. Each token has a
 * fixed issuer, the user name as subject, and an expiry eight hours after issue.
 */
package org.dallerio.auth.login.rest;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Date;

public class JwtTokenGenerator {

    private final String secret;

    public JwtTokenGenerator(String secret) {
        this.secret = secret;
    }

    public String generate(String userName)  {
        Algorithm algorithm = Algorithm.HMAC256(secret);

        // One clock reading feeds both dates, so expiry falls exactly 28,800,000 ms after issue.
        long nowMillis = System.currentTimeMillis();

        // token is valid for eight hours
        return JWT.create()
                .withIssuer("COR")
                .withSubject(userName)
                .withIssuedAt(new Date(nowMillis))
                .withExpiresAt(new Date(nowMillis + (8 * 60 * 60 * 1000)))
                .sign(algorithm);
    }
}
