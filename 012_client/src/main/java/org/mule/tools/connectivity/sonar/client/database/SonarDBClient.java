package org.mule.tools.connectivity.sonar.client.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.mule.tools.connectivity.sonar.client.database.model.GlobalRoles;
import org.mule.tools.connectivity.sonar.client.database.model.Project;
import org.mule.tools.connectivity.sonar.client.database.model.ProjectRoles;
import org.mule.tools.connectivity.sonar.client.database.model.User;

/**
 * Wraps one JDBC connection to the SonarQube database. Every method runs on that connection, and
 * each ResultSet it returns is left open for the caller.
 */
public class SonarDBClient {
	
	/**
	 * This field is public and can be reassigned. Every method reads it at call time, so replacing
	 * it redirects all later calls.
	 */
	public Connection connection;
/**
 * Connects to the SonarDB
 * 
 * @param mysqlUrl
 * @param dbName
 * @param mysqlUser
 * @param mysqlPasswd
 * @throws SQLException
 */
public SonarDBClient(String mysqlUrl,String dbName, String mysqlUser, String mysqlPasswd) throws SQLException{
	connection =
		    DriverManager.getConnection("jdbc:mysql://" + 
		    		mysqlUrl +"/"+ dbName + "?user="+mysqlUser +"&" + "password=" 
		    		+mysqlPasswd + "");
}
/**
 * Checks Status of Connection
 * @throws SQLException
 */
public boolean ping() throws SQLException {
	// The JDBC timeout argument is in seconds, so this call can wait up to 500 seconds.
	return connection.isValid(500);
}
/**
 * Returns a List with all Users in SonarDB 
 * @return 
 * @throws SQLException
 */
public List<User> getUsers() throws SQLException{
	ResultSet rs = executeQuery("SELECT * FROM users;");
	return getUsers(rs);
	
}
/**
 * Returns A List with matching Users in SonarDB
 * @param u
 * @return
 * @throws SQLException
 */
public List<User> getUsers(User u) throws SQLException{
	// Both fields are substring-matched and joined by AND, so id "1" also matches ids 12 and 21. A
	// null id or email becomes the pattern "%null%".
	ResultSet rs = executePreparedQuery("SELECT * FROM users where id like ? and email like ?;",
			"%" + u.getId() + "%",
			"%" + u.getEmail() + "%");
	return getUsers(rs);
}
/**
 * Returns a List with the matching User
 * @param userEmail
 * @return
 * @throws SQLException
 */
public List<User> getUser(String userEmail) throws SQLException{
	// This is a substring match, so the list can hold several users or none. It is never null.
	ResultSet rs = executePreparedQuery("SELECT * FROM users where email like ?;",
			"%" + userEmail + "%");
	return getUsers(rs);
	
}
/**
 * Returns a list of every project in SonarDB
 * 
 * @return
 * @throws SQLException
 */
public List<Project> getProjects() throws SQLException {
	// Every filter is a literal, so the statement takes no parameters and runs unprepared.
	ResultSet rs = executeQuery(
			"SELECT * FROM resource_index where qualifier = 'TRK' and position = '0';");
	return getProjects(rs);
}
/**
 * Returns matching Projects in SonarDB
 *
 * @param p
 * @return
 * @throws SQLException
 */
public List<Project> getProjects(Project p) throws SQLException {
		// The name is lower-cased before matching kee, so a null name throws NullPointerException.
		// A default Project gives "%%" twice and matches every TRK row at position 0.
		ResultSet rs = executePreparedQuery(
				"SELECT * FROM resource_index where kee like ?"
				+ " and resource_id like ?"
				+ " and qualifier = 'TRK' and position = '0';",
				"%" + p.getName().toLowerCase() + "%",
				"%" + p.getResourceId() + "%");
		return getProjects(rs);
}
/**
 * Returns matching Projects in SonarDB based on resulting groupAndArtifact
 *
 * @param groupAndArtifact
 * @return
 * @throws SQLException
 */
public List<Project> getProjectsByGroupAndArtifact(String groupAndArtifact) throws SQLException {
		// This is an exact key match with no wildcards. Unlike the other project queries, it does
		// not filter on qualifier.
		ResultSet rs = executePreparedQuery(
				"SELECT ri.* FROM resource_index ri "
				 + "INNER JOIN projects p "
		         + "ON ri.resource_id = p.id "
		       	 + "WHERE p.kee = ?"
				 + " AND position = 0;",
				 groupAndArtifact);
		return getProjects(rs);
}
/**
 * Creates a list of projects by the ResultSet rs
 * @param rs
 * @return
 * @throws SQLException
 */
private List<Project> getProjects(ResultSet rs)
		throws SQLException {
	// This reads rs until it is exhausted, then closes its statement, and an empty result gives an
	// empty list. getInt turns a SQL NULL name_size into 0.
	List<Project> projectsList = new ArrayList<>();
	try (Statement statement = rs.getStatement()) {
		while (rs.next()) {
			Project p = new Project();

			p.setName(rs.getString("kee"));
			p.setResourceId(rs.getString("resource_id"));
			p.setNameSize(rs.getInt("name_size"));

			projectsList.add(p);
		}
	}

	return projectsList;
}
/**
 * Creates a list of Users by the ResultSet
 * @param rs
 * @return
 * @throws SQLException
 */
private List<User> getUsers(ResultSet rs)
		throws SQLException {
	// Columns are read by label, so a schema rename shows up here as an SQLException. The statement
	// of rs is closed once it is read.
	List<User> userList = new ArrayList<>();
	try (Statement statement = rs.getStatement()) {
		while (rs.next()) {
			User u = new User();

			u.setName(rs.getString("name"));
			u.setEmail(rs.getString("email"));
			u.setId(rs.getString("id"));
			u.setLogin(rs.getString("login"));

			userList.add(u);
		}
	}

	return userList;
}
/**
 * Creates a User in Database
 * @param name
 * @param lastname
 * @param email
 * @return affected Rows
 * @throws SQLException
 */
public Integer createUser(String name, String lastname, String email) throws SQLException {

	String query = "INSERT INTO `users` (`login`, `name`, `email`, `created_at`, `updated_at`,`active`) VALUES ("
			+ "?, ?, ?, ?, ?,'1');";
	Timestamp now = new Timestamp(System.currentTimeMillis());
	
	// Both arguments come from the same call, so login and name always hold the same "Name
	// Lastname" value.
	return executePreparedUpdate(query,
			getSonarUserName(name, lastname),
			getSonarUserName(name, lastname),
			email, now, now);
}
/**
 * Writes a global permission to the db
 * @param u
 * @param role
 * @return affected Rows
 * @throws SQLException
 */
public Integer addGlobalPermission(User u, GlobalRoles role) throws SQLException {
	// There is no existence check here, unlike addProjectPermission. Leaving resource_id out is
	// what makes the row global.
	return executePreparedUpdate("INSERT INTO `user_roles` (`user_id`, `role`) VALUES (?,?);",
			u.getId(), role.sqlname);
}

/**
 * Adds a Project Permission to a specific user.
 * if the permission already exists nothing happens.
 * 
 * @param u
 * @param p
 * @param role
 * @return affected Rows, or null if the permission already exists
 * @throws SQLException
 */
public Integer addProjectPermission(User u, Project p, ProjectRoles role) throws SQLException {
	// This returns null rather than 0 when the row already exists, so callers must check for null
	// before unboxing.
	if (userHasProjectPermission(u, p, role)) {
		return null;
	} else {
		return executePreparedUpdate("INSERT INTO `user_roles` (`user_id`,`role`,`resource_id`) VALUES (?,?,?);",
				u.getId(),
				role.sqlname,
				p.getResourceId());
	}
}
/**
 * get a ProjectPermissions from user on specific project with a specific role
 * @param u
 * @param p
 * @param role
 * @return
 * @throws SQLException
 */
public ResultSet getProjectPermission(User u, Project p, ProjectRoles role) throws SQLException{
	return executePreparedQuery("SELECT * FROM user_roles where "
			+ "user_id = ?"
			+ " and resource_id = ?"
			+ " and role = ?;",
			u.getId(), p.getResourceId(), role.sqlname);
}
/**
 * Checks if user has specific Project Permission
 * @param u
 * @param p
 * @param role
 * @return
 * @throws SQLException
 */
public boolean userHasProjectPermission(User u, Project p, ProjectRoles role) throws SQLException{
	// Returns true when at least one matching row exists; the statement is closed afterwards.
	ResultSet rs = getProjectPermission(u, p, role);
	try (Statement statement = rs.getStatement()) {
		return rs.next();
	}
}
/**
 * Excecutes Query and returns ResultSet
 * 
 * @param sqlquery
 * @return ResultSet
 * @throws SQLException
 */
public ResultSet executeQuery(String sqlquery) throws SQLException {
	Statement statement = connection.createStatement();
	return statement.executeQuery(sqlquery);
}
/**
 * Executes Query and returns Updated rows
 * 
 * @param sqlquery
 * @return number of updated rows
 * @throws SQLException
 */
public Integer executeUpdate(String sqlquery) throws SQLException {
	try (Statement statement = connection.createStatement()) {
		return statement.executeUpdate(sqlquery);
	}
}
/**
 * Executes a parameterized Query and returns ResultSet
 */
private ResultSet executePreparedQuery(String sqlquery, Object... params) throws SQLException {
	return prepareStatement(sqlquery, params).executeQuery();
}
/**
 * Executes a parameterized Query and returns Updated rows
 */
private Integer executePreparedUpdate(String sqlquery, Object... params) throws SQLException {
	try (PreparedStatement statement = prepareStatement(sqlquery, params)) {
		return statement.executeUpdate();
	}
}

private PreparedStatement prepareStatement(String sqlquery, Object... params) throws SQLException {
	PreparedStatement statement = connection.prepareStatement(sqlquery);
	// JDBC parameters are 1-based, so params[0] binds to the first "?". Arguments must follow the
	// order of the placeholders.
	for (int i = 0; i < params.length; i++) {
		statement.setObject(i + 1, params[i]);
	}
	return statement;
}
/**
 * Returns a formated String "Name Lastname"
 * 
 * @param name
 * @param lastname
 * @return
 */
public String getSonarUserName(String name, String lastname) {
	// Capitalises the first letter and lower-cases the rest of each part, so "aNNa" and "SMITH"
	// give "Anna Smith". An empty part makes substring(0, 1) throw
	// StringIndexOutOfBoundsException.
	return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase()
			+ " " + lastname.substring(0, 1).toUpperCase() + lastname.substring(1).toLowerCase();
}

}
