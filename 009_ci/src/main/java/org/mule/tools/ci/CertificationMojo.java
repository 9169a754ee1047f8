/*
 * Sets up a connector's CI in Jenkins and Sonar from two config files, running whichever steps the
 * operator picks from a numbered prompt on standard input. execute reads both configs, opens the
 * Jenkins client and Mule version retriever into shared fields, then runs, in this order, a
 * temporary Sonar build job, Sonar user creation, Sonar permission grants and the main daily
 * Jenkins job. Each step method checks the single chosen option through shouldRun and returns at
 * once when not selected. Option 0 selects every step.
 */
package org.mule.tools.ci;

import com.offbytwo.jenkins.JenkinsServer;
import com.offbytwo.jenkins.model.Build;
import com.offbytwo.jenkins.model.BuildResult;
import com.offbytwo.jenkins.model.JobWithDetails;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.mule.tools.ci.model.build.ConnectorConfig;
import org.mule.tools.ci.model.build.Step;
import org.mule.tools.ci.model.server.Jenkins;
import org.mule.tools.ci.model.server.JenkinsConfig;
import org.mule.tools.connectivity.jenkins.client.PlanBuilder;
import org.mule.tools.connectivity.jenkins.client.models.properties.SecurityGroupProperty;
import org.mule.tools.connectivity.jenkins.client.models.scm.GithubSCM;
import org.mule.tools.connectivity.jenkins.client.models.step.CredentialsStep;
import org.mule.tools.connectivity.jenkins.client.models.step.MavenStep;
import org.mule.tools.connectivity.jenkins.client.models.step.ShellStep;
import org.mule.tools.connectivity.jenkins.client.models.triggers.TimeTrigger;
import org.mule.tools.connectivity.jenkins.client.retrievers.WebDavMuleVersionsRetriever;
import org.mule.tools.connectivity.jenkins.client.xmlBuilder.JenkinsConfigBuilder;
import org.mule.tools.connectivity.sonar.client.database.SonarDBClient;
import org.mule.tools.connectivity.sonar.client.database.model.Project;
import org.mule.tools.connectivity.sonar.client.database.model.ProjectRoles;
import org.mule.tools.connectivity.sonar.client.database.model.User;

/**
 * requiresProject = false lets the goal run without a pom, since all input comes from the two
 * config paths.
 */
@Mojo(name = "automation", requiresProject = false)
@Execute(goal = "automation")
public class CertificationMojo extends AbstractMojo {

    /**
     * Maven goal used as the last step of both generated jobs to publish analysis to Sonar.
     */
    public static final String SONAR_SONAR_MVN_GOAL = "org.codehaus.mojo:sonar-maven-plugin:2.6:sonar";
    public static final String GITHUB_CONNECTORS_CERT_CI_CREDENTIALS = "<jenkins-credentials-id>";
    /**
     * Jenkins cron syntax: the H fields hash the minute and hour per job, so each job fires once a
     * day at a job-specific time.
     */
    public static final String CHRON_EXP_EVERY_DAY = "H H * * *";

    /**
     * Set by execute before any step runs; the step methods read these fields instead of taking
     * them as arguments, so they must not be called before execute assigns them.
     */
    JenkinsServer jenkinsServer;
    WebDavMuleVersionsRetriever muleVersionRetriever;

    @Parameter(property = "jenkinsConfigPath", required = true)
    protected String jenkinsConfigPath;

    @Parameter(property = "connectorConfigPath", required = true)
    protected String connectorConfigPath;


    /**
     * Any MojoFailureException or MojoExecutionException from a step propagates unchanged and
     * stops the remaining steps; only the checked I/O, interrupt and URI errors are wrapped here.
     */
    public void execute()
            throws MojoExecutionException, MojoFailureException {
        try {

            ConnectorConfig connectorConfig = ConnectorConfig.createConfig(new File(connectorConfigPath));
            JenkinsConfig jenkinsConfig = JenkinsConfig.createConfig(new File(jenkinsConfigPath));
            Jenkins jenkins = jenkinsConfig.getJenkins();

            // The Jenkins client authenticates with the configured email and password, while the
            // version retriever below uses the user name with the same password.
            this.jenkinsServer = new JenkinsServer(new URI(jenkins.getUrl()), jenkins.getEmail(), jenkins.getPassword());
            this.muleVersionRetriever = new WebDavMuleVersionsRetriever(jenkins.getUser(), jenkins.getPassword());
            this.muleVersionRetriever.setWebdavUrl("https://repository.example/private/mules/");

            PlanBuilder planBuilder = new PlanBuilder(jenkinsServer, muleVersionRetriever);
            // Must be read before any step, since every step method decides from this list whether
            // to run.
            List<Integer> options = askForSteps();

            // Runs before the Sonar user and permission steps, so with option 0 the temporary
            // job's Sonar analysis has finished before assignSonarPermissions looks the project up
            // by name.
            createDummyJenkinsPlan(connectorConfig, planBuilder, options);

            createSonarUser(connectorConfig, jenkinsConfig, options);

            assignSonarPermissions(connectorConfig, jenkinsConfig, options);

            createMainJenkinsJob(connectorConfig, planBuilder, options);


        } catch (InterruptedException | IOException | URISyntaxException e) {
            throw new MojoExecutionException("Error creating plans. ", e);
        }
    }

    /**
     * Creates a throwaway job that builds the repository and runs the Sonar goal, waits for one
     * build of it, then removes it. Example: connector "My Connector" gives the job name
     * "my-connector-to-delete".
     */
    private void createDummyJenkinsPlan(ConnectorConfig connectorConfig, PlanBuilder planBuilder, List<Integer> options) throws IOException, InterruptedException, MojoExecutionException {
        if (!shouldRun(2, options)) {
            return;
        }
        String dummyJobXml = JenkinsConfigBuilder
                .getJobXml(new GithubSCM(connectorConfig.getGit().getRepository(), connectorConfig.getGit().getBranch(),
                        GITHUB_CONNECTORS_CERT_CI_CREDENTIALS))
                .withStep(new MavenStep("clean install -DskipTests"))
                .withStep(new MavenStep(SONAR_SONAR_MVN_GOAL))
                .build();

        String sonarBuildName = processConnectorName(connectorConfig.getConnectorInfo().getName()) + "-to-delete";
        planBuilder.createOrUpdate(dummyJobXml, sonarBuildName);
        buildJenkinsJob(jenkinsServer, sonarBuildName, options);
        // Reached only when buildJenkinsJob returns normally; a failed build throws first, so the
        // temporary job stays on the server.
        planBuilder.deletePlan(sonarBuildName);
    }

    /**
     * Reads exactly one integer, so the returned list always has one element; a non-numeric entry
     * makes nextInt throw InputMismatchException, which execute does not catch.
     */
    private List<Integer> askForSteps() {

        List<Integer> options = new ArrayList<>();
        Scanner in = new Scanner(System.in);
        getLog().info("");
        getLog().info("═════════════════════");
        getLog().info("Enter the required steps:");
        getLog().info("0: All");
        getLog().info("1: Create main Jenkins job");
        getLog().info("2: Create Sonar project");
        getLog().info("3: Create Sonar user or assign permissions");
        getLog().info("");
        options.add(in.nextInt());
        // Closing the Scanner also closes System.in, so standard input cannot be read again later
        // in this run.
        in.close();

        return options;
    }

    /**
     * Assembles the main job: Git checkout, a security group named after the connector, the daily
     * trigger, then build steps in a fixed order: configured steps, Mule unzips, package,
     * per-version tests, optional CloudHub tests and finally Sonar.
     */
    private void createMainJenkinsJob(ConnectorConfig buildConfig, PlanBuilder planBuilder, List<Integer> options) throws IOException, MojoFailureException {
        if (!shouldRun(1, options)) {
            return;
        }

        getLog().info("");
        getLog().info("╔═══ New Maven Jenkins Job ════");
        getLog().info("╠═ Creating: " + buildConfig.getConnectorInfo().getName());
        getLog().info("╠═ Git Url: " + buildConfig.getGit().getRepository());
        getLog().info("╠═ Git Branch: " + buildConfig.getGit().getBranch());
        getLog().info("╠═ Owner Email: " + buildConfig.getOwnerInfo().getEmail());
        getLog().info("╠═ Owner name: " + buildConfig.getOwnerInfo().getName() + " " + buildConfig.getOwnerInfo().getLastname());
        getLog().info("║");

        JenkinsConfigBuilder configBuilder = JenkinsConfigBuilder
                .getJobXml(new GithubSCM(buildConfig.getGit().getRepository(), buildConfig.getGit().getBranch(),
                        GITHUB_CONNECTORS_CERT_CI_CREDENTIALS))
                .withProperty(new SecurityGroupProperty(buildConfig.getOwnerInfo().getEmail(), buildConfig.getConnectorInfo().getName() + "-group"))
                .withTrigger(new TimeTrigger(CHRON_EXP_EVERY_DAY));

        // Credential steps receive the config file's directory, so their values are taken relative
        // to where the connector config lives.
        String folderPath= new File(connectorConfigPath).getParentFile().getAbsolutePath();
        for (Step step : buildConfig.getSteps()) {
            // Type matching ignores case, so "Maven" and "MAVEN" both hit the maven case; a type
            // matching none of the three cases adds no step and raises no error.
            String type= step.getType().toLowerCase();
            switch (type){
                case "maven":
                    // jvmOpts is optional; when absent getFromNullableMap returns null and the
                    // MavenStep gets null.
                    configBuilder = configBuilder.withStep(new MavenStep(step.getValue(),(String) getFromNullableMap(step,"jvmOpts")));
                    break;
                case "shell":
                    configBuilder = configBuilder.withStep(new ShellStep(step.getValue()));
                    break;
                case "credentials":
                    configBuilder = configBuilder.withStep(new CredentialsStep(folderPath, step.getValue(),(String)getFromNullableMap(step,"destinyLocation")));
                    break;
            }
        }

        // One unzip step per Mule version, placed before the packaging and tests that reference
        // those directories.
        for (ShellStep shellStep : unzipMulesSteps(buildConfig)) {
            configBuilder = configBuilder.withStep(shellStep);
        }
        // Packages once without tests so the per-version test runs below start from a built
        // project.
        configBuilder=configBuilder.withStep(new MavenStep("clean package -DskipTests"));
        for (MavenStep mavenStep : ctfBuildSteps(buildConfig)) {
            configBuilder = configBuilder.withStep(mavenStep);
        }
        if(buildConfig.getCloudhubEnabled()) {
            configBuilder = configBuilder.withStep(getCHStep(buildConfig));
        }
        configBuilder = configBuilder.withStep(new MavenStep(SONAR_SONAR_MVN_GOAL));

        // Job name is the normalized connector name plus version, e.g. "My Connector" version
        // "1.0.0" becomes "my-connector-1.0.0"; createOrUpdate means rerunning with the same name
        // and version reuses that job.
        planBuilder.createOrUpdate(configBuilder.build(),
                processConnectorName(buildConfig.getConnectorInfo().getName()) + "-" + buildConfig.getConnectorInfo().getVersion());

        getLog().info("╚═══ Project: " + buildConfig.getConnectorInfo().getName() + " has been successfully created!");
    }

    /**
     * Returns null when the step has no properties map or lacks the key.
     */
    private Object getFromNullableMap(Step step, String key) {
        return step.getProperties() != null ? step.getProperties().get(key) : null;
    }

    /**
     * Triggers one build of the named job and blocks until it finishes, polling the server, and
     * throws when the result is anything but SUCCESS.
     */
    private void buildJenkinsJob(JenkinsServer jenkins, String sonarBuildName, List<Integer> options) throws IOException, InterruptedException, MojoExecutionException {
        if (!shouldRun(2, options)) {
            return;
        }
        getLog().info("╔═══ Building Sonar Job ════");
        JobWithDetails job = jenkins.getJob(sonarBuildName);
        // The build count before triggering is the baseline; the first wait loop ends when the
        // count grows, meaning Jenkins has registered the new build.
        Integer numberOfBuilds = job.getBuilds().size();
        Thread.sleep(1000);

        job.build(true);
        getLog().info("╠═ Waiting for build to start.");
        // Polls every 15 seconds with no upper limit, so a build that never starts keeps this loop
        // waiting.
        while (numberOfBuilds == jenkins.getJob(sonarBuildName).getBuilds().size()) {
            Thread.sleep(15000);
        }
        getLog().info("╠═ The build began, this can take a while, please wait.");
        // Index 0 is taken as the newest build, the one just triggered; polling every 20 seconds
        // continues while it reports building.
        while (jenkins.getJob(sonarBuildName).getBuilds().get(0).details().isBuilding()) {
            Thread.sleep(20000);
            getLog().info("║ The " + sonarBuildName + " project is being built, please wait.");
        }
        // Any result other than SUCCESS, including failure, unstable or aborted, aborts the whole
        // goal through the exception.
        if (jenkins.getJob(sonarBuildName).getBuilds().get(0).details().getResult() != BuildResult.SUCCESS) {
            getLog().error(">>>>>> Build result: " + jenkins.getJob(sonarBuildName).getBuilds().get(0).details().getResult());
            getLog().error(">>>>>> Aborting!");
            throw new MojoExecutionException("Failure");
        }
        getLog().info("╚═══ " + sonarBuildName + " has been successfully build!");
        getLog().info("");
    }

    /**
     * Creates a Sonar account for the owner unless one with the owner's email already exists, in
     * which case it logs and returns without changes.
     */
    private void createSonarUser(ConnectorConfig connectorConfig, JenkinsConfig instanceConfig, List<Integer> options)
            throws MojoFailureException {
        if (!shouldRun(3, options)) {
            return;
        }
        getLog().info("╔═══ Creating Sonar User ════");
        getLog().info("║");
        SonarDBClient sonarClient = getSonarDBClient(instanceConfig);
        // The try-with-resources closes the client's connection on every exit, including the early
        // return for an existing user.
        try (Connection connection = sonarClient.connection) {
            if (!sonarClient.getUser(connectorConfig.getOwnerInfo().getEmail()).isEmpty()) {
                getLog().info("╚═══ Sonar user already exist!");
                getLog().info("");
                return;
            }
            sonarClient.createUser(connectorConfig.getOwnerInfo().getName(), connectorConfig.getOwnerInfo().getLastname(),
                    connectorConfig.getOwnerInfo().getEmail());
        } catch (SQLException e) {
            throw new MojoFailureException("SQL Exception", e);
        }
        getLog().info("╚═══ Sonar user has been successfully created!");
        getLog().info("");
    }

    /**
     * Grants the owner the two project roles shown below on the Sonar project named after the
     * connector, using the first user and the first project that match.
     */
    private void assignSonarPermissions(ConnectorConfig connectorConfig, JenkinsConfig instanceConfig, List<Integer> options)
            throws MojoFailureException, MojoExecutionException {
        if (!shouldRun(3, options)) {
            return;
        }
        getLog().info("╔═══ Assigning Sonar User Permissions ════");
        SonarDBClient sonarDB = getSonarDBClient(instanceConfig);

        try (Connection connection = sonarDB.connection) {
            List<User> userList = sonarDB.getUsers(new User().setEmail(connectorConfig.getOwnerInfo().getEmail()));
            // No matching email aborts with an execution error; with option 0 the user step just
            // before normally creates the account.
            if (userList.size() == 0) {
                throw new MojoExecutionException("User account with \"" + connectorConfig.getOwnerInfo().getEmail() +
                        "\" email account, doesn't exist, please check if email is written correctly or the account exist in Sonar DB");
            }
            User user = userList.get(0);

            List<Project> projectList = sonarDB.getProjects(new Project().setName(connectorConfig.getConnectorInfo().getName()));
            if (projectList.size() == 0) {
                throw new MojoExecutionException("Project with \"" + connectorConfig.getConnectorInfo().getName() +
                        "\" name, doesn't exist, please check if project name is written correctly or the project exist in Sonar DB");
            }
            Project project = projectList.get(0);

            getLog().info("╠═ User: " + user.getName() + " Email: " + user.getEmail() + " UserID: " + user.getId());
            getLog().info("╠═ Project: " + project.getName() + " ResourceID: " + project.getResourceId());
            getLog().info("╠═ Permission to grant: " + ProjectRoles.SEE_SOURCE_CODE + " , " + ProjectRoles.BROWSE);
            // Two separate grants, one per role; if the second throws SQLException the first has
            // already been issued.
            sonarDB.addProjectPermission(user, project, ProjectRoles.SEE_SOURCE_CODE);
            sonarDB.addProjectPermission(user, project, ProjectRoles.BROWSE);
            getLog().info("║");
            getLog().info("╚═══ Permissions granted!");
        } catch (SQLException e) {
            throw new MojoFailureException("DB query execution has failed", e);
        }
    }

    /**
     * Each call opens a new client, so the user and permission steps each use and close their own
     * connection.
     */
    private SonarDBClient getSonarDBClient(JenkinsConfig jenkinsConfig) throws MojoFailureException {
        try {
            return new SonarDBClient(
                    jenkinsConfig.getSonarDbConfig().getUrl(),
                    jenkinsConfig.getSonarDbConfig().getSchema(),
                    jenkinsConfig.getSonarDbConfig().getUsername(),
                    jenkinsConfig.getSonarDbConfig().getPassword());
        } catch (SQLException e) {
            throw new MojoFailureException("DB Connection configuration is wrong",e);
        }
    }

    /**
     * Example: with options [0] every step runs; with [3] only the two Sonar user steps run and
     * shouldRun(1, [3]) is false.
     */
    private Boolean shouldRun(Integer expected, List<Integer> options) {
        return options.contains(expected) || options.contains(0);
    }

    /**
     * Replaces only space characters with hyphens, then lowercases: "My Connector" becomes
     * "my-connector".
     */
    private String processConnectorName(String name) {
        return name
                .replaceAll(" ", "-")
                .toLowerCase();
    }

    /**
     * Both this and ctfBuildSteps ask the retriever for the EE Mule 3.x versions from the
     * connector's minimum version, so each version gets one unzip step and one test step.
     */
    private List<ShellStep> unzipMulesSteps(ConnectorConfig buildConfig) {
        return muleVersionRetriever.getEEMule3xList(buildConfig.getMinMuleVersion())
                .stream()
                .map(this::unzipMuleStandaloneStep)
                .collect(Collectors.toList());
    }

    /**
     * The directory test skips the unzip when a folder named after the version already exists, so
     * repeated builds in the same workspace do not unzip again.
     */
    private ShellStep unzipMuleStandaloneStep(String muleVersion) {
        return new ShellStep("if [ \\! -d "+muleVersion+" ]\n" +
                "then\n" +
                "unzip /private/muleconn/mules/"+muleVersion+".zip\n" +
                "fi\n");
    }

    /**
     * Each version runs the tests with the JaCoCo agent against that Mule directory; for a version
     * string v the step passes -Dmuledirectory=v and -Dsurefire.reportNameSuffix=v, so reports
     * from different versions carry different names.
     */
    private List<MavenStep> ctfBuildSteps(ConnectorConfig buildConfig) {
        return muleVersionRetriever.getEEMule3xList(buildConfig.getMinMuleVersion()).stream()
                .map(muleVersion -> new MavenStep("org.jacoco:jacoco-maven-plugin:0.7.2.201409121644:prepare-agent test "
                        + buildConfig.getTestingConfiguration() +" -Ddeploymentprofile=local -Dmuledirectory="+muleVersion+" -Dsurefire.reportNameSuffix="+muleVersion))
                .collect(Collectors.toList());
    }

    /**
     * Adds one extra test run with the cloudhub deployment profile; the ${cloudhubuser} and
     * ${cloudhubpassword} placeholders are written into the step literally, as this code supplies
     * no values for them.
     */
    private MavenStep getCHStep(ConnectorConfig buildConfig) {
        return new MavenStep("test "
                +buildConfig.getTestingConfiguration()+
                " -Dmavenlocalrepo=/home/jenkins/.m2" +
                " -Dm2home=/opt/maven/latest" +
                " -Ddeploymentprofile=cloudhub" +
                " -Dcloudhubuser=${cloudhubuser}" +
                " -Dcloudhubpassword=${cloudhubpassword}"+
                " -Dsurefire.reportNameSuffix=cloudhub");
    }
}
