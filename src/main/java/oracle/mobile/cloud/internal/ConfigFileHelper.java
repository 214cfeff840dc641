/*
 * Builds sync configuration from a parsed XML tree and answers typed lookups on it. The
 * constructor walks the root's children. A "Policies" element becomes a list of ServerGroups with
 * per-path policies, plus an optional group under a reserved name and an optional default
 * SyncPolicy. Any other element's text is stored as a string property keyed by its tag. genPolicy
 * turns a name-to-text map into a SyncPolicy by looking up constant names in a lazily built static
 * dictionary. PathPolicy and the DefaultPolicy element both use genPolicy.
 */
package oracle.mobile.cloud.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.XmlNode;

/**
 * @exclude
 *
 *
 */

public class ConfigFileHelper
{
  /**
   * Tag name to element text. Because it is a HashMap, a tag that appears twice keeps only the
   * later text.
   */
  private Map      properties         = new HashMap();
  /**
   * Groups kept in insertion order: ServerGroup elements in document order, then the
   * SyncServerGroup group. Both lookups return the first name match.
   */
  private List     serverGroups       = new ArrayList();
  /**
   * Starts as a fresh SyncPolicy, so callers get a non-null default even when the XML has no
   * DefaultPolicy element.
   */
  private SyncPolicy defaultPolicy       =  new SyncPolicy();

  /**
   * Name given to the group built from SyncServerGroup; getDefaultServerGroup searches for exactly
   * this name.
   */
  public final static String SYNC_SERVER_GROUP_NAME  = "__SyncServer";
  public final static String ATTRIBUTE_BASEURI       = "baseUri";
  public final static String ATTRIBUTE_REDIRECT      = "redirectUrl";

  /**
   * One named server group: an optional base URI, an optional redirect URL and PathPolicy entries
   * in the order they were added.
   */
  public static class ServerGroup
  {
    private String   name;
    private String   basrUri;
    private List     policies    = new ArrayList();
    private String redirectUrl;


    public ServerGroup(String name)
    {
      this.name = name;
    }

    public String getBasrUri()
    {
      return basrUri;
    }

    public void setBasrUri(String basrUri)
    {
      this.basrUri = basrUri;
    }

    public String getName()
    {
      return name;
    }

    public void addPolicy(PathPolicy p)
    {
      policies.add(p);
    }

    public List getPolicies()
    {
      return policies;
    }

    public String getRedirectUrl()
    {
      return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl)
    {
      this.redirectUrl = redirectUrl;
    }

    /**
     * True whenever a redirect URL has been set. The constructor sets one only when the
     * redirectUrl attribute is present.
     */
    public boolean needRedirect()
    {
      return getRedirectUrl() !=null;
    }
  }

  /**
   * Pairs a path pattern with the SyncPolicy that applies to it.
   */
  public static class PathPolicy
  {
    private SyncPolicy policy;
    private String  pathPattern;

    public PathPolicy(String path, SyncPolicy policy)
    {
      this.pathPattern = path;
      this.policy = policy;
    }

    /**
     * Reads the pattern from the "Path" key and hands the whole map to genPolicy. The path and the
     * policy settings therefore come from the same Policy node map; genPolicy only reads its own
     * keys.
     */
    public PathPolicy(Map map)
    {
      this.pathPattern = (String)map.get("Path");
      policy = genPolicy(map);
    }

    public SyncPolicy getPolicy()
    {
      return policy;
    }

    public String getPathPattern()
    {
      return pathPattern;
    }
  }

  /**
   * Control stays on the root's direct children; only a Policies element is read deeper.
   */
  public ConfigFileHelper(XmlNode rootNode)
  {
    List list = rootNode.getChildren();

    String tagName = rootNode.getTag();
    for(int i=0 ; i<list.size(); i++)
    {
      XmlNode node = (XmlNode)list.get(i);

      tagName = node.getTag();
      if(tagName.equals("Policies"))
      {
        // Each ServerGroup child becomes a group named by its id attribute.
        List serverGrpNodes = node.getChildren("ServerGroup");
        for(int j=0 ; j<serverGrpNodes.size(); j++)
        {
          XmlNode gNode = (XmlNode)serverGrpNodes.get(j);

          ServerGroup serverGroup = new ServerGroup(gNode.getAttributeValue("id"));
          // Missing attributes leave the fields null, so needRedirect returns false and getBasrUri
          // returns null.
          if(gNode.getAttributeValue(ATTRIBUTE_REDIRECT) !=null)
            serverGroup.setRedirectUrl(gNode.getAttributeValue(ATTRIBUTE_REDIRECT));

          if(gNode.getAttributeValue(ATTRIBUTE_BASEURI) !=null)
            serverGroup.setBasrUri(gNode.getAttributeValue(ATTRIBUTE_BASEURI));


          // Policies are appended in document order, so the list order matches the XML.
          List serverGrpPolicyNodes = gNode.getChildren("Policy");

          for(int k = 0; k<serverGrpPolicyNodes.size(); k++)
          {
            XmlNode pNode = (XmlNode) serverGrpPolicyNodes.get(k);

            Map map = pNode.getMap();

            PathPolicy pp = new PathPolicy(map);
            serverGroup.addPolicy(pp);
          }

          addServerGroup(serverGroup);
        }

        // Because this group is added after the ServerGroup entries, a ServerGroup whose id equals
        // SYNC_SERVER_GROUP_NAME would be found first by both lookups.
        XmlNode syncServerGrpNode = node.getChild("SyncServerGroup");
        if(syncServerGrpNode != null)
        {
          List    syncServerGrpPolicysNodes = syncServerGrpNode.getChildren("Policy");
          ServerGroup serverGroup           = new ServerGroup(ConfigFileHelper.SYNC_SERVER_GROUP_NAME);

          for(int j=0; j<syncServerGrpPolicysNodes.size(); j++)
          {
            XmlNode pNode = (XmlNode)syncServerGrpPolicysNodes.get(j);
            Map map = pNode.getMap();
            PathPolicy pp = new PathPolicy(map);
            serverGroup.addPolicy(pp);
          }
          addServerGroup(serverGroup);
        }

        // When this element is absent, the constructor's empty SyncPolicy stays the default.
        XmlNode defaultPolicyNode = node.getChild("DefaultPolicy");

        if(defaultPolicyNode != null)
        {
          // This local shadows the field; setDefaultPolicy stores it on the instance.
          SyncPolicy defaultPolicy = genPolicy(defaultPolicyNode.getMap());
          setDefaultPolicy(defaultPolicy);
        }
      }
      else
      {
        // Any non-Policies element is a flat setting, for example a tag with text "30" read later
        // with getInt.
        String value = node.getText();
        setProperty(tagName, value);
      }
    }
  }

  /**
   * A missing key gives the default. Present text is parsed with Long.valueOf, so "30" gives 30
   * and "abc" throws NumberFormatException instead of falling back.
   */
  public long getLong(String key, long defaultValue)
  {
    String value =  getProperty(key);
    if (value == null)
    {
      return defaultValue;
    }
    return Long.valueOf(value);
  }

  public int getInt(String key, int defaultValue)
  {
    String value =  getProperty(key);
    if (value == null)
    {
      return defaultValue;
    }
    return Integer.valueOf(value);
  }

  public String getString(String key, String defaultValue)
  {
    String value =  getProperty(key);
    if (value == null)
    {
      return defaultValue;
    }
    return value;
  }

  /**
   * Only a missing key yields the default. Present text is true only for "true" in any case, so
   * "TRUE" gives true and "yes" gives false.
   */
  public boolean getBoolean(String key, boolean defaultValue)
  {
    String value =  getProperty(key);
    if (value == null)
    {
      return defaultValue;
    }

    return "true".equalsIgnoreCase(value);
  }

  private String getProperty(String key)
  {
    return (String)properties.get(key);
  }

  public void setProperty(String key, String value)
  {
    properties.put(key, value);
  }

  public SyncPolicy getDefaultPolicy()
  {
    return defaultPolicy;
  }

  public void setDefaultPolicy(SyncPolicy defaultPolicy)
  {
    this.defaultPolicy = defaultPolicy;
  }

  public List getServerGroups()
  {
    return serverGroups;
  }

  /**
   * Linear scan returning the first group whose name equals the argument, or null. The argument
   * must be non-null because equals is called on it.
   */
  public ServerGroup getServerGroup(String name)
  {
    ServerGroup group;
    for (int i=0; i<serverGroups.size();i++)
    {
      group = (ServerGroup)serverGroups.get(i);
      if(name.equals(group.getName()))
        return group;
    }
    return null;
  }

  /**
   * Returns the group built from SyncServerGroup, or null when the XML had none.
   */
  public ServerGroup getDefaultServerGroup()
  {
    ServerGroup group;
    for (int i=0; i<serverGroups.size();i++)
    {
      group = (ServerGroup)serverGroups.get(i);
      if(group.getName().equals(SYNC_SERVER_GROUP_NAME))
        return group;
    }
    return null;
  }

  public void addServerGroup(ServerGroup group)
  {
    this.serverGroups.add(group);
  }

  /**
   * Maps policy names from the XML to SyncPolicy int constants. It is null until
   * getPolicyDictionary first runs.
   */
  public static Map policyDictionary;
  /**
   * Built on first call only; later calls return the same map. All policy categories share this
   * one map, keyed by exact, case-sensitive names.
   */
  static Map getPolicyDictionary()
  {
    if (policyDictionary == null)
    {
      policyDictionary = new HashMap();

      try
      {
        policyDictionary.put("FETCH_FROM_CACHE"           ,            new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE) );
        policyDictionary.put("FETCH_FROM_SERVICE"         ,            new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE) );
        policyDictionary.put("FETCH_FROM_SERVICE_IF_ONLINE"        ,   new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE)         );
        policyDictionary.put("FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY" ,  new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY)      );
        policyDictionary.put("FETCH_FROM_SERVICE_ON_CACHE_MISS"           ,  new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS)               );
        policyDictionary.put("FETCH_FROM_CACHE_SCHEDULE_REFRESH"          ,  new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH)              );
        policyDictionary.put("FETCH_WITH_REFRESH"                         ,  new Integer(SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH)                             );

        policyDictionary.put("UPDATE_IF_ONLINE"                   ,            new Integer(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE) );
        policyDictionary.put("QUEUE_IF_OFFLINE"                   ,            new Integer(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE) );

        policyDictionary.put("EXPIRE_ON_RESTART"                  ,            new Integer(SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART) );
        policyDictionary.put("NEVER_EXPIRE"                       ,            new Integer(SyncPolicy.EXPIRATION_POLICY_NEVER_EXPIRE) );
        policyDictionary.put("EXPIRE_AFTER"                       ,            new Integer(SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER) );

        policyDictionary.put("EVICT_ON_EXPIRY_AT_STARTUP"         ,  new Integer(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP) );
        policyDictionary.put("MANUAL_EVICTION"                    ,  new Integer(SyncPolicy.EVICTION_POLICY_MANUAL_EVICTION) );

        policyDictionary.put("PERIODIC_REFRESH_POLICY_REFRESH_NONE", new Integer(1) );
        policyDictionary.put("PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP", new Integer(2) );
        policyDictionary.put("PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS", new Integer(3) );
      }
      catch (Exception e)
      {
        // A failure while filling is only logged at debug level. The partly filled map is still
        // returned and is never rebuilt, because it is no longer null.
        if(Logger.isLoaggable(Logger.DEBUG))
          Logger.debug("", "SynchronizerSettings.fields init exception: " + e);
      }
    }
    return policyDictionary;
  }

  /**
   * Every key is optional; an absent key leaves that SyncPolicy setting at its default. For
   * example, FetchPolicy "FETCH_FROM_CACHE" sets the fetch policy to
   * SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE. "fetch_from_cache" is not found in the dictionary,
   * so it is ignored silently.
   */
  public static SyncPolicy genPolicy(Map map)
  {
    Map    policyDict = getPolicyDictionary();
    SyncPolicy policy     = new SyncPolicy();
    String value = null;

    value  = (String)map.get("FetchPolicy");
    if( value != null )
    {
      Integer i = (Integer)policyDict.get(value);
      if(i != null)
        policy.setFetchPolicy(i.intValue());
    }

    value = (String)map.get("ExpirationPolicy");
    if(value != null)
    {
      Integer p = (Integer)policyDict.get(value);
      if(p != null)
        policy.setExpirationPolicy(p.intValue());
    }

    // Unlike the named policies, this is parsed as a number, so "60" sets 60 and non-numeric text
    // throws NumberFormatException.
    value = (String)map.get("ExpireAfter");
    if(value != null)
    {
      policy.setExpireAfter(Integer.parseInt(value));
    }

    value = (String)map.get("EvictionPolicy");
    if(value != null)
    {
      Integer p = (Integer)policyDict.get(value);
      if(p!=null)
        policy.setEvictionPolicy(p.intValue());
    }

    value = (String)map.get("UpdatePolicy");
    if(value != null)
    {
      Integer p = (Integer)policyDict.get(value);
      if(p != null)
        policy.setUpdatePolicy(p.intValue());
    }

    // Any present value other than a case-insensitive "true" sets NoCache to false explicitly, not
    // left at the default.
    value = (String)map.get("NoCache");
    if(value != null)
    {
      if(value.equalsIgnoreCase("true"))
        policy.setNoCache(true);
      else
        policy.setNoCache(false);
    }

    return policy;
  }
}
