/*
 * Runs TokenLoginModule through a real LoginContext against an in-memory LDAP directory and an
 * in-memory H2 token store. The setup method starts both once, builds module options that point at
 * them and keeps a Configuration that hands back that single REQUIRED entry. token signs a JWT
 * with the same secret as the options, and loginContext passes a username and token through the
 * callbacks. The tests then check the principals granted, the database sessions left open and the
 * messages of refused logins.
 */
package org.dallerio.auth.integration.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.security.auth.UserPrincipal;
import com.unboundid.ldap.listener.InMemoryDirectoryServerTool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.activemq.artemis.spi.core.security.jaas.RolePrincipal;
import org.dallerio.auth.tokenstore.jdbc.JdbcTokenStore;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logs in through JAAS, as the broker does, against example/directory.ldif and an H2 token store.
 */
class TokenLoginModuleTest {
  /**
   * Static and shared by every test: setup points it at the database, the first test counts
   * sessions through it and the second fills the token store through it.
   */
  private static final JdbcDataSource DATABASE = new JdbcDataSource();
  private static Configuration configuration;

  @BeforeAll
  static void startDirectoryAndDatabase() throws Exception {
    InMemoryDirectoryServerTool directory = new InMemoryDirectoryServerTool(null, null);
    // The LDIF path is relative to the working directory. The extra bind DN is the service account
    // named again in the module options, and the listen port is read back from the running server
    // rather than fixed.
    directory.runTool("--baseDN", "dc=example,dc=org", "--ldifFile", "../example/directory.ldif",
        "--additionalBindDN", "cn=service,dc=example,dc=org", "--additionalBindPassword", "service-secret");
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
    // without it the table created by the script would vanish when the try block ends.
    DATABASE.setURL("jdbc:h2:mem:tokens;DB_CLOSE_DELAY=-1");
    try (Connection connection = DATABASE.getConnection()) {
      connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/AuthToken.sql'");
    }
    // database.url reuses the data source URL so the module opens the same in-memory database.
    // jwt.secret must equal the key used in token(). Empty strings stand for no credentials
    // because Map.of rejects null values.
    Map<String, String> options = Map.of("database.driver", "org.h2.Driver", "database.url", DATABASE.getURL(),
        "database.username", "", "database.password", "",
        "ldap.url", "ldap://localhost:" + directory.getDirectoryServer().getListenPort(),
        "ldap.base", "dc=example,dc=org", "ldap.userDn", "cn=service,dc=example,dc=org",
        "ldap.password", "service-secret", "jwt.secret", "test-secret");
    AppConfigurationEntry entry = new AppConfigurationEntry(TokenLoginModule.class.getName(),
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    // The entry is returned for any application name, so the name "activemq" given to LoginContext
    // needs no matching setup.
    configuration = new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] { entry };
      }
    };
  }

  /** Made as the REST service's JwtTokenGenerator makes it. */
  private static String token(String userName) {
    // Expiry is 8 * 60 * 60 * 1000 = 28,800,000 ms, eight hours after issue.
    long nowMillis = System.currentTimeMillis();
    return JWT.create().withIssuer("COR").withSubject(userName).withIssuedAt(new Date(nowMillis))
        .withExpiresAt(new Date(nowMillis + (8 * 60 * 60 * 1000))).sign(Algorithm.HMAC256("test-secret"));
  }

  private static LoginContext loginContext(String userName, String token) throws LoginException {
    // The handler expects the module to ask for a NameCallback first and a PasswordCallback
    // second; any other order fails with ClassCastException. The token is passed as the password.
    return new LoginContext("activemq", new Subject(), callbacks -> {
      ((NameCallback) callbacks[0]).setName(userName);
      ((PasswordCallback) callbacks[1]).setPassword(token.toCharArray());
    }, configuration);
  }

  @Test
  void validTokenGivesUserAndItsOrganizationRolesUntilLogout() throws Exception {
    LoginContext context = loginContext("alice", token("alice"));
    context.login();
    // Set equality means exactly these three principals and no others.
    assertEquals(Set.of(new UserPrincipal("alice"), new RolePrincipal("ORG.Sales"), new RolePrincipal("ORG.Support")),
        context.getSubject().getPrincipals());
    try (Connection connection = DATABASE.getConnection()) {
      // The test's own connection is one session, so a count of 1 means the module left none of
      // its own open.
      ResultSet sessions = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
      sessions.next();
      assertEquals(1, sessions.getInt(1), "the module's pool is closed once the login ends");
    }
    context.logout();
    // Logout must remove every principal that login added.
    assertTrue(context.getSubject().getPrincipals().isEmpty());
  }

  @Test
  void refusesTokenOfAnotherUserAndStoredToken() throws Exception {
    // A correctly signed token whose subject is alice, presented under the name bob.
    LoginException e = assertThrows(LoginException.class, () -> loginContext("bob", token("alice")).login());
    assertEquals("Provided username doesn't match token subject.", e.getMessage());

    String token = token("bob");
    JdbcTokenStore tokenStore = new JdbcTokenStore();
    tokenStore.setDataSource(DATABASE);
    // Storing a still-valid token is enough for the module to refuse it, as the expected message
    // shows.
    tokenStore.put(token);
    e = assertThrows(LoginException.class, () -> loginContext("bob", token).login());
    assertEquals("Token invalidated.", e.getMessage());
  }
}
