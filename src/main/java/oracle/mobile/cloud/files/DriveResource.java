package oracle.mobile.cloud.files;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;

import org.json.JSONObject;

/**
 *
 * A drive resource is an abstract container for a tree of files and folders.
 */

public final class DriveResource extends ResourceObject
{
  // Property names
  private static final String TAG_ID = "id";
  private static final String TAG_NAME = "name";
  private static final String TAG_DESCRIPTION = "description";
  private static final String TAG_ITEM_COUNT = "itemCount";
  private static final String TAG_ITEM_SIZE = "itemSize";
  private static final String TAG_CREATED_BY = "createdBy";

  // Private members
  private String id;
  private String name;
  private String description;
  private long itemCount;
  private long itemSize;
  private String createdBy;

  /**
   * Creates a Drive instance.
   *
   * @param name - name of the drive.
   */
  public DriveResource(final String name)
  {
    this.name = name;
  }

  /**
   * Creates an empty DriveResource instance.
   */
  public DriveResource()
  {
  }

  /**
   * Creates a DriveResource instance from a JSONObject.
   *
   * @param json - structure of a DriveResource instance as a JSONObject.
   */
  public DriveResource(final JSONObject json)
  {
    // id and name are required. Unlike the other resources, a missing key comes out as a
    // SyncException wrapping the JSON error rather than a checked JSONException.
    super(json);

    try
    {
      this.id = json.getString(TAG_ID);
      this.name = json.getString(TAG_NAME);
      // Optional keys never yield null here: a missing string becomes an empty string, and a
      // missing count or size becomes 0.
      this.description = json.optString(TAG_DESCRIPTION);
      this.itemCount = json.optLong(TAG_ITEM_COUNT);
      this.itemSize = json.optLong(TAG_ITEM_SIZE);
      this.createdBy = json.optString(TAG_CREATED_BY);
    }
    catch (Exception e)
    {
      throw new SyncException(e);
    }
  }

  /**
   * Only name and description are written back. id, item count, item size and createdBy are read
   * from JSON but never sent. put with a null value removes the key, so a description that is
   * still null is left out.
   */
  @Override
  public void populateJsonObject(final JSONObject json)
  {
    super.populateJsonObject(json);
    try
    {
      json.put(TAG_NAME, this.name);
      json.put(TAG_DESCRIPTION, this.description);

    }
    catch (Exception e)
    {
      throw new SyncException(e);
    }
  }

  /**
   * ID of drive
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
   * Name of drive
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
   * Description of drive
   */
  public String getDescription()
  {
    return this.description;
  }

  public void setDescription(final String description)
  {
    verifyWritable();
    this.description = description;
  }

  /**
   * Number of folders and files in drive
   */
  public long getItemCount()
  {
    return this.itemCount;
  }

  public void setItemCount(final long itemCount)
  {
    verifyWritable();
    this.itemCount = itemCount;
  }

  /**
   * Sum of sizes of all files in drive
   */
  public long getItemSize()
  {
    return this.itemSize;
  }

  public void setItemSize(final long itemSize)
  {
    verifyWritable();
    this.itemSize = itemSize;
  }

  /**
   * Who created the drive
   */
  public String getCreatedBy()
  {
    return this.createdBy;
  }

  public void setCreatedBy(final String createdBy)
  {
    verifyWritable();
    this.createdBy = createdBy;
  }
}
