/*
 * Creates, drops, fills and upgrades the platform's Oracle user, where the databaseName argument
 * serves as both the user and its schema. getCreateSQL and getDropSQL return the statements for
 * creating and removing that user, and databaseExist looks it up in ALL_USERS on the admin
 * connection. initDatabase and updateDatabase open a user connection and set nls_length_semantics
 * to char in that session before calling createTables or Liquibase.
 */
package ru.almevan.fa.platform.database;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.Liquibase;
import liquibase.exception.LiquibaseException;

public class OracleDatabaseManager extends DatabaseManager {

	protected OracleDatabaseManager(Connection connection) {
		super(connection);	
	}
	
	/**
	 * Creates a user named databaseName with unlimited quota on its default tablespace, then
	 * grants it a fixed set of create privileges, session rights and SELECT_CATALOG_ROLE. The
	 * tablespaces come from the defaulttablespace and temptablespace properties and fall back to
	 * users and temp when those are unset. The password is double-quoted, so Oracle keeps its case
	 * as written.
	 */
	protected String[] getCreateSQL(String databaseName,String username, String password) {
		String defaultTableSpace = getProperties().getProperty("defaulttablespace")!=null?getProperties().getProperty("defaulttablespace"):"users";
		String tempTableSpace = getProperties().getProperty("temptablespace")!=null?getProperties().getProperty("temptablespace"):"temp";
		
		String[] sql = {
				"CREATE USER " + databaseName + " IDENTIFIED BY \"" + password +
				                       "\" DEFAULT TABLESPACE " + defaultTableSpace +" QUOTA UNLIMITED ON " + defaultTableSpace + " TEMPORARY TABLESPACE "+tempTableSpace,
				"GRANT CREATE PROCEDURE TO " + databaseName,
				"GRANT CREATE RULE TO " + databaseName,
				"GRANT CREATE RULE SET TO " + databaseName,
				"GRANT CREATE SEQUENCE TO " + databaseName,
				"GRANT CREATE SESSION TO " + databaseName,
		        "GRANT CREATE SYNONYM TO " + databaseName,
		        "GRANT CREATE TABLE TO " + databaseName,
		        "GRANT CREATE TRIGGER TO " + databaseName,
		        "GRANT CREATE TYPE TO " + databaseName,
		        "GRANT CREATE VIEW TO " + databaseName,
		        "GRANT SELECT_CATALOG_ROLE TO " + databaseName,
		        };
		    
		    
				
		return sql;
	
	}

	/**
	 * A single PL/SQL block that does nothing unless a user named databaseName, in upper or lower
	 * case, exists. If one does, it revokes all privileges and ignores the error bound to
	 * privileges_not_granted, so a user without grants does not abort the drop. It then kills each
	 * of the user's sessions, sleeps 120 seconds with DBMS_LOCK.SLEEP, and drops the user with
	 * CASCADE, which also removes the objects it owns.
	 */
	protected String[] getDropSQL(String databaseName) {
		return new String[]{ "DECLARE\n"+
				                 "CountUser   NUMBER;\n"+
				                 "CURSOR sessions_cur IS\n"+
				                 "SELECT CAST(sid AS VARCHAR2(50)) as sid, CAST(serial# AS VARCHAR2(50)) serial\n"+
				                 "FROM v$session WHERE USERNAME = UPPER('"+ databaseName +"') OR USERNAME = LOWER('" + databaseName + "');\n"+
				                 "privileges_not_granted EXCEPTION;\n"+
				                 "PRAGMA EXCEPTION_INIT (privileges_not_granted, -1952);\n"+
				                 "BEGIN\n"+
				                 "    SELECT COUNT(1) INTO CountUser FROM ALL_USERS\n"+
				                 "     WHERE USERNAME = UPPER('"+ databaseName +"') OR USERNAME = LOWER('" + databaseName + "');\n"+
				                 "    IF (CountUser > 0) THEN\n"+ "    BEGIN\n"+
				                 "            EXECUTE IMMEDIATE 'REVOKE ALL PRIVILEGES FROM "+ databaseName +"';\n"+
				                 "    EXCEPTION\n"+
				                 "        WHEN privileges_not_granted THEN NULL;\n"+
				                 "    END;\n"+
				                 "        FOR sessions_rec IN sessions_cur\n"+
				                 "        LOOP\n"+
				                 "            EXECUTE IMMEDIATE 'ALTER SYSTEM KILL SESSION ''' || sessions_rec.sid || ',' || sessions_rec.serial || ''' IMMEDIATE';\n"+
				                 "        END LOOP;\n"+
				                 "        DBMS_LOCK.SLEEP(120);\n"+
				                 "        EXECUTE IMMEDIATE 'DROP USER "+  databaseName + " CASCADE';\n"+
				                 "    END IF;\n"+
				                 "END;"
		};
	}
	
	/**
	 * Checks both cases because unquoted Oracle names are stored in upper case. It returns true
	 * only when exactly one row matches; an SQLException is logged and gives false.
	 */
	public boolean databaseExist(String databaseName) {
		try{
            PreparedStatement ps = getAdminConnection().prepareStatement("SELECT COUNT(*)  FROM ALL_USERS WHERE USERNAME = UPPER(?) OR USERNAME = LOWER(?)");
            ps.setString(1, databaseName);
            ps.setString(2, databaseName);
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
			log.throwing(OracleDatabaseManager.class.getName(), "databaseExist", e);
			return false;
		}
	}
	
	
	
	/**
	 * With nls_length_semantics set to char, column lengths in the created tables count characters
	 * rather than bytes. The connection is closed even if createTables fails. No existence check
	 * is made before the tables are created.
	 */
	public void initDatabase(String databaseName, String username,String password, Writer output) throws SQLException, LiquibaseException, IOException {
		if (output == null) {
			
			log.finest("initializing database '" + databaseName + "'");
			Connection userConnection = getConnection(databaseName, username, password);
			Statement stmt = userConnection.createStatement();
			try {
				stmt.executeUpdate("alter session set nls_length_semantics = char");
				createTables(userConnection);
			} finally {				
				userConnection.close();
				
			}
			log.info("initialized database '" + databaseName + "'");
		} else {
			log.finest("initializing database '" + databaseName + "'");
			Connection userConnection = getConnection(databaseName, username, password);
			Statement stmt = userConnection.createStatement();
			try {
				stmt.executeUpdate("alter session set nls_length_semantics = char");
				createTables(userConnection, output);
			} finally {				
				userConnection.close();
				
			}
			log.info("initialized database '" + databaseName + "'");
		}
	}
	
	/**
	 * Applies beforeRootChangeLog.xml when present, then the main changelog. Before each run it
	 * releases Liquibase locks and sets nls_length_semantics to char. With a Writer, Liquibase
	 * writes its SQL there instead of running it, but the lock release and session setting still
	 * go to the server.
	 */
	public void updateDatabase(String databaseName, String username,String password, Writer output) throws LiquibaseException, SQLException, IOException {

			
			log.finest("updating database to current version");
			Connection connect = getConnection(username, username, password);
			Statement stmt = connect.createStatement();
			try{
			 if(this.isChangelogExists("beforeRootChangeLog.xml")){
				this.getBeforeLiquibase(connect).forceReleaseLocks();
				stmt.executeUpdate("alter session set nls_length_semantics = char");
				if (output != null) {
					this.getBeforeLiquibase(connect).update("update", output); 
					
				} else {
					
					this.getBeforeLiquibase(connect).update("update");
				 }
			 }
				getLiquibase(connect).forceReleaseLocks();
				stmt.executeUpdate("alter session set nls_length_semantics = char");
				if (output != null) 
					getLiquibase(connect).update("update", output); 
				else 	
			        getLiquibase(connect).update("update");
				log.info("updated database to version " + VERSION);

		
			} finally {
			    
				// Commit when auto-commit is off and close the connection, unless it is the shared
				// admin connection.
				if (connect != null && !connect.equals(getAdminConnection())){
					if (!connect.getAutoCommit()){
						connect.commit();
					}
					
					connect.close();
				}
			}
	
	}
	/**
	 * Liquibase bound to beforeRootChangeLog.xml, used for the first update pass.
	 */
	private Liquibase getBeforeLiquibase(Connection connection) throws LiquibaseException {
		return super.getLiquibase(connection, "beforeRootChangeLog.xml");

	}
}
