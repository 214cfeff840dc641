/*
 * Wraps java.util.Properties, loaded from a file path or a stream or passed in directly, and
 * offers typed reads that fall back to a default when a key is absent. It can also list keys that
 * start with a prefix. Another method collapses three-part dotted keys into distinct two-part
 * group names.
 */
package oracle.mobile.cloud.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Helper for configuration from properties objects.
 * @exclude
 */

public class ConfigurationHelper
{
  private Properties properties = null;

  /**
   * The stream is closed in finally, so it is released even when load throws.
   */
  public ConfigurationHelper(final String propertyFilePath) throws IOException
  {
    this.properties = new Properties();
    InputStream in = null;

    try
    {
      in = new FileInputStream(propertyFilePath);
      this.properties.load(in);
    }
    finally
    {
      if (in != null) in.close();
    }
  }

  /**
   * Keeps the given object by reference, so later changes to it are seen by the getters.
   */
  public ConfigurationHelper(final Properties properties)
  {
    this.properties = properties;
  }

  /**
   * Loads from the caller's stream but does not close it; closing stays with the caller.
   */
  public ConfigurationHelper(InputStream in) throws IOException
  {
    this.properties = new Properties();
    this.properties.load(in);
  }

  /**
   * A present but non-numeric value throws NumberFormatException rather than returning the
   * default.
   */
  public long getLong(final String key, final long defaultValue)
  {
    String value = getProperty(key);
    if (value == null)
    {
      return defaultValue;
    }
    return Long.valueOf(value);
  }

  public int getInt(final String key, final int defaultValue)
  {
    String value = getProperty(key);
    if (value == null)
    {
      return defaultValue;
    }
    return Integer.valueOf(value);
  }

  public String getString(final String key, final String defaultValue)
  {
    String value = getProperty(key);
    if (value == null)
    {
      return defaultValue;
    }
    return value;
  }

  /**
   * Any present value other than a case-insensitive "true" gives false, not the default.
   */
  public boolean getBoolean(final String key, final boolean defaultValue)
  {
    String value = getProperty(key);
    if (value == null)
    {
      return defaultValue;
    }

    return "true".equalsIgnoreCase(value);
  }

  /**
   * Plain startsWith match in enumeration order, with no sorting. Names come from propertyNames,
   * which also includes default properties.
   */
  public String[] getPropertyNames(final String prefix)
  {
    Enumeration enums = this.properties.propertyNames();
    ArrayList list = new ArrayList();
    while (enums.hasMoreElements())
    {
      String name = (String) enums.nextElement();
      if (name.startsWith(prefix))
      {
        list.add(name);
      }
    }

    String[] nameArray = new String[list.size()];
    nameArray = (String[]) list.toArray(nameArray);
    return nameArray;
  }

  /**
   * Example with prefix "db": "db.main.url" and "db.main.user" both give "db.main" once. "db.url"
   * (two tokens) and "db.main.pool.size" (four tokens) are skipped.
   */
  public String[] getGroupNames(final String prefix)
  {
    Enumeration enums = this.properties.propertyNames();
    ArrayList list = new ArrayList();
    while (enums.hasMoreElements())
    {
      String name = (String) enums.nextElement();
      if (name.startsWith(prefix))
      {
        list.add(name);
      }
    }

    ArrayList nameList = new ArrayList();
    for (int i = 0; i < list.size(); i++)
    {
      String full = (String) list.get(i);
      // StringTokenizer drops empty tokens, so "db..main.url" still counts as three parts.
      StringTokenizer st = new StringTokenizer(full, ".");

      String[] partsArray = new String[2];
      int partsCount = 0;

      while (st.hasMoreElements())
      {
        String part = (String) st.nextElement();
        // Only the first two tokens are stored, but counting goes on so keys with more than three
        // tokens fail the check below.
        if (partsCount < 2)
        {
          partsArray[partsCount] = part;
        }

        partsCount++;
      }

      if (partsCount == 3)
      {
        String groupName = partsArray[0] + "." + partsArray[1];
        // Duplicates are removed with a linear contains, so the first-seen order is kept.
        if (!nameList.contains(groupName))
        {
          nameList.add(groupName);
        }
      }
    }

    String[] nameArray = new String[nameList.size()];
    nameArray = (String[]) nameList.toArray(nameArray);
    return nameArray;
  }

  private String getProperty(final String key)
  {
    return this.properties.getProperty(key);
  }


}
