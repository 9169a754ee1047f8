/*
 * Tests the license generator, which returns a map of strings keyed error, license,
 * licenseFileName and log. A class-level setup writes a keystore and a one-byte key file into a
 * folder on the test class path named after the entitlement that every test passes. The success
 * tests open the returned license path as a zip archive and inspect its entries. The failure test
 * checks that each missing or unknown input gives its own error message and an empty license path.
 */
package com.melnelix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class CreateLicenseTest {

  /**
   * The vendor's keystore and key file, made at test time on the test class path, where a user
   * puts theirs.
   */
  @BeforeClass
  public static void vendorFiles() throws Exception {
    // The folder resolves against the root of the test class path, next to the compiled test
    // classes, and its name matches the entitlement argument used below.
    File folder = new File(CreateLicenseTest.class.getResource("/").toURI().resolve("JDE_MULE4/"));
    folder.mkdirs();
    File keystore = new File(folder, "AlroFen_Inc-JDE.jks");
    // Deleting the keystore first lets keytool -genkeypair succeed on reruns, because it refuses
    // an alias that already exists in the store.
    keystore.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "AlroFen_Inc-JDE",
        "-keyalg", "RSA", "-dname", "CN=AlroFen", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "vendor-pw",
        "-keypass", "vendor-pw").inheritIO().start();
    // A nonzero keytool exit stops the whole class here instead of failing every test with a less
    // clear error.
    assertEquals(0, keytool.waitFor());
    Files.write(new File(folder, "AlroFen_Inc-JDE.key").toPath(), new byte[] {1});
  }

  @Test
  public void generatesTheLicenseOfAClientWithTheVendorsKeystore() throws Exception {
    // Days are given and the date is left empty; success is an empty error string rather than a
    // missing or null key.
    HashMap<String, String> result = new CreateLicense().generateLicense("Globex", "JDE_MULE4", "30", "", "vendor-pw", "/opt/mule", "app");
    assertEquals("", result.get("error"));
    assertEquals("JDE.lic", result.get("licenseFileName"));
    // The license value is a file path that opens as a zip with an info entry and a signature
    // entry.
    try (ZipFile lic = new ZipFile(result.get("license"))) {
      assertTrue(lic.getEntry("JDE.info") != null && lic.getEntry("JDE.sig") != null);
    }
    assertTrue(result.get("log").contains("has been created"));
  }

  @Test
  public void anExpirationDateGivesTheDaysToExpire() throws Exception {
    // LocalDate.toString gives the ISO yyyy-mm-dd form, which is the form the info entry is
    // expected to contain.
    String date = LocalDate.now().plusDays(10).toString();
    // Days are left empty and a date is given; the date must then appear in the info entry as
    // expiration.date.
    HashMap<String, String> result = new CreateLicense().generateLicense("Globex", "JDE_MULE4", "", date, "vendor-pw", "", "");
    assertEquals("", result.get("error"));
    try (ZipFile lic = new ZipFile(result.get("license"))) {
      assertTrue(IOUtils.toString(lic.getInputStream(lic.getEntry("JDE.info")), StandardCharsets.UTF_8).contains("expiration.date=" + date));
    }
  }

  @Test
  public void missingInputsGiveTheirError() {
    // Each row holds client, entitlement, days, date and password, then the expected error, and
    // breaks exactly one input so that each row tests a single check.
    String[][] cases = {
        {"", "JDE_MULE4", "30", "", "vendor-pw", "Error Client is empty"},
        {"Globex", "JDE_MULE4", "30", "", "", "Error Password is empty"},
        {"Globex", "JDE_MULE9", "30", "", "vendor-pw", "Error Entitlement is empty"},
        {"Globex", "JDE_MULE4", "", "", "vendor-pw", "Error Days to Expire is empty"}};
    for (String[] input : cases) {
      HashMap<String, String> result = new CreateLicense().generateLicense(input[0], input[1], input[2], input[3], input[4], "", "");
      assertEquals(input[5], result.get("error"));
      // On every error the license comes back as an empty string, not null.
      assertEquals("", result.get("license"));
    }
  }
}
