/*
 * Loads Resource.properties from the classpath when constructed and serves lookups from it through
 * a static accessor, so an instance must be constructed before any getValueFor call returns
 * values.
 */
package com.jaldezo.ipay.client2;

import java.io.IOException;
import java.util.Properties;

public class Resource {

  private static final String SOURCE_TAG = " == > com.jaldezo.ipay.client2.Resource.java : ";
  protected static Resource bInstance = null;
  protected static Properties PropInstance = null;

public static String getValueFor(String sKey) {
    if (sKey != null) {
      // Keys are upper-cased first, so a lookup only matches entries whose keys are written in
      // upper case in the file.
      sKey = sKey.toUpperCase();
    }
      if (PropInstance != null) {
          return PropInstance.getProperty(sKey);
      }
      return null;
  }

protected Resource() {
    String sMtdName = "Resource()";
    try {
      // Assigned before load, so if the file is absent the NullPointerException is caught and
      // every lookup returns null instead of failing.
      PropInstance = new Properties();
      PropInstance.load(getClass().getResourceAsStream("/com/jaldezo/Resource.properties"));
    } catch (IOException | NullPointerException ioe) {
      System.err.println("IO Exception occured getting /com/jaldezo/Resource.properties. " +
                         ioe.getMessage() + SOURCE_TAG + sMtdName);
      ioe.printStackTrace();
    }
  }
}
