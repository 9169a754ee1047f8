/*
 * Maven goal "list" that prints, for every object in one S3 bucket, its key followed by a GET URL
 * presigned to expire 180 days from now. execute builds a client from the credential parameters,
 * computes the expiry once and logs it, gathers the object summaries from all listing pages, then
 * signs one URL per key. Keys and URLs go to standard output, while the expiry date goes to the
 * Maven log.
 */
package org.mule.tools;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * List the objects of an s3 bucket and print a signed url for each
 */
@Mojo(name = "list", requiresProject = false)
@Execute(goal = "list")
public class S3SignerMojo extends AbstractMojo
{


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

    public S3SignerMojo()
    {
    }

    public void execute() throws MojoExecutionException, MojoFailureException

    {
        getLog().info("Automation credentials -- Expiration date:");
        AmazonS3 s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, accessSecret));
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The span is fixed at 180 days here rather than configurable; Calendar.add carries day
        // overflow into the month and year fields.
        cal.add(Calendar.DAY_OF_MONTH, 180);
        getLog().info(cal.getTime().toString());
        // Each listing page is followed by the next until the bucket is listed whole.
        ObjectListing listing = s3Client.listObjects(bucketName);
        List<S3ObjectSummary> summaries = new ArrayList<>(listing.getObjectSummaries());
        // The next batch starts from the previous listing's marker, so no page is fetched twice;
        // an empty bucket leaves summaries empty and nothing is printed.
        while (listing.isTruncated()) {
            listing = s3Client.listNextBatchOfObjects(listing);
            summaries.addAll(listing.getObjectSummaries());
        }
        for(S3ObjectSummary summ : summaries) {
            System.out.print(summ.getKey()+":  ");
            GeneratePresignedUrlRequest generatePresignedUrlRequest  = new GeneratePresignedUrlRequest(bucketName, summ.getKey());
            generatePresignedUrlRequest.setMethod(HttpMethod.GET);
            // Every URL shares the single expiry instant computed before the loop, so the logged
            // date applies to all of them.
            generatePresignedUrlRequest.setExpiration(cal.getTime());

            URL s = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
            System.out.println(s);

        }
    }

}
