/*
 * checks the SQL Server and Oracle create and drop scripts by passing a StringWriter as output, so
 * execute writes statements instead of running them, and the managers can be built with a null
 * connection.
 */
package ru.almevan.fa.platform.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

/**
 * the SQL Server and Oracle create and drop scripts, which touch no connection
 */
public class ScriptTest {
	private static String[] lines(StringWriter output) {
		// execute ends every statement with a line separator, so splitting on it gives one
		// statement per element.
		return output.toString().split(System.getProperty("line.separator"));
	}

	@Test
	public void mssqlScripts() throws Exception {
		MSSQLDatabaseManager manager = new MSSQLDatabaseManager(null);
		// set by hand because main, which normally fills them, is not used; with both set to app,
		// the expected scripts use app for the login, the user and the schema.
		manager.schemaName = "app";
		manager.username = "app";
		StringWriter create = new StringWriter();
		manager.createDatabase("appdb", "app", "it's secret", create);
		// the apostrophe in the password is doubled, so it's secret is written as 'it''s secret'.
		assertArrayEquals(new String[] {
			"use master;",
			"if not exists (select 1 from master.dbo.syslogins where name = 'app') create login app with password='it''s secret', DEFAULT_DATABASE=appdb;",
			"use appdb;",
			"if not exists (select 1 from sysusers where name = 'app') create user app FOR LOGIN app;",
			"exec sp_addrolemember 'db_owner', 'app';",
			"if not exists (select 1 from sys.schemas where name = 'app')exec('create schema app AUTHORIZATION app');",
			"alter user app with default_schema = app;"
		}, lines(create));
		StringWriter drop = new StringWriter();
		manager.dropDatabase("appdb", drop);
		String[] dropped = lines(drop);
		assertTrue(dropped[1], dropped[1].contains("set @schema = 'app' "));
		assertTrue(drop.toString().endsWith("use master;" + System.getProperty("line.separator")
			+ "if exists (select 1 from master.dbo.syslogins where name = 'app') drop login app;" + System.getProperty("line.separator")));
	}

	@Test
	public void oracleScripts() throws Exception {
		OracleDatabaseManager manager = new OracleDatabaseManager(null);
		StringWriter create = new StringWriter();
		manager.createDatabase("appdb", "app", "secret", create);
		String[] created = lines(create);
		// the Oracle user is named after the database argument appdb rather than app, and its
		// password is set in double quotes.
		assertEquals(12, created.length);
		assertEquals("CREATE USER appdb IDENTIFIED BY \"secret\" DEFAULT TABLESPACE users QUOTA UNLIMITED ON users TEMPORARY TABLESPACE temp;", created[0]);
		assertEquals("GRANT SELECT_CATALOG_ROLE TO appdb;", created[11]);
		StringWriter drop = new StringWriter();
		manager.dropDatabase("appdb", drop);
		assertTrue(drop.toString(), drop.toString().contains("EXECUTE IMMEDIATE 'DROP USER appdb CASCADE';"));
	}
}
