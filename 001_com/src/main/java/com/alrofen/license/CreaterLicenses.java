/*
 * Generates a Mule connector license file for a client. It checks the inputs and works out the
 * days to expiry, then resets a working folder under /tmp and copies the matching keystore and key
 * resources into it. It then fills a LicenseGenerationMojo's private fields by reflection and runs
 * it, and copies the resulting .lic file into the working folder. The license path, file name, any
 * error text and the step log are returned in a string map. Every step goes through logSteps,
 * which writes both to log4j and to an in-memory log that the instance keeps between calls.
 */
package com.alrofen.license;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.mule.tools.devkit.lic.mojo.LicenseGenerationMojo;

public class CreaterLicenses {

  private static final Logger logger = LogManager.getLogger(CreaterLicenses.class);
  /**
   * Entitlement and provider values for each Mule version. They combine as provider-entitlement to
   * name the key resources, e.g. AlroFen_Inc-JDE for Mule 4, and the entitlement alone names the
   * .lic file.
   */
  private static final String CONNECTOR_NAME_MULE3 = "jde";
  private static final String CONNECTOR_NAME_MULE4 = "JDE";
  private static final String PROVIDER_BY_DEFAULT_MULE3 = "AlroFen_Inc.";
  private static final String PROVIDER_BY_DEFAULT_MULE4 = "AlroFen_Inc";
  private static final String DATE_AND_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
  private static final String DATE_FORMAT = "yyyy/MM/dd";
  private static final String DATE_FORMAT2 = "yyyy-MM-dd";
  private static final DateTimeFormatter dateAndTimeFormat = DateTimeFormatter.ofPattern(DATE_AND_TIME_FORMAT);
  private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DATE_FORMAT);
  private static final DateTimeFormatter dateFormat2 = DateTimeFormatter.ofPattern(DATE_FORMAT2);
  /**
   * Indented step log built by logSteps; it is never cleared, so a reused instance carries earlier
   * runs' lines into the next result.
   */
  private StringBuilder detailLog = new StringBuilder();
  /**
   * Result map shared by both generateLicense methods; the internal method fills this same map and
   * returns it, so entries written before a failure are still present when the error is recorded.
   */
  private HashMap<String, String> returnValue = new HashMap<>();

  public HashMap<String, String> generateLicense(String inputClient, String inputMuleVersion, String inputDaystoexpire, String inputExpireDate, String inputPwd, String muleHome, String muleApp) {
    try {
      // Success and failure both return the field map; only MuleJDELicenseException is caught
      // here, so any other runtime exception from the internal method reaches the caller.
      returnValue = internalGenerateLicense(inputClient, inputMuleVersion, inputDaystoexpire, inputExpireDate, inputPwd, muleHome, muleApp);
    } catch (MuleJDELicenseException ex) {
      // The four keys were already put at the start of the internal method, so replace sets the
      // message; "log" stays empty on failure because it is filled only at the end of a successful
      // run.
      returnValue.replace("error", ex.getMessage());
    }
    return returnValue;
  }

  private HashMap<String, String> internalGenerateLicense(String inputClient, String inputMuleVersion, String inputDaystoexpire, String inputExpireDate, String inputPwd, String muleHome, String muleApp) throws MuleJDELicenseException {
    // Seed all four keys with empty strings so later replace calls find them and a caller always
    // sees the same set of keys.
    returnValue.put("license", "");
    returnValue.put("licenseFileName", "");
    returnValue.put("error", "");
    returnValue.put("log", "");

    String entitlement = "";
    String provider = "";
    String keyToUseOriginal = "";
    String daystoexpire = "";
    String tempFolder = "/tmp";

    Date currentDate = new Date();
    // Current time in the system default zone; it is the base for both the expiry arithmetic and
    // the logged creation time.
    LocalDateTime localDateTime = currentDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

    logSteps("===========================================================");
    logSteps("Creation Date: " + dateAndTimeFormat.format(localDateTime));
    logSteps("Connector: " + inputMuleVersion, 2);
    logSteps("Client: " + inputClient, 2);
    logSteps("Days to Expire: " + inputDaystoexpire, 2);
    logSteps("Expiration Date: " + inputExpireDate, 2);
    logSteps("Mule Home: " + muleHome, 2);
    logSteps("Mule App: " + muleApp, 2);
    // Only the exact strings JDE_MULE3 and JDE_MULE4 are recognised; any other value leaves
    // entitlement empty and fails the check further down.
    if (inputMuleVersion.equals("JDE_MULE3")) {
      entitlement = CONNECTOR_NAME_MULE3;
      provider = PROVIDER_BY_DEFAULT_MULE3;
      keyToUseOriginal = provider + '-' + entitlement;
    }
    if (inputMuleVersion.equals("JDE_MULE4")) {
      entitlement = CONNECTOR_NAME_MULE4;
      provider = PROVIDER_BY_DEFAULT_MULE4;
      keyToUseOriginal = provider + '-' + entitlement;
    }
    // A day count other than "0" takes priority over an expiry date; "0" or empty falls through to
    // the date. For input "30" the string is passed on unchanged, and the date 30 days ahead is
    // computed only for the log. A non-numeric value makes parseInt throw NumberFormatException,
    // which is not wrapped.
    if (!inputDaystoexpire.isEmpty() && !inputDaystoexpire.equals("0")) {
      logSteps("Calculating Expiration Date...");
      daystoexpire = inputDaystoexpire;
      LocalDateTime newDate = localDateTime.plusDays(Integer.parseInt(inputDaystoexpire));
      logSteps("New Expiration Date: " + dateFormat.format(newDate), 2);
    } else if (!inputExpireDate.isEmpty()) {
      logSteps("Calculating Days to Expire base on Expiration Date...");
      logSteps("Expiration Date: " + dateFormat2.format(localDateTime), 2);
      // Formatting and reparsing today drops the time of day, so the difference counts whole
      // calendar days.
      LocalDate dateBefore = LocalDate.parse(dateFormat2.format(localDateTime));
      LocalDate dateAfter = LocalDate.parse(inputExpireDate);
      long noOfDaysBetween = ChronoUnit.DAYS.between(dateBefore, dateAfter);
      daystoexpire = Long.toString(noOfDaysBetween);
      logSteps("New Days to Expire: " + daystoexpire, 4);
    }
    // These checks run after the expiry computation, so a malformed day count or date fails before
    // an empty client or password is reported.
    if (inputClient.isEmpty()) {
      logSteps("Error Client is empty", 0);
      throw new MuleJDELicenseException("Error Client is empty");
    }
    if (inputPwd.isEmpty()) {
      logSteps("Error Password is empty", 0);
      throw new MuleJDELicenseException("Error Password is empty");
    }
    if (inputMuleVersion.isEmpty()) {
      logSteps("Error Mule Version is empty", 0);
      throw new MuleJDELicenseException("Error Mule Version is empty");
    }
    if (entitlement.isEmpty()) {
      logSteps("Error Entitlement is empty", 0);
      throw new MuleJDELicenseException("Error Entitlement is empty");
    }
    if (daystoexpire.isEmpty()) {
      logSteps("Error Days to Expire is empty", 0);
      throw new MuleJDELicenseException("Error Days to Expire is empty");
    }

    logSteps("Preparing temporal folders...");
    String destination = "";
    try {
      // One folder per Mule version, e.g. /tmp/JDE_MULE4; deleting and recreating it leaves no
      // files from a previous run.
      destination = tempFolder.concat(File.separator).concat(inputMuleVersion);
      logSteps("Destination: " + destination, 2);
      File destinationFile = new File(destination);
      FileUtils.deleteQuietly(destinationFile);
      FileUtils.forceMkdir(destinationFile);
      logSteps("Destination: " + destination + " has been created", 3);
    } catch (IOException ex) {
      logSteps("Error Preparing Working Dir: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    }
    logSteps("Deleting currenct license...");
    // Removes any earlier license from the process working directory, where the file is read back
    // after the mojo runs, so an older file cannot be taken as this run's output.
    File currentLic = new File(System.getProperty("user.dir") + File.separator + entitlement + ".lic");
    logSteps("Deleting currenct license: " + currentLic.getAbsolutePath(), 2);
    boolean deleted = FileUtils.deleteQuietly(currentLic);
    if (deleted) {
      logSteps("License Deleted", 2);
    } else {
      logSteps("There is not License", 2);
    }

    logSteps("Copying keys...");
    try {
      // Resources are looked up on the context class path under the version folder, e.g.
      // JDE_MULE4/AlroFen_Inc-JDE.jks and .key. A missing resource makes getResource return null,
      // and the resulting NullPointerException ends in the generic Exception branch.
      String keyToUse = inputMuleVersion + "/" + keyToUseOriginal;
      logSteps("Copying KeyStore file: " + keyToUse + ".jks to tmp folder", 2);
      URL keyStoreResource = Thread.currentThread().getContextClassLoader().getResource(keyToUse + ".jks");
      File keyStoreFile = new File(keyStoreResource.getFile());
      FileUtils.copyFileToDirectory(keyStoreFile, new File(destination));
      logSteps("File: " + keyToUse + ".jks copied", 3);
      logSteps("Copying KeyStore file: " + keyToUse + ".key to tmp folder", 2);
      keyStoreResource = Thread.currentThread().getContextClassLoader().getResource(keyToUse + ".key");
      keyStoreFile = new File(keyStoreResource.getFile());
      FileUtils.copyFileToDirectory(keyStoreFile, new File(destination));
      logSteps("File: " + keyToUse + ".key copied", 3);
    } catch (SecurityException ex) {
      logSteps("Error SecurityException Preparing Files: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    } catch (IOException ex) {
      logSteps("Error IOException Preparing Files: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    } catch (IllegalArgumentException ex) {
      logSteps("Error IllegalArgumentException Preparing Files: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    } catch (Exception ex) {
      logSteps("Error Exception Preparing Files: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    }
    logSteps("Generating key...");
    try {
      // configure the mojo's fields via reflection before executing it
      LicenseGenerationMojo mojo = new LicenseGenerationMojo();
      Field keyStoreStringField = LicenseGenerationMojo.class.getDeclaredField("keyStore");
      keyStoreStringField.setAccessible(true);
      // The keystore path points at the copy in the working folder, e.g.
      // /tmp/JDE_MULE4/AlroFen_Inc-JDE.jks, so the copy step above must run first.
      keyStoreStringField.set(mojo, destination.concat(File.separator).concat(keyToUseOriginal).concat(".jks"));

      Field clientStringField = LicenseGenerationMojo.class.getDeclaredField("client");
      clientStringField.setAccessible(true);
      clientStringField.set(mojo, inputClient);

      Field daysToExpirationStringField = LicenseGenerationMojo.class.getDeclaredField("daysToExpiration");
      daysToExpirationStringField.setAccessible(true);
      daysToExpirationStringField.set(mojo, daystoexpire);

      Field providerNameStringField = LicenseGenerationMojo.class.getDeclaredField("providerName");
      providerNameStringField.setAccessible(true);
      providerNameStringField.set(mojo, provider);

      Field validVersionsStringField = LicenseGenerationMojo.class.getDeclaredField("validVersions");
      validVersionsStringField.setAccessible(true);
      validVersionsStringField.set(mojo, "");

      Field connectorNameStringField = LicenseGenerationMojo.class.getDeclaredField("connectorName");
      connectorNameStringField.setAccessible(true);
      connectorNameStringField.set(mojo, entitlement);

      Field keystorePasswordStringField = LicenseGenerationMojo.class.getDeclaredField("keystorePassword");
      keystorePasswordStringField.setAccessible(true);
      keystorePasswordStringField.set(mojo, inputPwd);

      Field entitlementNameStringField = LicenseGenerationMojo.class.getDeclaredField("feature");
      entitlementNameStringField.setAccessible(true);

      // Mule 4 lowercases the feature, so JDE becomes jde; Mule 3's entitlement is already jde, so
      // both versions end up with the same feature value.
      if (inputMuleVersion.equals("JDE_MULE4")) {
        entitlementNameStringField.set(mojo, entitlement.toLowerCase());
      } else {
        entitlementNameStringField.set(mojo, entitlement);
      }

      // Execution relies on every field set above; a field the mojo does not declare surfaces as
      // NoSuchFieldException and is wrapped like the other failures.
      mojo.execute();
      logSteps("Key: " + System.getProperty("user.dir") + File.separator + entitlement + ".lic has been created", 2);
      try {
        logSteps("Copying License file: " + entitlement + ".lic to tmp folder", 2);
        // The license is read from the working directory under the entitlement name, e.g. JDE.lic,
        // and copied beside the keys.
        File licFile = new File(System.getProperty("user.dir") + File.separator + entitlement + ".lic");
        FileUtils.copyFileToDirectory(licFile, new File(destination));
        logSteps("File: " + licFile.getAbsolutePath() + " has been copied to tmp folder", 3);
      } catch (Exception ex) {
        logSteps("Error Copying License file: " + ex.getMessage(), 0);
        String stacktrace = ExceptionUtils.getStackTrace(ex);
        logSteps("Stacktrace: " + stacktrace, 2);
        throw new MuleJDELicenseException(ex.getMessage(), ex);
      }
      // On success the map carries the copied path, e.g. /tmp/JDE_MULE4/JDE.lic, and the bare file
      // name, and the error entry is reset to empty.
      returnValue.replace("license", destination + File.separator + entitlement + ".lic");
      returnValue.replace("licenseFileName", entitlement + ".lic");
      returnValue.replace("error", "");
    } catch (NoSuchFieldException ex) {
      logSteps("Error NoSuchFieldException Generating key: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    } catch (IllegalAccessException ex) {
      logSteps("Error IllegalAccessException Generating key: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    } catch (MojoExecutionException ex) {
      logSteps("Error MojoExecutionException Generating key: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    } catch (MojoFailureException ex) {
      logSteps("Error MojoFailureException Generating key: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    } catch (Exception ex) {
      logSteps("Error Exception Preparing Files: " + ex.getMessage(), 0);
      String stacktrace = ExceptionUtils.getStackTrace(ex);
      logSteps("Stacktrace: " + stacktrace, 2);
      throw new MuleJDELicenseException(ex.getMessage(), ex);
    }
    logSteps("===========================================================");
    // Only a run that reaches this point publishes the step log.
    returnValue.replace("log", detailLog.toString());
    return returnValue;
  }

  private void logSteps(String step) {
    logSteps(step, 0);
  }

  /**
   * Each level adds two spaces of indent, so level 2 gives four and level 0 is used for section
   * headings and errors. Each line goes to log4j at info level and to detailLog, ending with the
   * platform line separator.
   */
  private void logSteps(String step, int level) {
    String line = StringUtils.repeat(" ", level * 2);
    logger.info(line + step);
    detailLog.append(line + step);
    detailLog.append(System.getProperty("line.separator"));
  }
}
