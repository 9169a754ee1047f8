/*
 * Maven goal "download", runnable outside a project, that fetches one object from an S3 bucket and
 * saves it locally. execute builds a client from the credential parameters, requests the object
 * whose key is the name parameter, and passes its content stream and a new file stream to
 * writeFile, which copies the bytes. The same name string serves as both object key and local file
 * path. S3 client errors and local I/O errors are both rethrown as MojoExecutionException, so
 * Maven marks the goal failed.
 */
package org.mule.tools;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Download a file from s3 into the current directory
 */
@Mojo(name = "download", requiresProject = false)
@Execute(goal = "download")
public class S3DownloaderMojo extends AbstractMojo
{


    /**
     * Credentials for service user
     */
    @Parameter(property = "accessKey", required = true)
    private String accessKey;


    /**
     * Secret paired with accessKey to sign each request; being required, Maven rejects the goal
     * before execute if it is unset.
     */
    @Parameter(property = "accessSecret", required = true)
    private String accessSecret;


    /**
     * name of target s3 bucket
     */
    @Parameter(property = "bucketName", required = true)
    private String bucketName;

    /**
     * name of file
     */
    @Parameter(property = "name", required = true)
    public String name;

    public S3DownloaderMojo()
    {
    }

    public void execute() throws MojoExecutionException, MojoFailureException
    {
        AmazonS3 s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, accessSecret));
        try
        {
            S3Object object = s3Client.getObject(new GetObjectRequest(bucketName, name));
            // Opening the FileOutputStream creates or truncates the local file; a name with a
            // directory that does not exist raises FileNotFoundException, an IOException caught
            // below.
            try (S3ObjectInputStream inputStream = object.getObjectContent();
                 OutputStream outputStream = new FileOutputStream(name))
            {
                writeFile(inputStream, outputStream);
            }
        }
        catch (AmazonClientException e)
        {
            throw new MojoExecutionException("Failed to upload object", e);
        }
        catch (IOException e)
        {
            throw new MojoExecutionException("Failed to write " + name, e);
        }
    }

    private void writeFile(S3ObjectInputStream inputStream, OutputStream outputStream) throws IOException
    {
        int read = 0;
        byte[] bytes = new byte[1024];
        // Each read returns at most 1024 bytes, and -1 at end of stream; only the count read is
        // written, so a 2500-byte object may arrive as 1024, 1024 and 452.
        while ((read = inputStream.read(bytes)) != -1)
        {
            outputStream.write(bytes, 0, read);
        }
        inputStream.close();
        outputStream.flush();
        outputStream.close();
    }
}
