/*
 * Creates, drops, fills and upgrades a SQL Server schema for the platform, together with its
 * database user and server login. Most operations take an optional Writer: when it is null they
 * run against the server, otherwise they write SQL to it. Creating and dropping run the statement
 * arrays from getCreateSQL and getDropSQL on the admin connection. Filling and upgrading open a
 * user connection and call createTables or Liquibase. The fields schemaName, username, url and
 * log, and the properties read here, are inherited from DatabaseManager; the mastername property
 * is placed into the catalog paths under master.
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

public class MSSQLDatabaseManager extends DatabaseManager {
	/**
	 * Liquibase context name passed to both update runs in updateDatabase.
	 */
	private final static String CONTEXT_UPDATE = "update";

	
	MSSQLDatabaseManager(Connection connection) {
		super(connection);	
	}

	/**
	 * Builds the statements dropDatabase runs in order on the admin connection: switch to the
	 * database, empty the schema, drop the schema, drop the user, then switch to master and drop
	 * the login. The schema has to be emptied before DROP SCHEMA can succeed. The user is dropped
	 * after the schema because it was made the schema's owner in getCreateSQL. The existence
	 * guards let a statement do nothing when its object is already gone.
	 */
	protected String[] getDropSQL(String databaseName) {
		// The second batch loops while any view, procedure, function, trigger, default, foreign
		// key, primary key or table remains in the schema. Each pass drops one object through
		// sp_executesql. The ORDER BY ranks constraints before tables, and joins pobj to find
		// their parent table, so no table is dropped while a constraint still hangs on it.
		// Example: one view plus tables A and B, each with a primary key, and B holding a foreign
		// key to A, take six passes: the view, the foreign key, the two primary keys, then the two
		// tables.
		return new String[] { 
					"use " + databaseName,
					"declare @sql nvarchar(max) " +
				    "declare @schema nvarchar(max) "+
				    "set @schema = '" + schemaName +"' "+ 
				    "while (select count(*) "+
					"from sys.objects obj "+
					"inner join sys.schemas s on (s.schema_id=obj.schema_id) "+
					"where " +
					"s.name=Cast(@schema as nvarchar(max)) and " +
					"obj.type in ('V', 'P', 'FN', 'TR', 'D', 'F', 'PK', 'U') " +
				    ") > 0 begin "+					
					"select top 1 @sql = N' ' + " +
					"CASE obj.type " +
					"WHEN 'V' THEN 'DROP VIEW ' + QuoteName(@schema) + '.' + QuoteName(obj.name) " +
					"WHEN 'P' THEN 'DROP PROCEDURE ' + QuoteName(@schema) + '.' + QuoteName(obj.name) " +
					"WHEN 'FN' THEN 'DROP FUNCTION ' + QuoteName(@schema) + '.' + QuoteName(obj.name) " +
					"WHEN 'TR' THEN 'DROP TRIGGER ' + QuoteName(@schema) + '.' + QuoteName(obj.name) " +
					"WHEN 'D' THEN 'ALTER TABLE ' + QuoteName(@schema) + '.' + QuoteName(pobj.name) + ' DROP CONSTRAINT ' + QuoteName(obj.name) " +
					"WHEN 'F' THEN 'ALTER TABLE ' + QuoteName(@schema) + '.' + QuoteName(pobj.name) + ' DROP CONSTRAINT ' + QuoteName(obj.name) " +
					"WHEN 'PK' THEN 'ALTER TABLE ' + QuoteName(@schema) + '.' + QuoteName(pobj.name) + ' DROP CONSTRAINT ' + QuoteName(obj.name) " +
					"WHEN 'U' THEN 'DROP TABLE ' + QuoteName(@schema) + '.' + QuoteName(obj.name) " +
					"END + ' ' " +
					"from sys.objects obj " +
					"inner join sys.schemas s on (s.schema_id=obj.schema_id) " +
					"left outer join sys.objects pobj on (obj.parent_object_id=pobj.object_id) " +					
				    "where s.name=Cast(@schema as nvarchar(max)) and " +
				    "obj.type in ('V', 'P', 'FN', 'TR', 'D', 'F', 'PK', 'U') " +
				    "order by " +
				    "CASE obj.type " +
				    "when 'V' then 1 " +
				    "when 'P' then 2 " +
				    "when 'FN' then 3 " +
				    "when 'TR' then 4 " +
				    "when 'D' then 5 " +
				    "when 'F' then 6 " +
				    "when 'PK' then 7 " +
				    "else 99 " +
				    "end " +					
					"exec sp_executesql @sql " +
				    "end",					
				    "if exists (select 1 from sys.schemas where name = '" + schemaName + "')" +
				    "drop schema " + schemaName,
					"if exists (select 1 from sysusers where name = '" + username + "')" +
					"drop user " + username,
					"use master",
					"if exists (select 1 from master." + this.getProperties().getProperty("mastername")+ ".syslogins where name = '" + username + "') drop login " + username
		};
	}

	/**
	 * Returns the statements createDatabase runs in order. First it creates the login in master
	 * with databaseName as its default database. Then, inside the database, it creates the user
	 * for that login, adds it to db_owner, creates the schema owned by that user and makes it the
	 * user's default schema. Each create is guarded by an existence check, so a rerun skips
	 * objects already there. Single quotes in the password are doubled to stay inside the literal,
	 * so ab'c becomes ab''c. CREATE SCHEMA is wrapped in exec because it must open its own batch
	 * and here it follows an IF.
	 */
	protected String[] getCreateSQL(String databaseName, String username, String password) {		
		String[] sql = { 
						"use master",					
						"if not exists (select 1 from master." + this.getProperties().getProperty("mastername")+ ".syslogins where name = '" + username + "') "+
						"create login " + username + " with password='" + password.replace("'", "''") + "', DEFAULT_DATABASE=" + databaseName,						
						"use " + databaseName, 
						"if not exists (select 1 from sysusers where name = '" + username + "') create user " + username
						+ " FOR LOGIN " + username,
						"exec sp_addrolemember 'db_owner', '" + username+"'", 
						"if not exists (select 1 from sys.schemas where name = '" + schemaName + "')" +
						"exec('create schema " + schemaName + " AUTHORIZATION " + username + "')",
						"alter user " + username + " with default_schema = " + schemaName
			};
		return sql;
	}

	/**
	 * Connects to the configured url with the given credentials. databaseName is not used, which
	 * is why callers issue a use statement afterwards.
	 */
	public Connection getConnection(String databaseName, String username, String password) throws SQLException {
		return DriverManager.getConnection(url,username,password);
	}	

	
	/**
	 * Exits the JVM with status 2 if the database or schema is missing. Otherwise it applies
	 * beforeRootChangeLog.xml when that file is present, then the changelog chosen by
	 * getLiquibase.
	 */
	public void updateDatabase(String databaseName, String username,
			String password, Writer output) throws LiquibaseException,
			SQLException, IOException {
		if (schemaName == null || schemaName.isEmpty()){
			usage("schema name not specified");
		}
		
		if (!databaseExist(databaseName)){
			System.err.println("Unable to update schema in the database '"+databaseName+"', because database does not exist");
			System.exit(2);
		}
		if (!schemaExist(databaseName, schemaName)){
			System.err.println("Unable to update schema '"+schemaName+"' in the database '"+databaseName+"', because schema does not exist");
			System.exit(2);
		}
		
	
		log.finest("updating schema '"+schemaName+"' in database '" + databaseName + "' to current version");
		Connection connect = getConnection(username, username, password);
		try{
		 if(this.isChangelogExists("beforeRootChangeLog.xml")){
		    // Releasing locks first lets an update go ahead even if an earlier run left the
		    // Liquibase lock held.
		    this.getBeforeLiquibase(connect).forceReleaseLocks();
			if (output != null) {
				// With a Writer, the use line goes ahead of the Liquibase SQL so the written
				// script targets the right database.
				output.write("use "+ databaseName + ";" + System.getProperty("line.separator"));
				this.getBeforeLiquibase(connect).update(CONTEXT_UPDATE, output); 
			} else {
				// The live connection has to be switched to the database before Liquibase reads
				// its changelog table.
				connect.createStatement().executeUpdate("use "+ databaseName);			
				this.getBeforeLiquibase(connect).update(CONTEXT_UPDATE);
			 }
		 }
			getLiquibase(connect).forceReleaseLocks();
			if (output != null){
				output.write("use " + databaseName + ";" + System.getProperty("line.separator"));
				getLiquibase(connect).update(CONTEXT_UPDATE, output); 
			}
			else{
				connect.createStatement().executeUpdate("use "+ databaseName);			
			    getLiquibase(connect).update(CONTEXT_UPDATE);
			}
			log.info("updated schema '"+schemaName+"'in database '" + databaseName+ "' to version " + VERSION);

	
		} catch (IOException e) {
			log.severe(e.getLocalizedMessage());
		}finally{
			// Commit and close the user connection, but leave the shared admin connection open for
			// later calls.
			if (connect != null && !connect.equals(getAdminConnection())){
				if (!connect.getAutoCommit()){
					connect.commit();
				}
				
				connect.close();
			}
		}
	}

	/**
	 * Creates the schema's tables through createTables as the given user. It applies the same
	 * exit-with-status-2 checks as updateDatabase first. Without a Writer, the use statement runs
	 * on the connection; with one, it is written before whatever createTables writes. The
	 * connection is closed in both branches even if table creation fails.
	 */
	@Override
	public void initDatabase(String databaseName, String username,
			String password, Writer output) throws SQLException,
			LiquibaseException, IOException {

		if (schemaName == null || schemaName.isEmpty()){
			usage("schema name not specified");
		}
		
		if (!databaseExist(databaseName)){
			System.err.println("Unable to initialize schema in the database '"+databaseName+"', because database does not exist");
			System.exit(2);
		}
		if (!schemaExist(databaseName, schemaName)){
			System.err.println("Unable to initialize schema '"+schemaName+"' in the database '"+databaseName+"', because schema does not exist");
			System.exit(2);
		}
		if (output == null){
		
			log.finest("initializing schema '"+schemaName+"' in database '" + databaseName + "'");
			Connection userConnection = getConnection(databaseName, username, password);
			try {
				userConnection.createStatement().executeUpdate("use "+ databaseName);
				createTables(userConnection);
			} finally {				
				userConnection.close();
				
			}
			log.info("initialized schema '" + schemaName + "' in database '" + databaseName + "'");
		}
		else {
			log.finest("initializing schema '"+schemaName+"' in database '" + databaseName + "'");
			Connection userConnection = getConnection(databaseName, username, password);
			try {
				output.write("use "+ databaseName+ ";"+ System.getProperty("line.separator"));
				createTables(userConnection, output);
			} finally {				
				userConnection.close();
				
			}
			log.info("initialized schema '" + schemaName + "' in database '" + databaseName + "'");
		}
	}
	
	/**
	 * Checks existence of a database
	 * @param databaseName Database name
	 * @return true if there database
	 */
	public boolean databaseExist(String databaseName) {
		// Counts sysdatabases rows with this name and returns true only when there is exactly one.
		// Any SQLException is logged and returned as false, so a failed check looks the same as a
		// missing database.
		try{
            PreparedStatement ps = getAdminConnection().prepareStatement("select count(*) from master." + this.getProperties().getProperty("mastername")+ ".sysdatabases where name = ?");
            ps.setString(1, databaseName);
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    return false; 
                }
                return 1 == rs.getInt(1);
            } finally {
                rs.close();
            }	
		}catch(SQLException e){
			log.throwing(MSSQLDatabaseManager.class.getName(), "databaseExist", e);
			return false;
		}
		
	}

	protected Liquibase getLiquibase(Connection connection) throws LiquibaseException {
		String fileName = null;
		// choose the root changelog by the changesets already applied to the database
		Statement st = null;
		try{  
			st = connection.createStatement();
			ResultSet rs = st.executeQuery("select count(*) from DATABASECHANGELOG where ID='5.0.1.44-common'");
			if (rs.next()){
				int isExec = rs.getInt(1);
				if (isExec > 0)
					fileName = "rootChangeLog.xml";
				else{
					rs = st.executeQuery("select count(*) from DATABASECHANGELOG where ID='release 6.03.09'");
					if (rs.next()){
						isExec = rs.getInt(1);
						if (isExec > 0)
							fileName = "initialRootChangeLog.xml";
						else
							fileName = "initialRootChangeLog2.xml";
					}				
				}
			}

		}catch(SQLException e){			
			// A failing query, for example when the changelog table does not exist yet, is treated
			// like a database where neither changeset has run.
			fileName = "initialRootChangeLog2.xml";
		}finally{
			if (st != null)
				try{ st.close(); }catch(Exception e1) {};
		}
		
		if(!this.isChangelogExists(fileName)){
			// fall back to the main changelog when the chosen one is not available
			fileName = "rootChangeLog.xml";
		}
		Liquibase liquibase = super.getLiquibase(connection, fileName);
		liquibase.getDatabase().setDefaultSchemaName(schemaName);
		return liquibase;

	}
	/**
	 * Liquibase for beforeRootChangeLog.xml, built without the setDefaultSchemaName call that
	 * getLiquibase makes.
	 */
	private Liquibase getBeforeLiquibase(Connection connection) throws LiquibaseException {
		return super.getLiquibase(connection, "beforeRootChangeLog.xml");

	}

	/**
	 * Without a Writer, the drop script runs only when both the database and the schema exist;
	 * otherwise the missing one is logged and nothing is dropped. With a Writer, every statement
	 * is written with a trailing semicolon and no existence check is made.
	 */
	@Override
	public void dropDatabase(String databaseName, Writer output)
			throws SQLException, IOException {
		if (schemaName == null || schemaName.isEmpty()){
			usage("schema name not specified");
		}
		
				
		
		if (output == null) {
			
			if (databaseExist(databaseName) && schemaExist(databaseName, schemaName)){
				log.finest("dropping schema '"+schemaName+"' and user '"+username+"' in database '" + databaseName+"' and dropped login '"+username+"'");
				String[] sql = getDropSQL(databaseName);
				for (int i = 0; i < sql.length; i++) {
				    // Each statement gets a fresh Statement from the admin connection, so a batch
				    // that changes the current database, such as use master, carries over to the
				    // statements after it.
				    Statement stmt = getAdminConnection().createStatement(); 
				    try{
						if(sql[i].startsWith("select"))
						   stmt.executeQuery(sql[i]);
						else
						   stmt.executeUpdate(sql[i]);
				    }catch(SQLException e){
				    	// гасим ошибку - sybase в sql.exception указывает что это не исключение, а предупреждение...
				    	if (! e.getClass().getSimpleName().contains("SybSQLWarning")){ 	
				    	  log.severe("Erorr in query: "+sql[i]);
						  throw e;
					}
				    }
				    stmt.close();
				    
				}
				log.info("dropped schema '" + schemaName + "' and user '"+username+"' in database '"+ databaseName +"' and dropped login '"+username+"'");
			}else{
				if(! databaseExist(databaseName) )
					log.info("Unable to drop schema in the database '"+databaseName+"', because database does not exist");
				else
				if(!schemaExist(databaseName, schemaName))
					log.info("Unable to drop schema '"+schemaName+"' in the database '"+databaseName+"', because schema does not exist");
				
			}
		} else {
			log.finest("dropping schema '"+schemaName+"' and user '"+username+"' in database '" + databaseName+"' and dropped login '"+username+"'");
			String[] sql = getDropSQL(databaseName);
			for (int i = 0; i < sql.length; i++) {
				output.write(sql[i] + ";" + System.getProperty("line.separator"));
			}
			output.flush();
			log.info("dropped schema '" + schemaName + "' and user '"+username+"' in database '"+ databaseName +"' and dropped login '"+username+"'");
		}

	}

	/**
	 * Checks existence of a database schema
	 * @param databaseName Database name
	 * @param schema Schema name
	 * @return true if there schema
	 */
	private boolean schemaExist(String databaseName, String schema) {
		// Uses a three-part name so the check works from the admin connection whatever database it
		// is currently in. Exactly one match gives true; errors are logged and read as false.
		try{
			PreparedStatement ps = getAdminConnection().prepareStatement("select count(*) from "+ databaseName +".sys.schemas where name = ?");
			ps.setString(1, schema);
			ResultSet rs = ps.executeQuery();
			try{
				if (!rs.next()) {
					return false;
				}
				
				return 1 == rs.getInt(1);				
			} finally {
				rs.close();
			}	
		}catch(SQLException e){
			log.throwing(MSSQLDatabaseManager.class.getName(), "schemaExist", e);
			return false;
		}
		
	}

	
	/**
	 * Without a Writer, this exits with status 2 unless the database exists and the schema does
	 * not. It then runs getCreateSQL one statement at a time on the admin connection. With a
	 * Writer, it only writes the script, one semicolon-terminated line per statement, and makes no
	 * checks.
	 */
	public void createDatabase(String databaseName, String username,String password, Writer output) throws SQLException, IOException {
		 if (schemaName == null || schemaName.isEmpty()){
		    usage("schema name not specified");
		 }
		if (output == null) {
			
			if (! databaseExist(databaseName)){
				System.err.println("Unable to create schema in the database '"+databaseName+"', because database does not exist");
				System.exit(2);
			}
			if (schemaExist(databaseName, schemaName)){
				System.err.println("Unable to create schema '"+schemaName+"' in the database '"+databaseName+"', because schema already exist");
				System.exit(2);
			}
			
			log.finest("creating schema '"+schemaName+"' and user '"+username+"' in database '" + databaseName + "' and creating login '"+username+"'");
			String[] sql = getCreateSQL(databaseName,username, password);
			for (int i = 0; i < sql.length; i++) {
				Statement stmt = getAdminConnection().createStatement();
				try{
				    stmt.executeUpdate(sql[i]);
				}catch(SQLException e){
					// гасим ошибку - sybase в sql.exception указывает что это не исключение, а предупреждение...
			    	if (! e.getClass().getSimpleName().contains("SybSQLWarning")){
				       throw e;
			    	}
				}
				stmt.close();
			}
			log.info("created schema '" + schemaName + "' and user '"+username+"' in database '"+ databaseName +"' and created login '"+username+"'");
		} else {
			log.finest("creating schema '"+schemaName+"' and user '"+username+"' in database '" + databaseName + "' and creating login '"+username+"'");
			String[] sql = getCreateSQL(databaseName,username, password);
			for (int i = 0; i < sql.length; i++) {
				output.write(sql[i] + ";" + System.getProperty("line.separator"));
			}
			output.flush();
			log.info("created schema '" + schemaName + "' and user '"+username+"' in database '"+ databaseName +"' and created login '"+username+"'");
		}
	}
	
	
	
}
