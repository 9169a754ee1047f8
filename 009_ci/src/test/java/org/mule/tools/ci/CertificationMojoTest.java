/*
 * Runs the certification goal end to end. Each run writes a connector config, feeds a menu option
 * on standard input, sets the two config paths by reflection and executes the goal. Option 1
 * creates or updates the main Jenkins job, option 2 builds a temporary job and deletes it, and
 * option 3 creates a Sonar user with project roles; an option outside 0 to 3 does nothing. Results
 * are read back from the Jenkins server's job configs and event history, and by querying the Sonar
 * database directly. Server state and database rows outlive each test, so every instance makes its
 * names unique with a nanoTime suffix.
 */
package org.mule.tools.ci;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import standin.jenkins.JenkinsServer;

/**
 * Runs the goal against the Jenkins stand-in, the Sonar schema in MariaDB and the distributions
 * folder (stubs/webdav/distributions.sh ci-user jenkins-pw) that .ci/run starts.
 */
public class CertificationMojoTest {

    /**
     * A class rule, so the folder outlives single tests and holds the Jenkins jobs folder and
     * jenkins.json created once in startJenkins.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static JenkinsServer jenkins;
    private static File jenkinsConfig;

    /**
     * JUnit creates a fresh instance for each test, so each test gets its own connector name, job
     * name and email.
     */
    private final String suffix = Long.toString(System.nanoTime());
    private final String email = "anna." + suffix + "@acme.test";
    private final String connector = "Ledger Connector " + suffix;
    private final String job = "ledger-connector-" + suffix;

    @BeforeClass
    public static void startJenkins() throws Exception {
        // Port 0 lets the server pick a free port, and its URL is then written into jenkins.json.
        jenkins = new JenkinsServer(0, "ci@acme.test", "jenkins-pw", folder.newFolder("jobs"));
        // The database settings match sonarDb, so the goal and the test's queries hit the same
        // schema.
        jenkinsConfig = write("jenkins.json", "{\"jenkins\": {\"url\": \"" + jenkins.getUrl() + "\", \"user\": \"ci-user\", \"email\": \"ci@acme.test\","
                + " \"password\": \"jenkins-pw\"}, \"sonarDbConfig\": {\"url\": \"127.0.0.1:3306\", \"schema\": \"cb-ci-muleconn\","
                + " \"username\": \"root\", \"password\": \"\"}}");
    }

    @AfterClass
    public static void stopJenkins() {
        jenkins.stop();
    }

    @Before
    public void credentials() throws Exception {
        // Rewritten before every test; the connector's credentials step names this file, and step
        // 1 checks its Base64-encoded contents.
        write("automation-credentials.properties", "password=s3cret\n");
    }

    private static File write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The connector config is rewritten on every run, so a second run with a different
     * cloudhubEnabled changes only that flag.
     */
    private void run(String option, boolean cloudhubEnabled) throws Exception {
        File connectorConfig = write("connector.json", "{\"git\": {\"repository\": \"git@github.com:acme/crm.git\", \"branch\": \"develop\"},"
                + " \"connectorInfo\": {\"name\": \"" + connector + "\", \"version\": \"1.0.0\"},"
                + " \"ownerInfo\": {\"name\": \"anna\", \"lastname\": \"SMITH\", \"email\": \"" + email + "\"},"
                + " \"steps\": [{\"type\": \"Maven\", \"value\": \"clean install\", \"properties\": {\"jvmOpts\": \"-Xmx1g\"}},"
                + " {\"type\": \"shell\", \"value\": \"echo a && echo b\"}, {\"type\": \"gradle\", \"value\": \"build\"},"
                + " {\"type\": \"credentials\", \"value\": \"automation-credentials.properties\", \"properties\": {\"destinyLocation\": \"src/test/resources\"}}],"
                + " \"testingConfiguration\": \"-Dtest=AllTests\", \"minMuleVersion\": \"3.6.0\", \"cloudhubEnabled\": " + cloudhubEnabled + "}");
        // The option is supplied as one newline-terminated line before the goal starts, replacing
        // standard input for the rest of the JVM.
        System.setIn(new ByteArrayInputStream((option + "\n").getBytes(StandardCharsets.UTF_8)));
        CertificationMojo goal = new CertificationMojo();
        // Only the two config paths are injected; everything else the goal uses comes from the two
        // JSON files.
        for (String[] value : new String[][] {{"jenkinsConfigPath", jenkinsConfig.getPath()}, {"connectorConfigPath", connectorConfig.getPath()}}) {
            Field field = CertificationMojo.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            field.set(goal, value[1]);
        }
        goal.execute();
    }

    /** Each build step of the job as "maven: goals", "maven jvm: options" or "shell: command". */
    private List<String> steps(String config) throws Exception {
        // Takes the first builders element of the job XML, whose child elements are the build
        // steps in order.
        Element builders = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(config)))
                .getElementsByTagName("builders").item(0);
        List<String> steps = new ArrayList<>();
        for (Node step = builders.getFirstChild(); step != null; step = step.getNextSibling()) {
            // A Maven step gives one entry, plus a second when it has jvmOptions; any other
            // element is read as a shell step. Whitespace text nodes are skipped by the instanceof
            // check. For example, the first connector step yields "maven: clean install" and
            // "maven jvm: -Xmx1g".
            if (step instanceof Element && "hudson.tasks.Maven".equals(step.getNodeName())) {
                steps.add("maven: " + ((Element) step).getElementsByTagName("targets").item(0).getTextContent());
                if (((Element) step).getElementsByTagName("jvmOptions").getLength() > 0) {
                    steps.add("maven jvm: " + ((Element) step).getElementsByTagName("jvmOptions").item(0).getTextContent());
                }
            } else if (step instanceof Element) {
                steps.add("shell: " + ((Element) step).getElementsByTagName("command").item(0).getTextContent());
            }
        }
        return steps;
    }

    private static Connection sonarDb() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/cb-ci-muleconn?user=root&password=");
    }

    /**
     * Binds the parameters by 1-based index and returns the first column of the first row, so it
     * only suits queries that always return one row, like COUNT.
     */
    private int count(String sql, String... parameters) throws Exception {
        try (Connection db = sonarDb(); PreparedStatement query = db.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                query.setString(i + 1, parameters[i]);
            }
            ResultSet rows = query.executeQuery();
            rows.next();
            return rows.getInt(1);
        }
    }

    /**
     * Step 3 finds the project by its lowercased connector name, so the row's kee holds that name
     * with the TRK qualifier.
     */
    private void sonarProject() throws Exception {
        try (Connection db = sonarDb(); PreparedStatement insert = db.prepareStatement(
                "INSERT INTO resource_index (kee, position, name_size, resource_id, root_project_id, qualifier) VALUES (?, 0, ?, ?, ?, 'TRK')")) {
            insert.setString(1, connector.toLowerCase());
            insert.setInt(2, connector.length());
            // The remainder keeps the id below one billion; for example, 123456789012345 gives
            // 789012345.
            insert.setLong(3, System.nanoTime() % 1000000000L);
            insert.setLong(4, 1);
            insert.executeUpdate();
        }
    }

    @Test
    public void step1CreatesTheMainJobWithItsStepsInOrder() throws Exception {
        run("1", true);

        // The main job is named after the job prefix plus a hyphen and the connector version.
        String config = jenkins.getConfig(job + "-1.0.0");
        assertTrue(config.contains("<url>git@github.com:acme/crm.git</url>") && config.contains("<name>develop</name>"));
        assertTrue(config.contains("<name>" + connector + "-group</name>") && config.contains("<member>" + email + "</member>"));
        assertTrue(config.contains("<spec>H H * * *</spec>"));
        // %1$s is the distribution name, used twice in each template.
        String unzip = "shell: if [ \\! -d %1$s ]\nthen\nunzip /private/muleconn/mules/%1$s.zip\nfi\n";
        String test = "maven: org.jacoco:jacoco-maven-plugin:0.7.2.201409121644:prepare-agent test -Dtest=AllTests -Ddeploymentprofile=local"
                + " -Dmuledirectory=%1$s -Dsurefire.reportNameSuffix=%1$s";
        List<String> steps = steps(config);
        // The credentials step is taken from the job itself because its encoded text is checked on
        // its own below.
        String credentials = steps.get(3);
        // Expected order: the connector's own steps, where the gradle step adds nothing; an unzip
        // for each distribution from 3.6.2 on for minimum version 3.6.0; a package without tests;
        // a test run per distribution; the CloudHub test; and finally Sonar.
        assertEquals(asList("maven: clean install", "maven jvm: -Xmx1g", "shell: echo a && echo b", credentials,
                String.format(unzip, "mule-ee-distribution-standalone-3.6.2"), String.format(unzip, "mule-ee-distribution-standalone-3.7.0"),
                "maven: clean package -DskipTests",
                String.format(test, "mule-ee-distribution-standalone-3.6.2"), String.format(test, "mule-ee-distribution-standalone-3.7.0"),
                "maven: test -Dtest=AllTests -Dmavenlocalrepo=/home/jenkins/.m2 -Dm2home=/opt/maven/latest -Ddeploymentprofile=cloudhub"
                        + " -Dcloudhubuser=${cloudhubuser} -Dcloudhubpassword=${cloudhubpassword} -Dsurefire.reportNameSuffix=cloudhub",
                "maven: " + CertificationMojo.SONAR_SONAR_MVN_GOAL), steps);
        // The shell step decodes the file's Base64 text into destinyLocation joined with the file
        // name.
        assertTrue(credentials, credentials.contains(Base64.getEncoder().encodeToString("password=s3cret\n".getBytes(StandardCharsets.UTF_8)))
                && credentials.contains("base64 -d > 'src/test/resources/automation-credentials.properties'"));

        // without CloudHub its step is left out, and a second run updates the job
        run("1", false);
        // The comparison uses the first run's step count minus the one CloudHub step.
        assertEquals(steps.size() - 1, steps(jenkins.getConfig(job + "-1.0.0")).size());
        assertTrue(jenkins.getHistory().contains("updated " + job + "-1.0.0"));
        // Option 1 never creates the throwaway job.
        assertNull(jenkins.getConfig(job + "-to-delete"));
    }

    @Test
    public void step2BuildsAThrowAwayJobAndDeletesIt() throws Exception {
        run("2", true);

        List<String> history = jenkins.getHistory();
        // The history is shared by all tests, so this test's events are located from its own
        // creation event and must follow it directly.
        int created = history.indexOf("created " + job + "-to-delete");
        assertEquals(asList("created " + job + "-to-delete", "built " + job + "-to-delete #1: SUCCESS", "deleted " + job + "-to-delete"),
                history.subList(created, created + 3));
        assertNull(jenkins.getConfig(job + "-to-delete"));
        // Option 2 leaves no main job behind.
        assertNull(jenkins.getConfig(job + "-1.0.0"));
    }

    @Test
    public void step3CreatesTheSonarUserOnceAndGrantsItsRolesOnce() throws Exception {
        // The project row must exist before option 3 runs, otherwise the goal fails as the next
        // test shows.
        sonarProject();
        run("3", true);
        // A second run checks that the user and its roles are not added twice.
        run("3", true);

        // Name and login both hold first and last name, capitalized and joined by a space.
        assertEquals(1, count("SELECT COUNT(*) FROM users WHERE email = ? AND name = 'Anna Smith' AND login = 'Anna Smith'", email));
        String roles = "SELECT COUNT(*) FROM user_roles r JOIN users u ON r.user_id = u.id WHERE u.email = ? AND r.role IN ('codeviewer', 'user')"
                + " AND r.resource_id = (SELECT resource_id FROM resource_index WHERE kee = ?)";
        // Exactly two roles, codeviewer and user, each on the project's resource id found through
        // the lowercased name.
        assertEquals(2, count(roles, email, connector.toLowerCase()));
        // Option 3 creates no Jenkins job.
        assertNull(jenkins.getConfig(job + "-1.0.0"));
    }

    @Test
    public void step3FailsWhenTheProjectIsNotInSonar() throws Exception {
        try {
            // No project row is inserted here, so the fresh connector name is missing from Sonar.
            run("3", true);
            fail("permissions granted on a missing project");
        } catch (MojoExecutionException e) {
            assertEquals("Project with \"" + connector + "\" name, doesn't exist, please check if project name is written correctly"
                    + " or the project exist in Sonar DB", e.getMessage());
        }
    }

    @Test
    public void anOptionOutsideZeroToThreeRunsNothing() throws Exception {
        // Counting before the run makes the check independent of events left by other tests.
        int events = jenkins.getHistory().size();
        run("7", true);

        assertEquals(events, jenkins.getHistory().size());
        // No Sonar user was created either.
        assertEquals(0, count("SELECT COUNT(*) FROM users WHERE email = ?", email));
    }
}
