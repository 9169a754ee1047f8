/*
 * Deploys the modules of a multi-module Maven build to CloudHub as a YAML layer file describes.
 * The layer is parsed first. Then, for each API it lists, every reactor module whose name equals
 * that API's project is deployed from its packaged zip. Credentials, URI, environment, region and
 * business group come from plugin parameters and are shared by all deployments. The application
 * name, runtime version, workers and properties come from each API entry, and an API with no
 * matching module is skipped without a message.
 */
package org.mule.tools.maven.anypoint;

import static org.mule.tools.maven.anypoint.MojoConstants.DEFAULT_ANYPOINT_ENVIRONMENT;
import static org.mule.tools.maven.anypoint.MojoConstants.DEFAULT_ANYPOINT_REGION;
import static org.mule.tools.maven.anypoint.MojoConstants.DEFAULT_ANYPOINT_URI;
import static org.mule.tools.maven.anypoint.MojoConstants.DEFAULT_YAML_FILE_PATH;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Settings;
import org.mule.tools.maven.anypoint.core.YamlParser;
import org.mule.tools.maven.anypoint.model.API;
import org.mule.tools.maven.anypoint.model.Layer;
import org.mule.tools.maven.plugin.mule.DeploymentException;
import org.mule.tools.maven.plugin.mule.cloudhub.CloudhubDeployer;

/**
 * Compile-scope dependencies are resolved before execute runs. The goal runs once for the whole
 * reactor, whose modules it matches with the layer's APIs.
 */
@Mojo(name = "deploy", aggregator = true, requiresDependencyResolution = ResolutionScope.COMPILE)
public class DeployMojo extends AbstractMojo {

    /**
     * Every module in the current build; execute compares their names against each API's project
     * value.
     */
    @Parameter(property = "reactorProjects", readonly = true)
    private List<MavenProject> reactorProjects;

    @Parameter(defaultValue = "${settings}", readonly = true)
    private Settings settings;

    @Parameter(name = "anypointUsername", required = true, readonly = true, property = "anypointUsername")
    private String anypointUsername;

    @Parameter(name = "anypointPassword", required = true, readonly = true, property = "anypointPassword")
    private String anypointPassword;

    /**
     * A relative path is resolved by java.io.File against the working directory of the Maven
     * process, not the project base directory.
     */
    @Parameter(name = "yamlFilePath", defaultValue = DEFAULT_YAML_FILE_PATH, readonly = true, property = "yamlFilePath")
    private String yamlFilePath;

    @Parameter(name = "anypointUri", defaultValue = DEFAULT_ANYPOINT_URI, readonly = true, property = "anypointUri")
    private String anypointUri;

    @Parameter(name = "environment", defaultValue = DEFAULT_ANYPOINT_ENVIRONMENT, readonly = true, property = "environment")
    private String environment;

    @Parameter(name = "region", defaultValue = DEFAULT_ANYPOINT_REGION, readonly = true, property = "region")
    private String region;

    @Parameter(name = "businessGroup", required = true, readonly = true, property = "businessGroup")
    private String businessGroup;


    public void execute() throws MojoExecutionException, MojoFailureException {
        Layer layer;
        try {
            // A missing or unmappable file ends the goal before anything is deployed, and only the
            // exception message is carried over.
            layer = YamlParser.parseLayerYaml(yamlFilePath);
        } catch (IOException e) {
            throw new MojoExecutionException(e.getMessage());
        }

        for (API api : layer.getApis()) {
            for (MavenProject project : reactorProjects) {
                // Matching uses the module name from getName, so a name shared by two modules
                // deploys both under one application name, and an API listed twice is deployed
                // twice.
                if (project.getName().equals(api.getProject())) {

                    getLog().info("Deploying API: " + project.getName());

                    // For example, the build directory target and the final name orders-1.0 give
                    // target/orders-1.0.zip. The zip must already exist from packaging, since
                    // nothing here builds or checks it.
                    String zipFilePath = project.getBuild().getDirectory() + File.separator +
                            project.getBuild().getFinalName() + ".zip";

                    CloudhubDeployer cloudhubDeployer
                            = new CloudhubDeployer(anypointUri, anypointUsername, anypointPassword, environment,
                            api.getName(), new File(zipFilePath), region, api.getMuleVersion(),
                            api.getWorkers(), api.getWorkerType(), getLog(), api.getProperties(), businessGroup);

                    try {
                        // A failure here ends the whole goal, so APIs later in the layer are not
                        // deployed.
                        cloudhubDeployer.deploy();
                    } catch (DeploymentException e) {
                        throw new MojoExecutionException(e.getMessage());
                    }
                }
            }
        }
    }
}
