/*
 * Starts the whole login service on a random port with a fixed JWT secret and an in-memory LDAP
 * directory. The directory is started while properties are resolved so the LDAP URL can be
 * registered before the context is built. login posts a JSON body to /usernamepassword, and the
 * tests check the token in body and cookie or the 401 refusal.
 */
package org.dallerio.auth.login.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.unboundid.ldap.listener.InMemoryDirectoryServerTool;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Logs in over HTTP against example/directory.ldif, served as the README serves it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "jwt.secret=test-secret")
class LoginControllerTest {

    @LocalServerPort
    private int port;

    /**
     * Runs before the application context is created, so the LDAP template connects to this
     * server; the server is left running for the rest of the JVM.
     */
    @DynamicPropertySource
    static void ldapProperties(DynamicPropertyRegistry registry) {
        InMemoryDirectoryServerTool directory = new InMemoryDirectoryServerTool(null, null);
        directory.runTool("--baseDN", "dc=example,dc=org", "--ldifFile", "../example/directory.ldif",
                "--additionalBindDN", "cn=service,dc=example,dc=org", "--additionalBindPassword", "service-secret");
        registry.add("spring.ldap.urls", () -> "ldap://localhost:" + directory.getDirectoryServer().getListenPort());
    }

    private HttpResponse<String> login(String username, String password) throws Exception {
        // Values are inserted unescaped, so they must not contain quotes or backslashes.
        String body = "{\"username\": \"" + username + "\", \"password\": \"" + password + "\"}";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/usernamepassword"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void goodLoginAnswersTokenInBodyAndCookie() throws Exception {
        HttpResponse<String> response = login("alice", "alice-secret");

        assertThat(response.statusCode()).isEqualTo(200);
        String token = response.body();
        // verify throws on a wrong signature, issuer, subject or an expired token, which fails the
        // test.
        JWT.require(Algorithm.HMAC256("test-secret")).withIssuer("COR").withSubject("alice").build().verify(token);
        // Max-Age=28800 seconds is eight hours, the same span as the token lifetime.
        assertThat(response.headers().firstValue("Set-Cookie").orElseThrow())
                .startsWith("Authorization=" + token + ";")
                .contains("Max-Age=28800", "Path=/", "HttpOnly");
    }

    @Test
    void wrongPasswordOrUnknownUserAnswers401() throws Exception {
        // Both a wrong password and an unknown user give the same status and body, so a caller
        // cannot tell which one failed.
        for (HttpResponse<String> response : List.of(login("alice", "bob-secret"), login("nobody", "alice-secret"))) {
            assertThat(response.statusCode()).isEqualTo(401);
            assertThat(response.body()).isEqualTo("Invalid username and/or password.");
        }
    }
}
