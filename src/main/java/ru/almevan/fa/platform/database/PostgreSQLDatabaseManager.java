/*
 * Manages one PostgreSQL schema inside an existing database: creating it (and, when isAdmin is
 * set, its login user and database grants), dropping it, filling it through createTables, and
 * migrating it with Liquibase changelogs. Each public operation either runs its SQL or, when a
 * Writer is given, writes that SQL to the Writer as a script. Privileged statements run on the
 * superclass's admin connection. Schema creation and migrations run on a separate connection
 * opened as the target user, which is committed if needed and then closed unless it is the admin
 * connection itself. Create, drop, init and update each check that schemaName is set before they
 * start.
 */
package ru.almevan.fa.platform.database;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.Liquibase;
import liquibase.exception.LiquibaseException;

public class PostgreSQLDatabaseManager extends DatabaseManager {
	/**
	 * Context label passed to every Liquibase update in this class.
	 */
	private static final String CONTEXT_UPDATE = "update";
	
	PostgreSQLDatabaseManager(Connection adminConnection) {
		super(adminConnection);
	}

	/**
	 * The AUTHORIZATION clause makes the given user the owner of the schema. The user name is
	 * quoted as an identifier, while schemaName is inserted as it stands.
	 */
	@Override
	protected String[] getCreateSQL(String dbName, String userName, String password) {
		return new String[] {
			String.format("create schema if not exists %s authorization %s;", 
				schemaName, identifier(userName))
		};
	}
	
	private String[] getCreateSQLAdmin(String dbName, String userName, String password) {
		return new String[] {
			String.format("do $$ begin if not exists (select * from pg_user where usename = %1$s) then execute format('create user %%I password %%L', %1$s, %2$s); end if; end; $$;",
				literal(userName), literal(password)),
			String.format("grant all privileges on database %s to %s with grant option;",
				dbName, identifier(userName))
		};
	}
	
	/**
	 * a string literal that stays whole inside a $$ block
	 */
	private static String literal(String value) {
		// Backslashes are doubled first so the later escapes are not escaped again. A quote
		// becomes two quotes, and each $ becomes the \x24 escape, so the value can never form the
		// $$ that ends the block. Example: a'b$c becomes E'a''b\x24c'.
		return "E'" + value.replace("\\", "\\\\").replace("'", "''").replace("$", "\\x24") + "'";
	}
	
	/**
	 * Wraps the value in double quotes and doubles any quotes inside it, so my"user becomes
	 * "my""user" and keeps its case.
	 */
	private static String identifier(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Without admin rights only the schema and everything in it is dropped; the user is left in
	 * place.
	 */
	@Override
	protected String [] getDropSQL(String dbName) {
		return new String[] {
			String.format("drop schema if exists %s cascade;",
				schemaName)
		};
	}
	
	/**
	 * The order is the schema first, then the database privileges, then the user, because
	 * PostgreSQL refuses to drop a role that still owns objects or holds privileges. The revoke
	 * sits in a DO block that checks pg_user, so it is skipped when the user is already gone.
	 * These statements use the username field, not a parameter.
	 */
	private String[] getDropSQLAdmin(String dbName) {
		return new String[] {
			String.format("drop schema if exists %s cascade;",
				schemaName),
			String.format("do $$ begin if exists (select * from pg_user where usename = %2$s) then execute format('revoke all privileges on database %%s from %%I', %1$s, %2$s); end if; end; $$;",
				literal(dbName), literal(username)),
			String.format("drop user if exists %s;",
				identifier(username))
		};
	}
	
	@Override
    public boolean databaseExist(String dbName) {
        // Looks the name up in pg_database through the admin connection; any row means the
        // database exists. A SQLException is logged and reported as false.
        try (PreparedStatement stmt = getAdminConnection().prepareStatement("select 1 from pg_database where datname = ?")) {
            stmt.setString(1, dbName);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
        catch (SQLException e) {
            log.throwing(PostgreSQLDatabaseManager.class.getName(), "databaseExist", e);
        }
        return false;
    }
	
	@Override
    public void updateDatabase(String dbName, String userName, String password, Writer writer) throws LiquibaseException, SQLException, IOException {
    	if (schemaName == null || schemaName.isEmpty()) {
    		usage("schema name not specified");
    	}
        // Unlike createDatabase, these checks also run in script mode, so a live database with the
        // schema is needed either way. A failed check ends the JVM with status 2.
        if (!databaseExist(dbName)) {
            System.err.println("Unable to update schema in the database '" + dbName + "', because database does not exist");
            System.exit(2);
        }
        if (!schemaExist(schemaName)) {
            System.err.println("Unable to update schema '" + schemaName + "' in the database '" + dbName + "', because schema does not exist");
            System.exit(2);
        }
        log.finest("updating schema '" + schemaName + "' in database '" + dbName + "' to current version");
        // Migrations run as the target user. getConnection in this class ignores its first
        // argument, so passing userName there has no effect.
        Connection connect = getConnection(userName, userName, password);
        try {
        	// The before-changelog, when present, runs ahead of the root changelog. In script mode
        	// each Liquibase run is preceded by a written set schema line. Otherwise the session's
        	// schema is switched before the update is applied.
        	if (isChangelogExists("beforeRootChangeLog.xml")) {
	        	if (writer != null) {
	            	writer.write("set schema '" + schemaName + "';" + System.getProperty("line.separator"));
	            	getBeforeLiquibase(connect).update(CONTEXT_UPDATE, writer);
	            } else {
	            	connect.createStatement().executeUpdate("set schema '" + schemaName + "'");
	            	getBeforeLiquibase(connect).update(CONTEXT_UPDATE);
	            }
        	}
            if (writer != null) {
            	writer.write("set schema '" + schemaName + "';" + System.getProperty("line.separator"));
            	getLiquibase(connect).update(CONTEXT_UPDATE, writer);
            } else {
            	connect.createStatement().executeUpdate("set schema '" + schemaName + "'");
            	getLiquibase(connect).update(CONTEXT_UPDATE);
            }
            log.info("updated schema '" + schemaName + "'in database '" + dbName + "' to version " + VERSION);
        } finally {
        	// The connection is committed if auto-commit is off and then closed, but it stays open
        	// if it is the shared admin connection.
        	if (connect != null)
        		if (!connect.equals(getAdminConnection())) {
        			if (!connect.getAutoCommit()) {
        				connect.commit();
        			}
        			connect.close();
        		}
        }
    }
	
	private Liquibase getBeforeLiquibase(Connection connection) throws LiquibaseException {
		return getLiquibase(connection, "beforeRootChangeLog.xml");
	}
	
	/**
     * проверка на наличие схемы
     * @param schema схема
     * @return true если существует
     */
    private boolean schemaExist(String schema) {
        // Only a count of exactly one in information_schema.schemata counts as existing. Errors
        // are logged and give false.
        try (PreparedStatement stmt = getAdminConnection().prepareStatement("select count(*) from information_schema.schemata where schema_name = ?")) {
            stmt.setString(1, schema);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next())
                	return  (1 == rs.getInt(1));
            }
        }
        catch (SQLException e) {
            log.throwing(PostgreSQLDatabaseManager.class.getName(), "schemaExist", e);
        }
        return false;
    }
    
    @Override
    public void createDatabase(String dbName, String userName, String password, Writer writer) throws SQLException, IOException {
    	if (schemaName == null || schemaName.isEmpty()) {
    		usage("schema name not specified");
    	}
    	// The existence checks run only when executing. In script mode the SQL is written without
    	// consulting the database.
    	if (writer == null) {
	        if (!databaseExist(dbName)) {
	            System.err.println("Unable to create schema in the database '" + dbName + "', because database does not exist");
	            System.exit(2);
	        }
	        if (schemaExist(schemaName)) {
	            System.err.println("Unable to create schema '" + schemaName + "' in the database '" + dbName + "', because schema already exist");
	            System.exit(2);
	        }
    	}
        if (isAdmin)
        	log.finest("creating user '" + userName + "' and schema '" + schemaName + "' in database '" + dbName);
        else
        	log.finest("creating schema '" + schemaName + "' in database '" + dbName);
        String[] sql = null;
        // With isAdmin, the user and its database grant are created first on the admin connection,
        // because the schema statement below connects as that user.
        if (isAdmin) {
        	sql = getCreateSQLAdmin(dbName, userName, password);
	        for (String s : sql) {
	            if (writer == null) {
	                try (Statement stmt = getAdminConnection().createStatement()) {
	                	try {
	                		stmt.executeUpdate(s);
	                	} catch (SQLException e) {
			                // Exceptions whose class simple name contains SybSQLWarning are
			                // swallowed; any other SQLException aborts the creation.
			                if (!e.getClass().getSimpleName().contains("SybSQLWarning"))
			                	throw e;
			            }
	                }
	            }
	            else
	                writer.write(s + ";" + System.getProperty("line.separator"));
	        }
        }
        sql = getCreateSQL(dbName, userName, password);
        // The schema itself is created over a connection opened with the user's credentials. No
        // connection is opened in script mode.
        Connection userConnection = writer == null ? getConnection(dbName, userName, password) : null;
        try {
	        for (String s : sql) {
	            if (writer == null) {
	                try (Statement stmt = userConnection.createStatement()) {
	                	try {
	                		stmt.executeUpdate(s);
	                	} catch (SQLException e) {
			                if (!e.getClass().getSimpleName().contains("SybSQLWarning"))
			                	throw e;
			            }
	                }
	            }
	            else
	                writer.write(s + ";" + System.getProperty("line.separator"));
	        }
        } finally {
	        if (userConnection != null)
        		if (!userConnection.equals(getAdminConnection())) {
        			if (!userConnection.getAutoCommit()) {
        				userConnection.commit();
        			}
        			userConnection.close();
        		}
        }
        // Only flushed; the Writer stays open for the caller.
        if (writer != null) {
            writer.flush();
        }
        if (isAdmin)
        	log.info("created user '" + userName + "' and schema '" + schemaName + "' in database '" + dbName);
        else
        	log.info("created schema '" + schemaName + "' in database '" + dbName);
    }
    
    @Override
    public void dropDatabase(String dbName, Writer writer) throws SQLException, IOException {
    	if (schemaName == null || schemaName.isEmpty()) {
    		usage("schema name not specified");
    	}
    	// A missing database or schema is only logged here, and the drop still goes ahead.
    	if (writer == null) { 
	        if (!databaseExist(dbName)) {
	            log.info("Unable to drop schema in the database '" + dbName + "', because database does not exist");
	        } else
	        if (!schemaExist(schemaName))
	            log.info("Unable to drop schema '" + schemaName + "' in the database '" + dbName + "', because schema does not exist");
    	}
        String[] sql = null;
        if (isAdmin) {
	        log.finest("dropping user '" + username + "' and schema '" + schemaName + "' in database '" + dbName);
	        sql = getDropSQLAdmin(dbName);
        } else {
        	log.finest("dropping schema '" + schemaName + "' in database '" + dbName + "'");
        	sql = getDropSQL(dbName);
        }
        // Every drop statement runs on the admin connection, in the order built above.
        for (String s : sql) {
	        if (writer == null) {
	        	Statement stmt = getAdminConnection().createStatement();
	        	try {
	        		// Statements starting with select run as queries and the rest as updates. A
	        		// failure other than SybSQLWarning is logged together with its SQL and
	        		// rethrown.
	        		if (s.startsWith("select"))
	        			stmt.executeQuery(s);
	        		else
	        			stmt.executeUpdate(s);
	        	} catch (SQLException e) {
	                if (!e.getClass().getSimpleName().contains("SybSQLWarning")) {
	                	log.severe("Erorr in query: " + s);
	                	throw e;
	                }
	            }
	        	stmt.close();
	        }
	        else
	        	writer.write(s + ";" + System.getProperty("line.separator"));
        }
        if (writer != null) {
        	writer.flush();
        }
        if (isAdmin)
        	log.info("dropped user '" + username + "' and schema '" + schemaName + "' in database '" + dbName);
        else
        	log.info("dropped schema '" + schemaName + "' in database '" + dbName + "'");
    }
    
    @Override
    public void initDatabase(String dbName, String userName, String password, Writer writer) throws SQLException, LiquibaseException, IOException {
    	if (schemaName == null || schemaName.isEmpty()) {
    		usage("schema name not specified");
    	}
        if (!databaseExist(dbName)) {
            System.err.println("Unable to initialize schema in the database '" + dbName + "', because database does not exist");
            System.exit(2);
        }
        if (!schemaExist(schemaName)) {
            System.err.println("Unable to initialize schema '" + schemaName + "' in the database '" + dbName + "', because schema does not exist");
            System.exit(2);
        }
        // Both branches open a user connection. When executing, the session is switched to the
        // schema and createTables runs on that connection. In script mode a set schema line goes
        // to the Writer and createTables also receives the connection.
        if (writer == null) {
            log.finest("initializing schema '" + schemaName + "' in database '" + dbName + "'");
            try (Connection userConnection = getConnection(dbName, userName, password)) {
            	userConnection.createStatement().executeUpdate("set schema '" + schemaName + "'");
                createTables(userConnection);
            }
            log.info("initialized schema '" + schemaName + "' in database '" + dbName + "'");
        } else {
            log.finest("initializing schema '" + schemaName + "' in database '" + dbName + "'");
            try (Connection userConnection = getConnection(dbName, userName, password)) {
            	writer.write("set schema '" + schemaName + "';" + System.getProperty("line.separator"));
                createTables(userConnection, writer);
            }
            log.info("initialized schema '" + schemaName + "' in database '" + dbName + "'");
        }
    }
    
	@Override
	public Connection getConnection(String dbName, String userName, String password) throws SQLException {
		// Connects to the superclass URL with the given credentials. dbName is not used, so the
		// database is whichever one the URL names.
		return DriverManager.getConnection(super.url, userName, password);
	}
	
	@Override
	protected Liquibase getLiquibase(Connection connection, String changeLog) throws LiquibaseException {
		Liquibase liquibase = super.getLiquibase(connection, changeLog);
		// Sets Liquibase's default schema so that objects without an explicit schema go into
		// schemaName.
		liquibase.getDatabase().setDefaultSchemaName(schemaName);
		return liquibase;
	}
}
