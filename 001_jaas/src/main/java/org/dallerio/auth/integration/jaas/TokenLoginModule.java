/*
 * Authenticates a user by a signed JWT sent as the password, rejects tokens listed in a
 * JDBC-backed token store, and on commit grants a user principal plus one role per LDAP
 * organization the user belongs to. initialize builds the connection pool and LDAP template from
 * the JAAS options; login checks the token and records the user; commit reads that record to
 * attach principals. The expected order is initialize, login, then commit or abort, and later
 * logout; each of commit, abort and logout ends in clear, which resets the login state and closes
 * the pool.
 */
package org.dallerio.auth.integration.jaas;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.security.auth.UserPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.dallerio.auth.tokenstore.TokenStore;
import org.dallerio.auth.tokenstore.jdbc.JdbcTokenStore;
import org.apache.activemq.artemis.spi.core.security.jaas.RolePrincipal;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.DefaultDirObjectFactory;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.support.LdapEncoder;

public class TokenLoginModule implements LoginModule {
  private static final Logger LOGGER = LoggerFactory.getLogger(TokenLoginModule.class);

  /**
   * Put before each organization's cn to form a role name, e.g. cn "Sales" becomes role
   * "ORG.Sales".
   */
  private static final String ROLE_PREFIX_ORG = "ORG.";

  /**
   * Keys looked up in the JAAS options map passed to initialize.
   */
  private static final String DATABASE_DRIVER = "database.driver";
  private static final String DATABASE_URL = "database.url";
  private static final String DATABASE_USERNAME = "database.username";
  private static final String DATABASE_PASSWORD = "database.password";

  private static final String LDAP_BASE = "ldap.base";
  private static final String LDAP_URL = "ldap.url";
  private static final String LDAP_USER_DN = "ldap.userDn";
  private static final String LDAP_PASSWORD = "ldap.password";

  private static final String JWT_SECRET = "jwt.secret";

  private Subject subject;
  private CallbackHandler callbackHandler;
  /**
   * Set to true only by a successful login, read by commit and reset by clear.
   */
  private boolean loginSucceeded;
  private String userName;
  /**
   * Principals this module added to the subject, kept so logout can remove exactly these.
   */
  private Set<Principal> principals;
  private TokenStore tokenStore;
  private DataSource dataSource;
  private LdapTemplate ldapTemplate;
  private String ldapBase;
  private String jwtSecret;

  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
    LOGGER.info("Initializing.");
    this.loginSucceeded = false;
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    // Both the token store and the LDAP template are built here at initialize time, so any LDAP
    // setup failure surfaces from initialize rather than from login.
    this.tokenStore = getTokenStore(options);
    this.ldapBase = (String) options.get(LDAP_BASE);
    this.ldapTemplate = getLdapTemplate(options);
    this.jwtSecret = (String) options.get(JWT_SECRET);
  }

  /**
   * Wraps a Tomcat JDBC pool in a JdbcTokenStore; the pool is also kept in a field so clear can
   * close it.
   */
  private TokenStore getTokenStore(Map<String, ?> options) {
    String driverClassName = (String) options.get(DATABASE_DRIVER);
    String url = (String) options.get(DATABASE_URL);
    String username = (String) options.get(DATABASE_USERNAME);
    String password = (String) options.get(DATABASE_PASSWORD);
    LOGGER.debug("Initializing token store with DB {}.", url);
    PoolProperties props = new PoolProperties();
    props.setDriverClassName(driverClassName);
    props.setUrl(url);
    props.setUsername(username);
    props.setPassword(password);
    props.setJmxEnabled(true);
    props.setTestWhileIdle(false);
    // Connections are checked with SELECT 1 when borrowed, but at most once every 30000 ms per
    // connection because of the validation interval.
    props.setTestOnBorrow(true);
    props.setValidationQuery("SELECT 1");
    props.setTestOnReturn(false);
    props.setValidationInterval(30000);
    props.setTimeBetweenEvictionRunsMillis(30000);
    props.setMaxActive(100);
    props.setInitialSize(10);
    props.setMaxWait(10000);
    // Connections held longer than 60 seconds are reclaimed as abandoned, and the reclaim is
    // logged.
    props.setRemoveAbandonedTimeout(60);
    props.setMinEvictableIdleTimeMillis(30000);
    props.setMinIdle(10);
    props.setLogAbandoned(true);
    props.setRemoveAbandoned(true);
    // These interceptors restore connection state and close statements left open when a connection
    // goes back to the pool.
    props.setJdbcInterceptors(
        "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");
    this.dataSource = new DataSource();
    dataSource.setPoolProperties(props);
    JdbcTokenStore tokenStore = new JdbcTokenStore();
    tokenStore.setDataSource(dataSource);
    return tokenStore;
  }

  private LdapTemplate getLdapTemplate(Map<String, ?> options) {
    String ldapUrl = (String) options.get(LDAP_URL);
    String ldapBase = (String) options.get(LDAP_BASE);
    String ldapUserDn = (String) options.get(LDAP_USER_DN);
    String ldapPassword = (String) options.get(LDAP_PASSWORD);
    LOGGER.debug("Initializing LDAP connection with URL {} and base {}.", ldapUrl, ldapBase);
    LdapContextSource contextSource = new LdapContextSource();
    contextSource.setUrl(ldapUrl);
    contextSource.setBase(ldapBase);
    contextSource.setDirObjectFactory(DefaultDirObjectFactory.class);
    contextSource.setUserDn(ldapUserDn);
    contextSource.setPassword(ldapPassword);
    contextSource.afterPropertiesSet();
    LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
    // A PartialResultException during search is ignored instead of failing the organization
    // lookup.
    ldapTemplate.setIgnorePartialResultException(true);
    try {
      ldapTemplate.afterPropertiesSet();
      return ldapTemplate;
    } catch (Exception e) {
      // Checked exceptions from afterPropertiesSet are rethrown unchecked, since initialize cannot
      // throw LoginException.
      throw new IllegalStateException("Unable to initialize LDAP template.", e);
    }
  }

  @Override
  public boolean login() throws LoginException {
    LOGGER.trace("Performing login.");
    NameCallback nameCallback = new NameCallback("Username: ");
    PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);

    try {
      // Both callbacks go in one handle call; the name callback carries the username and the
      // password callback carries the JWT.
      this.callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
    } catch (IOException | UnsupportedCallbackException e) {
      LOGGER.error("Unable to retrieve username and/or token.", e);
      throw new LoginException("Unable to retrieve username and/or token due to: " + e.getMessage());
    }
    String name = nameCallback.getName();
    char[] password = passwordCallback.getPassword();
    if (password == null) {
      throw new LoginException("No token provided.");
    }
    String passwordStr = new String(password);
    LOGGER.debug("Performing login for user {}.", name);
    // Verification uses HMAC-SHA256 with the shared secret and requires issuer "COR"; a bad
    // signature, wrong issuer or expired token becomes a LoginException.
    Algorithm algorithm = Algorithm.HMAC256(this.jwtSecret);
    JWTVerifier verifier = JWT.require(algorithm).withIssuer("COR").build();
    DecodedJWT jwt;
    try {
      jwt = verifier.verify(passwordStr);
    } catch (JWTVerificationException e) {
      throw new LoginException("Invalid token: " + e.getMessage());
    }
    String subject = jwt.getSubject();
    // The token subject must equal the supplied username exactly, so name "alice" with subject
    // "Alice" is rejected.
    if (subject == null || !subject.equals(name)) {
      LOGGER.warn("Provided username doesn't match JWT subject, username=" + name + ", subject=" + subject + ".");
      throw new LoginException("Provided username doesn't match token subject.");
    }
    // A token present in the store counts as invalidated, so an otherwise valid token is refused.
    if (this.tokenStore.contains(passwordStr)) {
      LOGGER.debug("Login failed for user {}.", name);
      throw new LoginException("Token invalidated.");
    }
    LOGGER.debug("Login succeeded for user {}.", name);
    this.userName = name;
    this.loginSucceeded = true;
    return loginSucceeded;
  }

  @Override
  public boolean commit() throws LoginException {
    LOGGER.trace("Commit invoked for user {}.", this.userName);
    // Captured before clear runs, because clear resets loginSucceeded.
    boolean shouldCommit = this.loginSucceeded;

    if (shouldCommit) {
      principals = new HashSet<>();
      principals.add(new UserPrincipal(this.userName));
      // One role principal per organization entry returned by the LDAP search; none when the user
      // is in no organization.
      for (String role : searchOrganization()) {
        principals.add(new RolePrincipal(role));
      }
      subject.getPrincipals().addAll(principals);
      LOGGER.trace("Committed login for user {}.", this.userName);
    }

    // Runs whether or not the login succeeded, so the pool is closed after every commit.
    clear();
    return shouldCommit;
  }

  private List<String> searchOrganization() {
    // The user DN is built by hand, e.g. "alice" with base "dc=ex,dc=com" gives
    // "cn=alice,cn=Users,dc=ex,dc=com"; nameEncode escapes DN characters and filterEncode escapes
    // filter characters.
    String userDn = "cn=" + LdapEncoder.nameEncode(userName) + ",cn=Users," + ldapBase;
    String ldapQuery = "(&(objectClass=corOrganization)(member=" + LdapEncoder.filterEncode(userDn) + "))";
    AttributesMapper<String> mapper = attributes -> {
      // Takes the first value of the entry's cn attribute.
      return ROLE_PREFIX_ORG + attributes.get("cn").get();
    };
    // The search base "cn=Organizations" is relative to the base set on the context source.
    return ldapTemplate.search("cn=Organizations", ldapQuery, mapper);
  }

  @Override
  public boolean abort() throws LoginException {
    // Drops the recorded login state and closes the pool without touching the subject.
    LOGGER.debug("Aborting login for user {}.", this.userName);
    clear();
    return true;
  }

  @Override
  public boolean logout() throws LoginException {
    LOGGER.debug("Logging out user {}.", this.userName);
    // Removes only the principals added in commit, leaving any others on the subject.
    subject.getPrincipals().removeAll(this.principals);
    principals.clear();
    clear();
    return true;
  }

  /**
   * Resets the per-login state and closes the connection pool behind the token store.
   */
  private void clear() {
    this.loginSucceeded = false;
    this.userName = null;
    this.dataSource.close();
  }

}
