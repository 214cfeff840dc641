package oracle.mobile.cloud.files;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A member of a folder: a user and the role the user has on the folder.
 */

public final class MemberResource extends ResourceObject
{
  // Property names
  private static final String TAG_ID = "id";
  private static final String TAG_NAME = "name";
  private static final String TAG_ROLE = "role";

  // Private members
  private String id;
  private String name;
  private String role;

  public MemberResource()
  {
    // Default constructor
  }

  /**
   * Creates a MemberResource instance from a JSONObject.
   *
   * @param json - structure of a MemberResource instance as a JSONObject.
   */
  public MemberResource(final JSONObject json) throws JSONException
  {
    // id and name are required; a missing role becomes an empty string.
    super(json);

    this.id = json.getString(TAG_ID);
    this.name = json.getString(TAG_NAME);
    this.role = json.optString(TAG_ROLE);
  }

  /**
   * Only name and role are written back; the id is given by the server.
   */
  @Override
  public void populateJsonObject(final JSONObject json)
  {
    super.populateJsonObject(json);
    try
    {
      json.put(TAG_NAME, this.name);
      json.put(TAG_ROLE, this.role);
    }
    catch (Exception e)
    {
      throw new SyncException(e);
    }
  }

  /**
   * ID of the member
   */
  public String getId()
  {
    return this.id;
  }

  public void setId(final String id)
  {
    verifyWritable();
    this.id = id;
  }

  /**
   * Name of the member
   */
  public String getName()
  {
    return this.name;
  }

  public void setName(final String name)
  {
    verifyWritable();
    this.name = name;
  }

  /**
   * Role of the member on the folder
   */
  public String getRole()
  {
    return this.role;
  }

  public void setRole(final String role)
  {
    verifyWritable();
    this.role = role;
  }
}
