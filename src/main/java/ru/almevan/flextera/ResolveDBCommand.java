/*
 * Writes a flag string into dbcommand.txt in the working directory, replacing any earlier file. It
 * connects with the driver, URL, user and password taken from the first four arguments. It writes
 * -u when a Liquibase changelog table exists, -i when none does, and -c -i on a SQLException.
 */
package ru.almevan.flextera;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ResolveDBCommand {
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		String resFileName = "dbcommand.txt";
		File resFile = new File(resFileName);
		if (resFile.exists()) {
			System.out.println("delete " + resFile.getAbsolutePath());
			resFile.delete();
		}
		String driver = args[0];
		String url = args[1];
		String user = args[2];
		String passwd = args[3];
		String command = "";
		try {
			Class.forName(driver);
			Connection con = DriverManager.getConnection(url, user, passwd);
			DatabaseMetaData md = con.getMetaData();
			// The case of the table name follows how the database stores unquoted identifiers, so
			// the lookup matches in lowercase or uppercase catalogs.
			ResultSet resultSet = md.getTables(null, null, md.storesLowerCaseIdentifiers() ? "databasechangelog" : "DATABASECHANGELOG", new String[] {"TABLE"});
			if (resultSet.next()) {
				command = "-u";
			} else {
				command = "-i";
			}
			resultSet.close();
			con.close();
		} catch (SQLException e) {
			command = "-c -i";
		}
		FileWriter wrt = new FileWriter(resFile);
		wrt.write(command);
		wrt.close();
	}
}
