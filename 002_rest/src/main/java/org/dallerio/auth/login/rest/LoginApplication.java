/*
 * Starts the Spring Boot login service and supplies its token store.
 */
package org.dallerio.auth.login.rest;

import org.dallerio.auth.tokenstore.TokenStore;
import org.dallerio.auth.tokenstore.memory.MemoryTokenStore;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class LoginApplication {

    public static void main(String[] args) {
        SpringApplication.run(LoginApplication.class, args);
    }

    /**
     * Every component that asks for a TokenStore gets this single MemoryTokenStore instance, since
     * a bean method in a configuration class runs once.
     */
    @Bean
    public TokenStore tokenStore() {
        return new MemoryTokenStore();
    }
}
