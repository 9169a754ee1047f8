/*
 * Reads the application descriptor JSON at a given path into a MuleApplicationModel and rewrites
 * that file from builders. A builder copy of the file's fields is captured in the constructor. The
 * update methods re-read the current file, replace the config set and optionally the redeployment
 * flag, and write it back. restoreOriginal writes the captured snapshot back. Every write goes
 * through updateMuleArtifactFile, which overwrites the whole file as UTF-8. Read and write
 * failures surface as MunitError, so the handler must be built before any update for restore to
 * bring back the earlier content.
 */
package org.mule.munit.remote;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import org.mule.munit.common.exception.MunitError;
import org.mule.munit.common.util.FileUtils;
import org.mule.runtime.api.deployment.meta.MuleApplicationModel;
import org.mule.runtime.api.deployment.persistence.MuleApplicationModelJsonSerializer;

public class MuleArtifactHandler
{
    public static final String MULE_ARTIFACT_JSON = "mule-artifact.json";
    private Path muleArtifactJsonPath;
    /**
     * Snapshot of the file's fields as read in the constructor; restoreOriginal(Boolean) changes
     * its redeployment flag only for the length of one write.
     */
    private MuleApplicationModel.MuleApplicationModelBuilder originalMuleApplicationModelBuilder;

    public MuleArtifactHandler(final Path muleArtifactJsonPath)
    {
        Preconditions.checkNotNull(muleArtifactJsonPath, "The mule artifact json path must not be null");
        // The constructor reads the file immediately, so a missing file is rejected here with
        // IllegalArgumentException instead of a MunitError from the read.
        Preconditions.checkArgument(muleArtifactJsonPath.toFile().exists(), " The file " + muleArtifactJsonPath.toAbsolutePath().toString() + " does not exits");
        this.muleArtifactJsonPath = muleArtifactJsonPath;
        this.originalMuleApplicationModelBuilder = getApplicationModelBuilder(muleArtifactJsonPath.toFile());
    }

    public void restoreOriginal() throws IOException
    {
        updateMuleArtifactFile(this.originalMuleApplicationModelBuilder);
    }

    public void restoreOriginal(final Boolean redeployment) throws IOException
    {
        // Saves the snapshot's own flag so the override below does not leak into later calls: with
        // a snapshot of false, restoreOriginal(true) writes true, then resets the builder to
        // false.
        final Boolean originalRedeploymentEnable = this.originalMuleApplicationModelBuilder.build().isRedeploymentEnabled();
        this.originalMuleApplicationModelBuilder.setRedeploymentEnabled(redeployment);
        updateMuleArtifactFile(this.originalMuleApplicationModelBuilder);
        this.originalMuleApplicationModelBuilder.setRedeploymentEnabled(originalRedeploymentEnable);
    }

    public void updateConfigPathAndReDeployment(final Set<String> configPaths, final Boolean redeployment)
    {
        // Starts from the current file rather than the snapshot, so other changes made since
        // construction survive and only configs and redeployment are replaced.
        final MuleApplicationModel.MuleApplicationModelBuilder builder = getApplicationModelBuilder(muleArtifactJsonPath.toFile());
        builder.setConfigs(configPaths);
        builder.setRedeploymentEnabled(redeployment);
        updateMuleArtifactFile(builder);
    }

    public void updateConfigPath(final Set<String> configPaths)
    {
        final MuleApplicationModel.MuleApplicationModelBuilder builder = getApplicationModelBuilder(muleArtifactJsonPath.toFile());
        builder.setConfigs(configPaths);
        updateMuleArtifactFile(builder);
    }

    private void updateMuleArtifactFile(final MuleApplicationModel.MuleApplicationModelBuilder builder)
    {
        final String applicationDescriptorContent = new MuleApplicationModelJsonSerializer().serialize(builder.build());
        // FileOutputStream truncates the existing file, and closing the writer at the end of the
        // try flushes the serialized JSON.
        try (final Writer writer = new OutputStreamWriter(new FileOutputStream(muleArtifactJsonPath.toFile()), StandardCharsets.UTF_8))
        {
            writer.write(applicationDescriptorContent);
        }
        catch (IOException e)
        {
            throw new MunitError("Fail to update: " + muleArtifactJsonPath.toAbsolutePath().toString(), e);
        }
    }

    /**
     * Copies seven model fields one by one into a fresh builder; any descriptor field not copied
     * here is absent from what updateMuleArtifactFile later writes.
     */
    private MuleApplicationModel.MuleApplicationModelBuilder getApplicationModelBuilder(final File applicationJsonFile)
    {
        final MuleApplicationModel muleApplicationModel = getMuleApplicationModel(applicationJsonFile);
        final MuleApplicationModel.MuleApplicationModelBuilder builder = new MuleApplicationModel.MuleApplicationModelBuilder();
        builder.setMinMuleVersion(muleApplicationModel.getMinMuleVersion());
        builder.setRedeploymentEnabled(muleApplicationModel.isRedeploymentEnabled());
        builder.setName(muleApplicationModel.getName());
        builder.setConfigs(muleApplicationModel.getConfigs());
        builder.setRequiredProduct(muleApplicationModel.getRequiredProduct());
        builder.withBundleDescriptorLoader(muleApplicationModel.getBundleDescriptorLoader());
        builder.withClassLoaderModelDescriptorLoader(muleApplicationModel.getClassLoaderModelLoaderDescriptor());
        return builder;
    }

    /**
     * Static so callers can parse a descriptor without a handler; the cast assumes the serializer
     * yields a MuleApplicationModel.
     */
    public static MuleApplicationModel getMuleApplicationModel(final File applicationJsonFile)
    {
        final String fileContent;
        try
        {
            fileContent = FileUtils.readFileToString(applicationJsonFile, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new MunitError("Fail to read: " + applicationJsonFile.toPath().toAbsolutePath().toString(), e);
        }
        return (MuleApplicationModel) new MuleApplicationModelJsonSerializer().deserialize(fileContent);
    }
}
