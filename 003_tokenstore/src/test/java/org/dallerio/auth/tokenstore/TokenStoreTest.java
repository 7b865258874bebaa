/*
 * Runs one shared check against the memory store and the JDBC store, the latter on an in-memory H2
 * database built from the classpath script. A last test shows that the JDBC store reports a
 * database it cannot reach with IllegalStateException, raised only when the store is used.
 */
package org.dallerio.auth.tokenstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.dallerio.auth.tokenstore.jdbc.JdbcTokenStore;
import org.dallerio.auth.tokenstore.memory.MemoryTokenStore;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * Both token stores: a put token is known, another one is not.
 */
class TokenStoreTest {

	/**
	 * Uses only put and contains, so it works for any TokenStore.
	 */
	private static void assertKnowsPutTokenOnly(TokenStore store) {
		store.put("token-a");
		assertTrue(store.contains("token-a"));
		assertFalse(store.contains("token-b"));
	}

	private static JdbcTokenStore jdbcTokenStore(String url) {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(url);
		JdbcTokenStore store = new JdbcTokenStore();
		store.setDataSource(dataSource);
		return store;
	}

	@Test
	void memoryStoreKnowsPutToken() {
		assertKnowsPutTokenOnly(new MemoryTokenStore());
	}

	@Test
	void jdbcStoreKnowsPutToken() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the schema after the setup connection closes, so the store finds
		// its table.
		String url = "jdbc:h2:mem:tokens;DB_CLOSE_DELAY=-1";
		try (Connection connection = DriverManager.getConnection(url)) {
			connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/AuthToken.sql'");
		}
		assertKnowsPutTokenOnly(jdbcTokenStore(url));
	}

	@Test
	void jdbcStoreWithoutDatabaseFails() {
		// IFEXISTS=TRUE stops H2 from creating the missing database, so opening a connection
		// fails.
		JdbcTokenStore store = jdbcTokenStore("jdbc:h2:mem:missing;IFEXISTS=TRUE");
		// Setting the data source succeeds; the failure comes only when contains opens a
		// connection.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> store.contains("token-a"));
		assertEquals("Unable to connect to database.", e.getMessage());
	}

}
