/*
 * Integration tests of SonarDBClient against a local database. One test wraps the client's
 * connection to check that every statement opened by the client's calls is closed; the other
 * checks that granting the same permission twice inserts it only once. schema() prepares the
 * tables once, before any test runs.
 */
package org.mule.tools.connectivity.sonar.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tools.connectivity.sonar.client.database.model.Project;
import org.mule.tools.connectivity.sonar.client.database.model.ProjectRoles;
import org.mule.tools.connectivity.sonar.client.database.model.User;

/**
 * Runs on MariaDB (127.0.0.1:3306, root, no password), in a schema of its own with the tables of
 * the Sonar schema that .ci/run loads (stubs/sonar-db/schema.sql).
 */
public class SonarDBClientTest {

	private static final String SCHEMA = "sonar-client-test";

	/**
	 * JUnit creates a new instance for each test, so each test gets its own numeric id. The id is
	 * used as user id, resource id and inside the email, which keeps a test's rows apart from
	 * those left by earlier runs.
	 */
	private final String id = Long.toString(System.nanoTime() % 1000000000L);

	@BeforeClass
	public static void schema() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root&password=");
				Statement statement = db.createStatement()) {
			statement.execute("CREATE DATABASE IF NOT EXISTS `" + SCHEMA + "`");
			for (String table : new String[] { "users", "resource_index", "user_roles" }) {
				// CREATE TABLE ... LIKE copies only the structure of each table from the other
				// schema, never its rows. IF NOT EXISTS lets reruns keep the tables and the rows
				// they already hold.
				statement.execute("CREATE TABLE IF NOT EXISTS `" + SCHEMA + "`." + table + " LIKE `cb-ci-muleconn`." + table);
			}
		}
	}

	@Test
	public void closesEveryStatementItOpens() throws Exception {
		SonarDBClient client = new SonarDBClient("127.0.0.1:3306", SCHEMA, "root", "");
		Connection connection = client.connection;
		List<Statement> statements = new ArrayList<>();
		// Forwards every call to the real connection and records each Statement that comes back,
		// whether from createStatement or prepareStatement.
		client.connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(connection, args);
					if (result instanceof Statement) {
						statements.add((Statement) result);
					}
					return result;
				});
		String email = "owner." + id + "@acme.test";
		client.createUser("anna", "smith", email);
		User user = client.getUser(email).get(0);
		client.getProjects();
		client.addProjectPermission(user, new Project().setResourceId(id), ProjectRoles.BROWSE);

		// The four client calls are expected to open five statements in all; if the client changes
		// how many statements it uses, this number must change with it.
		assertEquals(5, statements.size());
		for (Statement statement : statements) {
			assertTrue(statement.isClosed());
		}
		connection.close();
	}

	@Test
	public void findsAnExistingPermissionInTheSchemaItWasGiven() throws Exception {
		SonarDBClient client = new SonarDBClient("127.0.0.1:3306", SCHEMA, "root", "");
		User user = new User().setId(id);
		Project project = new Project().setResourceId(id);

		assertEquals(Integer.valueOf(1), client.addProjectPermission(user, project, ProjectRoles.SEE_SOURCE_CODE));
		// The second, identical grant is expected to return null, because the row already exists
		// in the schema passed to the constructor.
		assertNull(client.addProjectPermission(user, project, ProjectRoles.SEE_SOURCE_CODE));
		client.connection.close();
	}
}
