/*
 * Checks a username and password by searching the directory under cn=Users for an entry whose cn
 * equals the username and binding as that entry with the password.
 */
package org.dallerio.auth.login.rest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationHandler {

    @Autowired
    private LdapTemplate ldapTemplate;

    /**
     * Binds to the directory as the user cn=&lt;username&gt; under cn=Users.
     */
    public boolean authenticate(UsernamePasswordCredentials credentials) {
        // Encoding the filter escapes special characters in the username, so it cannot widen the
        // search.
        String filter = new EqualsFilter("cn", credentials.getUsername()).encode();
        // Returns false when no entry matches or the bind is refused.
        return ldapTemplate.authenticate("cn=Users", filter, credentials.getPassword());
    }
}
