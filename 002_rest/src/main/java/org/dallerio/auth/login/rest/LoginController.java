/*
 * Handles POSTed username/password logins. The credentials go to the authentication handler, and
 * on success a JWT from the generator is returned as the response body and also set as an
 * "Authorization" cookie. On failure a LoginException is thrown, and the local exception handler
 * turns it into a 401 response whose body is the exception message. The JWT secret comes from the
 * jwt.secret property at construction.
 */
package org.dallerio.auth.login.rest;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.dallerio.auth.tokenstore.TokenStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
public class LoginController {
    private final static Logger LOGGER = LoggerFactory.getLogger(LoginController.class);

    @Autowired
    private TokenStore tokenStore;

    @Autowired
    private AuthenticationHandler authenticationHandler;

    private JwtTokenGenerator tokenGenerator;

    public LoginController(@Value("${jwt.secret}") String jwtSecret) {
        tokenGenerator = new JwtTokenGenerator(jwtSecret);
    }

    @RequestMapping(value = "/usernamepassword",
            method = RequestMethod.POST,
            produces = "application/jwt"
    )
    public String loginUsernamePassword(@RequestBody UsernamePasswordCredentials credentials,
                                        HttpServletResponse response) {
        LOGGER.debug("Processing username password login request for user='" + credentials.getUsername() + "'.");

        boolean authenticated = authenticationHandler.authenticate(credentials);

        if (authenticated) {
            String tokenStr = tokenGenerator.generate(credentials.getUsername());

            Cookie cookie = new Cookie("Authorization", tokenStr);
            // Eight hours is 28,800 seconds, matching the token's own expiry, so the cookie and
            // the token lapse together.
            cookie.setMaxAge((int) TimeUnit.HOURS.toSeconds(8));
            // Path "/" sends the cookie with every request to this host, and HttpOnly keeps
            // browser scripts from reading the token.
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            // The Secure flag is set only when the current request arrived over HTTPS, so the
            // cookie still works when the app is served over plain HTTP.
            cookie.setSecure(isSecureRequest());
            response.addCookie(cookie);

            LOGGER.debug("Login succeeded for user='" + credentials.getUsername() + "'.");

            return tokenStr;
        } else {
            LOGGER.debug("Login failed for user='" + credentials.getUsername() + "'.");

            throw new LoginException("Invalid username and/or password.");
        }
    }

    /**
     * Reads the request that Spring binds to the current thread. Outside a servlet request the
     * attributes are null or of another type, and the result is false.
     */
    private static boolean isSecureRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes
                && ((ServletRequestAttributes) attributes).getRequest().isSecure();
    }

    @ExceptionHandler(LoginException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public String handleLoginException(LoginException exception) {
        return exception.getMessage();
    }
}
