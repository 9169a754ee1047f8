/*
 * Maven goal "upload" that puts one local file into an S3 bucket under its bare file name and logs
 * a GET URL presigned to expire a configurable number of days later. execute parses expiration
 * into days, uploads, and only after a successful upload computes the expiry, signs the URL and
 * logs both. The key drops the directory part of filePath, so uploading dir/a.txt and then
 * other/a.txt writes the same key twice, the second replacing the first. The setters allow
 * filePath and expiration to be set directly rather than through parameter injection.
 */
package org.mule.tools;

import com.amazonaws.AmazonClientException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Upload files to s3 and generate signed url
 */
@Mojo(name = "upload", requiresProject = false)
@Execute(goal = "upload")
public class S3UploaderMojo extends AbstractMojo
{


    /**
     * Whole days until the signed URL expires, filled from expiration at the start of each execute
     * call and null before that.
     */
    private Integer days;

    /** filePath to set value to */
    @Parameter(property = "filePath", required = true)
    private String filePath;


    /**
     * Day count as text, 180 when not given; it must parse as an int, or execute throws
     * NumberFormatException before anything is uploaded.
     */
    @Parameter(property = "expiration", defaultValue = "180", required = false)
    private String expiration;


    /**
     * Credentials for service user
     */
    @Parameter(property = "accessKey",required = true)
    private String accessKey;


    @Parameter(property = "accessSecret", required = true)
    private String accessSecret;


    /**
     * name of target s3 bucket
     */
    @Parameter(property = "bucketName", required = true)
    private String bucketName;

    public S3UploaderMojo()
    {
    }

    public void execute() throws MojoExecutionException, MojoFailureException

    {
        AmazonS3 s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, accessSecret));

        days = Integer.parseInt(expiration);
        File file = new File(filePath);
        try
        {
            // A failure the SDK reports as AmazonClientException stops the goal here, before any
            // URL is signed or logged.
            s3Client.putObject(new PutObjectRequest(bucketName, file.getName(), file));
        }
        catch (AmazonClientException e)
        {
            throw new MojoExecutionException("Failed to upload object", e);
        }
        getLog().info(file.getName()+" file has been uploaded!");

        getLog().info("Getting Signed URL");
        getLog().info("Automation credentials -- Expiration date:");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // For expiration 30 the expiry is 30 calendar days after now; zero gives an expiry of now
        // and a negative count a date already past.
        cal.add(Calendar.DAY_OF_MONTH, days);
        getLog().info(cal.getTime().toString());
        GeneratePresignedUrlRequest generatePresignedUrlRequest  = new GeneratePresignedUrlRequest(bucketName,
                    file.getName());
            generatePresignedUrlRequest.setMethod(HttpMethod.GET);
            generatePresignedUrlRequest.setExpiration(cal.getTime());

            URL s = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
            getLog().info(s.toString());
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setExpiration(String expiration)
    {
        this.expiration = expiration;
    }
}
