/*
 * Calls generateLicense twice with the same product and options, first with the client given as
 * args[0] and then with an empty client. It prints the "license" and "error" entries of each
 * returned map; args[1] is the keystore password.
 */
import java.util.HashMap;

import com.melnelix.license.CreateLicense;

/**
 * Generates a JDE_MULE4 license for a client, then shows the error for an empty client.
 * Arguments: the client and the vendor keystore's password. The folder holding
 * JDE_MULE4/AlroFen_Inc-JDE.jks and .key must be on the class path.
 */
public class CreateLicenseExample {

    public static void main(String[] args) {
        HashMap<String, String> license = new CreateLicense().generateLicense(args[0], "JDE_MULE4", "30", "", args[1], "", "");
        System.out.println("license: " + license.get("license") + " error: " + license.get("error"));

        HashMap<String, String> noClient = new CreateLicense().generateLicense("", "JDE_MULE4", "30", "", args[1], "", "");
        System.out.println("empty client: " + noClient.get("error"));
    }
}
