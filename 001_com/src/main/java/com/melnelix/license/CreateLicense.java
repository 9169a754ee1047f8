/*
 * Exposes license generation under another package by passing every argument to a fresh
 * CreaterLicenses, so each call starts with an empty step log and result map.
 */
package com.melnelix.license;

import com.alrofen.license.CreaterLicenses;

import java.util.HashMap;

public class CreateLicense {
  public HashMap<String, String> generateLicense(String inputClient, String inputMuleVersion, String inputDaystoexpire, String inputExpireDate, String inputPwd, String muleHome, String muleApp) {
    return new CreaterLicenses().generateLicense(inputClient, inputMuleVersion, inputDaystoexpire, inputExpireDate, inputPwd, muleHome, muleApp);
  }
}
