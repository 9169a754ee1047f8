/*
 * Runs the upload, signer and download goals against a test bucket. Their private fields are set
 * reflectively and their info log is captured, and the results are checked with an independent S3
 * client. Each object name carries System.nanoTime, so runs against the same bucket never collide.
 */
package org.mule.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.util.IOUtils;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the goals against the S3 stand-in that stubs/s3/start.sh starts with the bucket test-bucket;
 * the JVM reaches it through the hosts file and trust store that surefire's argLine names.
 */
public class S3MojoTest
{

    private static final String BUCKET = "test-bucket";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * It uses the same key and secret as the goals, so it sees exactly the objects the goals read
     * and write.
     */
    private final AmazonS3 s3 = new AmazonS3Client(new BasicAWSCredentials("S3RVER", "S3RVER"));

    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> logged = new ArrayList<>();

    private <T extends AbstractMojo> T goal(T goal, String... namesAndValues) throws Exception
    {
        // The six leading entries are the credential and bucket fields that every goal shares, and
        // the caller's pairs follow. For example, goal(x, "name", "k") yields eight entries and
        // sets four fields. An odd number of caller arguments fails on all[i + 1].
        String[] all = new String[namesAndValues.length + 6];
        System.arraycopy(new String[] {"accessKey", "S3RVER", "accessSecret", "S3RVER", "bucketName", BUCKET}, 0, all, 0, 6);
        System.arraycopy(namesAndValues, 0, all, 6, namesAndValues.length);
        for (int i = 0; i < all.length; i += 2)
        {
            // getDeclaredField only finds fields declared on the goal's own class, and every value
            // is set as a String, so each named field must be a String declared there.
            Field field = goal.getClass().getDeclaredField(all[i]);
            field.setAccessible(true);
            field.set(goal, all[i + 1]);
        }
        // Only info is captured; other levels still print through SystemStreamLog.
        goal.setLog(new SystemStreamLog()
        {
            @Override
            public void info(CharSequence content)
            {
                logged.add(content.toString());
            }
        });
        return goal;
    }

    private File file(String name, int size) throws Exception
    {
        byte[] bytes = new byte[size];
        // Random bytes make sure a byte-for-byte match cannot come from an empty or default
        // object.
        new Random().nextBytes(bytes);
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void uploadStoresTheFileUnderItsNameAndLogsAUrlThatExpiresAfterTheDays() throws Exception
    {
        File file = file("upload-" + System.nanoTime() + ".bin", 3000);
        goal(new S3UploaderMojo(), "filePath", file.getPath(), "expiration", "7").execute();

        // Reading back by the bare file name shows the key omits the local folder path.
        assertArrayEquals(Files.readAllBytes(file.toPath()), IOUtils.toByteArray(s3.getObject(BUCKET, file.getName()).getObjectContent()));
        // The signed URL is expected to be the last info message the goal logs.
        String url = logged.get(logged.size() - 1);
        assertTrue(url, url.startsWith("https://" + BUCKET + ".s3.amazonaws.com/" + file.getName() + "?"));
        Matcher expires = Pattern.compile("Expires=(\\d+)").matcher(url);
        assertTrue(expires.find());
        // Expires is in Unix seconds; adding 60 absorbs the seconds elapsed since signing, because
        // toDays truncates. For example, 7 days is 604800 s; after 3 s, 604797 + 60 = 604857,
        // which still gives 7.
        long days = TimeUnit.SECONDS.toDays(Long.parseLong(expires.group(1)) - System.currentTimeMillis() / 1000 + 60);
        assertEquals(7, days);
    }

    @Test
    public void aNonNumericExpirationFailsBeforeAnythingIsSent() throws Exception
    {
        File file = file("never-" + System.nanoTime() + ".bin", 10);
        try
        {
            // The expiration must fail while being parsed, as an unwrapped NumberFormatException.
            goal(new S3UploaderMojo(), "filePath", file.getPath(), "expiration", "week").execute();
            fail("uploaded with a non-numeric expiration");
        }
        catch (NumberFormatException e)
        {
            // The object's absence shows that parsing happens before any upload starts.
            assertFalse(s3.doesObjectExist(BUCKET, file.getName()));
        }
    }

    @Test
    public void listPrintsASignedUrlPerObject() throws Exception
    {
        File file = file("listed-" + System.nanoTime() + ".bin", 10);
        s3.putObject(BUCKET, file.getName(), file);
        // The signer prints to System.out rather than to the log, so the stream is swapped;
        // finally restores it even when the goal throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            goal(new S3SignerMojo()).execute();
        }
        finally
        {
            System.setOut(out);
        }
        // Each object gets a line of name, colon and two spaces, followed by its signed URL, whose
        // first parameters are the access key and Expires.
        assertTrue(printed.toString(), printed.toString().contains(
                file.getName() + ":  https://" + BUCKET + ".s3.amazonaws.com/" + file.getName() + "?AWSAccessKeyId=S3RVER&Expires="));
    }

    @Test
    public void downloadWritesTheObjectByteForByteAndFailsOnAMissingOneOrAFileItCannotWrite() throws Exception
    {
        File file = file("download-" + System.nanoTime() + ".bin", 2500);
        s3.putObject(BUCKET, file.getName(), file);
        // The downloaded file stays behind in the working directory; the nanoTime suffix keeps its
        // name unique across runs.
        goal(new S3DownloaderMojo(), "name", file.getName()).execute();
        // written into the working directory
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(file.getName()).toPath()));

        try
        {
            goal(new S3DownloaderMojo(), "name", "missing-" + System.nanoTime()).execute();
            fail("downloaded a missing object");
        }
        catch (MojoExecutionException e)
        {
            // A missing key surfaces as a MojoExecutionException carrying this fixed message.
            assertEquals("Failed to upload object", e.getMessage());
        }

        // a key in a folder that the working directory does not have
        String inFolder = "folder-" + System.nanoTime() + "/" + file.getName();
        // The key contains a slash, so writing it relative to the working directory needs a folder
        // that does not exist there, and the goal must report the key as unwritable.
        s3.putObject(BUCKET, inFolder, file);
        try
        {
            goal(new S3DownloaderMojo(), "name", inFolder).execute();
            fail("reported a file that could not be written as downloaded");
        }
        catch (MojoExecutionException e)
        {
            assertEquals("Failed to write " + inFolder, e.getMessage());
        }
    }
}
