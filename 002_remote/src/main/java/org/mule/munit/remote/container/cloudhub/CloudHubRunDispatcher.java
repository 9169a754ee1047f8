/*
 * Runs an MUnit suite remotely on CloudHub. It packs the prepared application directory into a
 * jar, deploys it, and polls the BAT execution service until the run ends. It then replays the
 * returned run messages into the listener, fetches the CloudHub logs and undeploys.
 * deployApplication sets the deployer field that undeployApplication checks, so the steps depend
 * on that order. The constructor requires a CloudHubContainerConfiguration whose deployment is a
 * CloudHubDeployment. Deploy failures become DeploymentException, polling failures become
 * MunitError, and undeploy failures are only logged.
 */
package org.mule.munit.remote.container.cloudhub;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ws.rs.core.Response;

import org.mule.munit.common.exception.MunitError;
import org.mule.munit.common.protocol.listeners.RemoteRunEventListener;
import org.mule.munit.common.protocol.listeners.RunEventListener;
import org.mule.munit.common.protocol.message.RunMessageParser;
import org.mule.munit.remote.api.configuration.CloudHubContainerConfiguration;
import org.mule.munit.remote.api.configuration.RunConfiguration;
import org.mule.munit.remote.container.Container;
import org.mule.munit.remote.container.SuiteRunDispatcher;
import org.mule.munit.remote.container.cloudhub.logging.CloudHubLoggingTask;
import org.mule.munit.remote.exception.DeploymentException;
import org.mule.munit.remote.logging.MunitDeployerLog;
import org.mule.munit.remote.tools.client.BAT.BATClientBase;
import org.mule.munit.remote.tools.client.BAT.model.response.ExecutionResponse;
import org.mule.munit.remote.tools.client.BAT.model.response.ExecutionResultResponse;
import org.mule.munit.remote.tools.client.BAT.model.response.ExecutionStatus;
import org.mule.tools.client.OperationRetrier;
import org.mule.tools.client.cloudhub.CloudHubClient;
import org.mule.tools.client.core.exception.ClientException;
import org.mule.tools.deployment.DefaultDeployer;
import org.mule.tools.deployment.Deployer;
import org.mule.tools.model.anypoint.CloudHubDeployment;
import org.mule.tools.utils.DeployerLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudHubRunDispatcher implements SuiteRunDispatcher {

    private transient Logger logger = LoggerFactory.getLogger(this.getClass());

    public static final long UNDEPLOYMENT_RETRIER_SLEEP_TIME = 2000;
    /**
     * 60 attempts spaced 2000 ms apart give about two minutes for the application name to become
     * free again.
     */
    public static final int UNDEPLOYMENT_RETRIER_ATTEMPS = 60;
    /**
     * Used only in the timeout error message: 1800000 ms is 30 minutes.
     */
    public static final int DEFAULT_TIMEOUT = 1800000;
    public static final long RESULT_RETRIER_SLEEP_TIME = 10000;
    /**
     * 900 attempts spaced 10000 ms apart allow about 9,000,000 ms, or 2.5 hours, of polling for
     * the result.
     */
    public static final int RESULT_RETRIER_ATTEMPS = 900;
    /**
     * Filled with the application name and appended to the deployment URI to form the log link
     * printed when the run starts.
     */
    public static final String CLOUDHUB_DASHBOARD_URL_FORMAT = "cloudhub/#/console/applications/cloudhub/%s/logging";

    /**
     * Stays null until deployApplication reaches getDeployer; undeployApplication skips
     * undeploying while it is null.
     */
    protected Deployer deployer;
    protected RunConfiguration runConfiguration;
    protected CloudHubDeployment deployment;
    protected DeployerLog deployerLog;

    private final CloudHubContainerConfiguration containerConfiguration;
    private final CloudHubClient cloudHubClient;
    private final BATClientBase batClient;

    public CloudHubRunDispatcher(RunConfiguration runConfiguration, CloudHubClient cloudHubClient, BATClientBase batClient) {
        Preconditions.checkArgument(runConfiguration != null, "runConfiguration must not be null");
        Preconditions.checkArgument(runConfiguration.getContainerConfiguration() instanceof CloudHubContainerConfiguration, "containerConfiguration must be instance of CloudHubContainerConfiguration");
        Preconditions.checkArgument(cloudHubClient != null, "cloudHubClient must not be null");
        Preconditions.checkArgument(batClient != null, "batClient must not be null");

        this.runConfiguration = runConfiguration;
        this.cloudHubClient = cloudHubClient;
        this.containerConfiguration = (CloudHubContainerConfiguration) runConfiguration.getContainerConfiguration();
        Preconditions.checkArgument(this.containerConfiguration.getDeploymentConfiguration().getDeployment() instanceof CloudHubDeployment, "deployment must be instance of CloudHubDeployment");
        this.deployment = (CloudHubDeployment) this.containerConfiguration.getDeploymentConfiguration().getDeployment();
        this.deployerLog = new MunitDeployerLog(this.containerConfiguration.isDebugEnabled());
        this.batClient = batClient;
    }


    @Override
    public void runSuites(final RemoteRunEventListener listener) throws DeploymentException {
        // Called before the try, so a DeploymentException here skips the finally block's log fetch
        // and undeploy.
        deployApplication();
        try {
            String urlDashboard = deployment.getUri() + String.format(CLOUDHUB_DASHBOARD_URL_FORMAT, deployment.getApplicationName());
            logger.info("Running MUnit on CloudHub. Track the progress on: " + urlDashboard);

            final OperationRetrier retrier = new OperationRetrier();
            retrier.setAttempts(RESULT_RETRIER_ATTEMPS);
            retrier.setSleepTime(RESULT_RETRIER_SLEEP_TIME);
            // A true result from the lambda means poll again and false means stop: false once the
            // execution has ENDED, true while it is still running.
            retrier.retry(() -> {
                try {
                    final String executionId = containerConfiguration.getExecutionId();
                    final ExecutionResponse response = batClient.getExecution(executionId);
                    if (response.getStatus() == ExecutionStatus.ENDED) {
                        final ExecutionResultResponse result = batClient.getExecutionResult(executionId);
                        final RunMessageParser parser = new RunMessageParser((RunEventListener) listener);
                        final Gson gson = new Gson();
                        // Each result entry is turned back into JSON because the parser consumes
                        // strings, and every parsed message is passed to the listener.
                        result.getData().forEach(runMessage -> parser.parseAndNotify(gson.toJson(runMessage)));
                        return false;
                    }
                    if (response.getStatus() == ExecutionStatus.ERROR) {
                        throw new MunitError("An error occurred running MUnit on CloudHub.");
                    }
                    return true;
                } catch (ClientException httpException) {
                    // A 401 renews the BAT token and polls again, which uses up one attempt; any
                    // other HTTP status aborts the run with MunitError.
                    if (httpException.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                        batClient.renewToken();
                        return true;
                    } else {
                        throw new MunitError("An error occurred trying to retrieve the Execution.");
                    }
                }
            });

        } catch (InterruptedException | TimeoutException e) {
            // Both interruption and an exhausted retrier are reported with the DEFAULT_TIMEOUT
            // figure, not the retrier's own limit.
            throw new MunitError("Tests timeout after " + DEFAULT_TIMEOUT + " milliseconds");
        } finally {
            // The CloudHub token is renewed before the log and undeploy calls below use the
            // client. Logs are fetched before undeploying while the application still exists.
            cloudHubClient.renewToken();
            CloudHubLoggingTask loggingTask = getCloudhubLogger();
            loggingTask.log();
            undeployApplication();
        }
    }


    protected void deployApplication() throws DeploymentException {
        logger.info("CloudHub deploying application");
        try {
            final Path munitWorkingPath = new File(runConfiguration.getContainerConfiguration().getMunitWorkingDirectoryPath()).toPath();
            final String jarFilename = runConfiguration.getProjectName() + ".jar";
            // Runs before generateJar so the packed application carries the test logging
            // configuration.
            replaceLog4j();
            // For project "app", the contents of <workdir>/app are packed into <workdir>/app.jar,
            // with entry names relative to the app folder.
            generateJar(munitWorkingPath.resolve(runConfiguration.getProjectName()).toFile(),
                    munitWorkingPath.resolve(jarFilename).toFile());
            deployment.setArtifact(new File(runConfiguration.getContainerConfiguration().getMunitWorkingDirectoryPath()).toPath().resolve(jarFilename).toFile());
            deployer = getDeployer();
            setProperties(deployment);
            // The poll loop in runSuites, not the deployer, waits for the application to run.
            deployment.setSkipDeploymentVerification(true);
            deployer.deploy();
        } catch (Exception e) {
            throw new DeploymentException("An error occurred while deploying application: " + e.getMessage(), e);
        }
    }

    protected void undeployApplication() {
        logger.info("CloudHub undeploying application");
        try {
            if (deployer != null) {
                deployer.undeploy();
                waitUndeploymentFinish();
            }
        } catch (org.mule.tools.client.core.exception.DeploymentException | ClientException e) {
            logger.error("An error occurred while undeploying application: " + e.getMessage());
        }
    }

    protected void generateJar(final File srcFolder, final File destJarFile) throws IOException {
        try (final FileOutputStream fileWriter = new FileOutputStream(destJarFile)) {
            try (final JarOutputStream jar = new JarOutputStream(fileWriter)) {
                // listFiles returns null when srcFolder is not a readable directory, which fails
                // here with NullPointerException. Top-level files get an empty prefix, so the
                // folder's own name is not in entry names.
                for (final File file : srcFolder.listFiles()) {
                    addFileToJar("", file, jar);
                }
            }
        }
    }

    private void addFileToJar(final String prefix, final File srcFile, final JarOutputStream jar) throws IOException {
        if (srcFile.isDirectory()) {
            for (File file : srcFile.listFiles()) {
                // A nested file lib/x.jar becomes the entry "lib/x.jar". Directories get no
                // entries of their own, so empty directories are not in the jar.
                final String newPrefix = prefix + srcFile.getName() + "/";
                addFileToJar(newPrefix, file, jar);
            }
        } else {
            try (final FileInputStream in = new FileInputStream(srcFile)) {
                jar.putNextEntry(new JarEntry(prefix + srcFile.getName()));
                ByteStreams.copy(in, jar);
            }
        }
    }

    protected void replaceLog4j() {
        final Path munitWorkingPath = new File(runConfiguration.getContainerConfiguration().getMunitWorkingDirectoryPath()).toPath();
        final Path appWorkingPath = munitWorkingPath.resolve(runConfiguration.getProjectName());
        // renameTo does not overwrite an existing target, hence the delete first. Both boolean
        // results are ignored, and without log4j2-test.xml the app ends up with no log4j2.xml at
        // all.
        appWorkingPath.resolve("log4j2.xml").toFile().delete();
        appWorkingPath.resolve("log4j2-test.xml").toFile().renameTo(appWorkingPath.resolve("log4j2.xml").toFile());
    }

    private void setProperties(CloudHubDeployment deployment) {
        final Map<String, String> properties = new HashMap<>();
        // Later putAll calls override earlier keys, so the precedence from low to high is lazy
        // flags, system properties, environment variables, then the deployment's own properties.
        properties.put("mule.application.deployment.lazyConnections", Container.enableLazyConnections().toString());
        properties.put("mule.application.deployment.lazyInit", Container.enableLazyInitialization().toString());
        if (containerConfiguration.getSystemPropertyVariables() != null &&
                !containerConfiguration.getSystemPropertyVariables().isEmpty()) {
            properties.putAll(containerConfiguration.getSystemPropertyVariables());
        }
        if (containerConfiguration.getEnvironmentVariables() != null &&
                !containerConfiguration.getEnvironmentVariables().isEmpty()) {
            properties.putAll(containerConfiguration.getEnvironmentVariables());
        }
        // Example: if environment variables set lazyInit=false and the deployment sets
        // lazyInit=true, true wins.
        if (deployment.getProperties() != null) {
            properties.putAll(deployment.getProperties());
        }
        deployment.setProperties(properties);
    }

    /**
     * Polls again while isDomainAvailable returns false, until the undeployed application's name
     * is free. A timeout is only logged at debug level, so undeployment never fails the run.
     */
    private void waitUndeploymentFinish() {
        final OperationRetrier retrier = new OperationRetrier();
        retrier.setAttempts(UNDEPLOYMENT_RETRIER_ATTEMPS);
        retrier.setSleepTime(UNDEPLOYMENT_RETRIER_SLEEP_TIME);
        try {
            // The name is checked each attempt; the lambda returns true, so polling continues,
            // until CloudHub reports the domain available.
            retrier.retry(() -> !cloudHubClient.isDomainAvailable(deployment.getApplicationName()));
        } catch (InterruptedException | TimeoutException e) {
            logger.debug("waitUndeploymentFinish timeout.");
        }
    }


    /**
     * An overridable factory; the DefaultDeployer reads the deployment as prepared in
     * deployApplication.
     */
    protected Deployer getDeployer() throws org.mule.tools.client.core.exception.DeploymentException {
        return new DefaultDeployer(deployment, deployerLog);
    }

    /**
     * Looks up the application by name at call time and hands it to the logging task with the
     * shared deployer log.
     */
    private CloudHubLoggingTask getCloudhubLogger() {
        return new CloudHubLoggingTask(deployerLog, cloudHubClient,
                cloudHubClient.getApplications(deployment.getApplicationName()));
    }
}
