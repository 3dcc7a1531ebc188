/*
 * checks DatabaseManager.main against a running PostgreSQL server: each test calls run with
 * command flags, then queries the catalog as postgres to see whether the user, its schema and the
 * Liquibase changelog table exist. run passes the same connection details every time, together
 * with -s and the user name, so the schema is named after the user. The @After method drops both
 * after every test. The script tests check that -o writes SQL and leaves the server unchanged.
 */
package ru.almevan.fa.platform.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

import ru.almevan.flextera.ResolveDBCommand;

/**
 * the jobs of DatabaseManager.main on the PostgreSQL server that .ci/run starts
 */
public class DatabaseManagerTest {
	private static final String URL = "jdbc:postgresql://localhost:5432/appdb";
	private static final String USER = "apptest";
	private static final String PASSWORD = "it's $$ secret";

	private static void run(String... flags) throws Exception {
		// the nine fixed arguments follow the flags: -s and its value, then the seven positionals,
		// so run("-c") builds 10 arguments.
		String[] args = new String[flags.length + 9];
		System.arraycopy(flags, 0, args, 0, flags.length);
		System.arraycopy(new String[] {"-s", USER, "org.postgresql.Driver", URL, "postgres", "postgres", "appdb", USER, PASSWORD}, 0, args, flags.length, 9);
		DatabaseManager.main(args);
	}

	private static boolean exists(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "postgres", "postgres");
				PreparedStatement stmt = con.prepareStatement(sql)) {
			// each query has one placeholder, which takes the user name; as run passes -s USER, it
			// is also the schema name, and any row means the object exists.
			stmt.setString(1, USER);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		}
	}

	private static boolean userExists() throws Exception {
		return exists("select 1 from pg_user where usename = ?");
	}

	private static boolean schemaExists() throws Exception {
		return exists("select 1 from information_schema.schemata where schema_name = ?");
	}

	private static boolean changelogExists() throws Exception {
		return exists("select 1 from information_schema.tables where table_schema = ? and table_name = 'databasechangelog'");
	}

	@After
	public void drop() throws Exception {
		run("-d");
	}

	@Test
	public void createMakesUserAndSchema() throws Exception {
		run("-c");
		assertTrue(userExists());
		assertTrue(schemaExists());
	}

	@Test
	public void initRunsAfterCreateWhateverTheFlagsOrder() throws Exception {
		// init is given before create here, yet the changelog table appears, because main always
		// runs create first.
		run("-i", "-c");
		assertTrue(changelogExists());
	}

	@Test
	public void updateMakesChangelogInCreatedSchema() throws Exception {
		run("-c");
		run("-u");
		assertTrue(changelogExists());
	}

	@Test
	public void dropRemovesSchemaAndUser() throws Exception {
		run("-c", "-i");
		run("-d");
		assertFalse(schemaExists());
		assertFalse(userExists());
	}

	@Test
	public void createScriptForNewUserRunsNothing() throws Exception {
		File sql = File.createTempFile("create", ".sql");
		sql.deleteOnExit();
		run("-c", "-o", sql.getPath());
		String[] script = new String(Files.readAllBytes(sql.toPath())).split(System.getProperty("line.separator"));
		// the three lines are create user, grant and create schema, each ending in ';;': the
		// statement's own semicolon plus the one execute appends.
		assertEquals(3, script.length);
		// the password it's $$ secret is quoted for the server: the apostrophe is doubled and each
		// dollar sign becomes a hex escape inside an E'' string.
		assertTrue(script[0], script[0].contains("execute format('create user %I password %L', E'" + USER + "', E'it''s \\x24\\x24 secret')"));
		assertEquals("grant all privileges on database appdb to \"" + USER + "\" with grant option;;", script[1]);
		assertEquals("create schema if not exists " + USER + " authorization \"" + USER + "\";;", script[2]);
		assertFalse(userExists());
		assertFalse(schemaExists());
	}

	@Test
	public void initScriptRunsNothing() throws Exception {
		// create runs for real first, so the -i script is made against an existing user and
		// schema.
		run("-c");
		File sql = File.createTempFile("init", ".sql");
		sql.deleteOnExit();
		run("-i", "-o", sql.getPath());
		String script = new String(Files.readAllBytes(sql.toPath()));
		assertTrue(script, script.startsWith("set schema '" + USER + "';"));
		assertTrue(script, script.contains("CREATE TABLE " + USER + ".databasechangelog "));
		assertFalse(changelogExists());
	}

	private static String resolve() throws Exception {
		// runs ResolveDBCommand as the test user, then reads dbcommand.txt from the working
		// directory.
		ResolveDBCommand.main(new String[] {"org.postgresql.Driver", URL, USER, PASSWORD});
		return new String(Files.readAllBytes(new File("dbcommand.txt").toPath()));
	}

	@Test
	public void resolveTellsCreateThenInitThenUpdate() throws Exception {
		// the expected text moves from -c -i on a clean server, to -i after create, to -u after
		// init.
		assertEquals("-c -i", resolve());
		run("-c");
		assertEquals("-i", resolve());
		run("-i");
		assertEquals("-u", resolve());
	}
}
