/*
 * creates, drops, initialises and updates an application database and its user from the command
 * line, and leaves the SQL for each database product to subclasses. main reads flags and seven
 * positional arguments, opens an admin connection and picks a subclass from the server's product
 * name. It then fills url, username, schemaName and isAdmin and runs the chosen commands in the
 * fixed order drop, create, init, update. Create and drop SQL goes through execute, which either
 * runs it on the admin connection or writes it to a script, while the Liquibase helpers load
 * changelogs from the classpath.
 */
package ru.almevan.fa.platform.database;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

public abstract class DatabaseManager {
	private static final String CONTEXT_INIT = "init";
	private static final Properties properties = new Properties();
	static {
		try (InputStream in = DatabaseManager.class.getClassLoader().getResourceAsStream("database.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	/**
	 * declared after the static block because static initialisers run in text order; placed above
	 * it, this would read the still empty properties and get null.
	 */
	protected static final String VERSION = properties.getProperty("version");
	protected static final Logger log = Logger.getLogger(DatabaseManager.class.getName());

	/**
	 * execute runs the create and drop SQL on this connection; main opens and closes it, so the
	 * manager never closes it itself.
	 */
	private final Connection adminConnection;
	/**
	 * the constructor does not set these fields; main assigns them before any command, and a
	 * manager built another way keeps them null and false until they are set by hand, as
	 * ScriptTest does.
	 */
	protected String url;
	protected String username;
	protected String schemaName;
	protected boolean isAdmin; // the admin user is not the user, so the manager creates and drops the user too

	protected DatabaseManager(Connection adminConnection) {
		this.adminConnection = adminConnection;
	}

	protected Connection getAdminConnection() {
		return adminConnection;
	}

	protected Properties getProperties() {
		return properties;
	}

	/**
	 * System.exit(1) stops the JVM, so main can follow a usage call with code that assumes the
	 * arguments were valid.
	 */
	protected static void usage(String message) {
		System.err.println(message);
		System.err.println("usage: DatabaseManager [-d] [-c] [-i] [-u] [-s <schema>] [-o <sql file>] <driver> <url> <admin user> <admin password> <database> <user> <password>");
		System.exit(1);
	}

	protected abstract String[] getCreateSQL(String databaseName, String username, String password);

	protected abstract String[] getDropSQL(String databaseName);

	public abstract boolean databaseExist(String databaseName);

	public abstract void initDatabase(String databaseName, String username, String password, Writer output) throws SQLException, LiquibaseException, IOException;

	public abstract void updateDatabase(String databaseName, String username, String password, Writer output) throws LiquibaseException, SQLException, IOException;

	/**
	 * connects with the url that main stored and the given credentials.
	 */
	public Connection getConnection(String databaseName, String username, String password) throws SQLException {
		return DriverManager.getConnection(url, username, password);
	}

	public void createDatabase(String databaseName, String username, String password, Writer output) throws SQLException, IOException {
		log.finest("creating database '" + databaseName + "'");
		execute(getCreateSQL(databaseName, username, password), output);
		log.info("created database '" + databaseName + "'");
	}

	public void dropDatabase(String databaseName, Writer output) throws SQLException, IOException {
		log.finest("dropping database '" + databaseName + "'");
		execute(getDropSQL(databaseName), output);
		log.info("dropped database '" + databaseName + "'");
	}

	/**
	 * runs the statements on the admin connection, or writes them to output when it is given
	 */
	private void execute(String[] sql, Writer output) throws SQLException, IOException {
		// each statement gets its own Statement, closed before the next one; a failing statement
		// throws SQLException and the rest are not run.
		for (String s : sql) {
			if (output == null) {
				try (Statement stmt = adminConnection.createStatement()) {
					stmt.executeUpdate(s);
				}
			} else
				output.write(s + ";" + System.getProperty("line.separator"));
		}
		// flushed but not closed, because main's try block closes the writer after all commands
		// have written to it.
		if (output != null)
			output.flush();
	}

	protected boolean isChangelogExists(String changeLog) {
		// true when the changelog, such as rootChangeLog.xml, is on the classpath of this class's
		// loader.
		return DatabaseManager.class.getClassLoader().getResource(changeLog) != null;
	}

	protected Liquibase getLiquibase(Connection connection, String changeLog) throws LiquibaseException {
		// Liquibase reads the changelog from the classpath and picks its database dialect from the
		// connection's metadata.
		return new Liquibase(changeLog, new ClassLoaderResourceAccessor(),
			DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
	}

	protected Liquibase getLiquibase(Connection connection) throws LiquibaseException {
		return getLiquibase(connection, "rootChangeLog.xml");
	}

	protected void createTables(Connection connection) throws LiquibaseException {
		getLiquibase(connection).update(CONTEXT_INIT);
	}

	protected void createTables(Connection connection, Writer output) throws LiquibaseException {
		// the Writer form of update writes the SQL to output instead of applying it, which is how
		// -i with -o yields a script and leaves the server unchanged.
		getLiquibase(connection).update(CONTEXT_INIT, output);
	}

	public static void main(String[] args) throws Exception {
		// flags may appear anywhere among the arguments; whatever their order, the commands run
		// drop, create, init, update, so -i -c still creates before it initialises.
		boolean drop = false, create = false, init = false, update = false;
		String schema = null, outputFile = null;
		List<String> params = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-d": drop = true; break;
			case "-c": create = true; break;
			case "-i": init = true; break;
			case "-u": update = true; break;
			case "-s":
			case "-o":
				// -s or -o as the last argument has no value; usage exits, so args[++i] never
				// reads past the end.
				if (i + 1 == args.length)
					usage("no value after " + args[i]);
				else if (args[i].equals("-s"))
					schema = args[++i];
				else
					outputFile = args[++i];
				break;
			default: params.add(args[i]);
			}
		}
		// the positionals are driver, url, admin user, admin password, database, user and
		// password, in that order.
		if (params.size() != 7)
			usage("wrong number of arguments");
		if (!(drop || create || init || update))
			usage("no command given");
		String url = params.get(1), adminUser = params.get(2), database = params.get(4), user = params.get(5), password = params.get(6);
		// loads the driver class named by the first argument before DriverManager looks for one.
		Class.forName(params.get(0));
		// without -o the Writer is null, which try-with-resources skips on close, and every
		// command then acts on the server.
		try (Connection adminConnection = DriverManager.getConnection(url, adminUser, params.get(3));
				Writer output = outputFile == null ? null : new FileWriter(outputFile)) {
			String product = adminConnection.getMetaData().getDatabaseProductName();
			DatabaseManager manager;
			if (product.equals("PostgreSQL"))
				manager = new PostgreSQLDatabaseManager(adminConnection);
			else if (product.equals("Oracle"))
				manager = new OracleDatabaseManager(adminConnection);
			else
				manager = new MSSQLDatabaseManager(adminConnection);
			manager.url = url;
			manager.username = user;
			manager.schemaName = schema;
			// with admin postgres and user apptest, as in DatabaseManagerTest, isAdmin is true.
			manager.isAdmin = !adminUser.equals(user);
			if (drop)
				manager.dropDatabase(database, output);
			if (create)
				manager.createDatabase(database, user, password, output);
			if (init)
				manager.initDatabase(database, user, password, output);
			if (update)
				manager.updateDatabase(database, user, password, output);
		}
	}
}
