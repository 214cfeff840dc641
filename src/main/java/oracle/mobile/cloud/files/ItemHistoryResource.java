package oracle.mobile.cloud.files;

import oracle.mobile.cloud.internal.ResourceObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A resource that resembles an ItemResource. Has the same fields as Item, describing a
 * previous version of the item's state.
 */

public final class ItemHistoryResource extends ResourceObject
{

   // Property names
  private static final String TAG_ID = "id";
  private static final String TAG_TYPE = "type";
  private static final String TAG_NAME = "name";
  private static final String TAG_PARENT_ID = "parentId";
  private static final String TAG_AUTHOR = "author";
  private static final String TAG_TIMESTAMP = "timestamp";
  private static final String TAG_DATA = "data";
  private static final String TAG_BLOB_ID = "blobId";
  private static final String TAG_BLOB_LENGTH = "blobLength";
  private static final String TAG_BLOB_TYPE = "blobType";

  // Private members
  private String id;
  private String type;
  private String name;
  private String parentId;
  private String author;
  private String timestamp;
  private String data;
  private String blobId;
  private long blobLength;
  private String blobType;


  /**
   * Leaves every string null and blobLength at 0.
   */
  public ItemHistoryResource()
  {
    // Default constructor
  }

  /**
   * Creates an ItemHistoryResource instance from a JSONObject.
   *
   * @param json - structure of a ItemHistoryResource instance as a JSONObject.
   */
  public ItemHistoryResource(final JSONObject json) throws JSONException
  {
    // id, type, name, author and timestamp are required and throw JSONException if absent.
    // parentId, data and the blob fields are optional. Absent strings become empty strings and an
    // absent blobLength becomes 0, so callers must test for empty rather than null.
    super(json);

    this.id = json.getString(TAG_ID);
    this.type = json.getString(TAG_TYPE);
    this.name = json.getString(TAG_NAME);
    this.parentId = json.optString(TAG_PARENT_ID);
    this.author = json.getString(TAG_AUTHOR);
    this.timestamp = json.getString(TAG_TIMESTAMP);
    this.data = json.optString(TAG_DATA);
    this.blobId = json.optString(TAG_BLOB_ID);
    this.blobLength = json.optLong(TAG_BLOB_LENGTH);
    this.blobType = json.optString(TAG_BLOB_TYPE);
  }

  /**
   * ID of the item
   */
  public String getId()
  {
    return this.id;
  }

  public void setId(final String id)
  {
    // Every setter calls verifyWritable first, so a failed check leaves the field unchanged.
    verifyWritable();
    this.id = id;
  }

  /**
   * Type of the item
   */
  public String getType()
  {
    return this.type;
  }

  public void setType(final String type)
  {
    verifyWritable();
    this.type = type;
  }

  /**
   * Name of the item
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
   * ID of parent folder
   */
  public String getParentId()
  {
    return this.parentId;
  }

  public void setParentId(final String parentId)
  {
    verifyWritable();
    this.parentId = parentId;
  }

  /**
   * User who created the history entry
   */
  public String getAuthor()
  {
    return this.author;
  }

  public void setAuthor(final String author)
  {
    verifyWritable();
    this.author = author;
  }

  /**
   * Timestamp of the history entry
   */
  public String getTimestamp()
  {
    return this.timestamp;
  }

  public void setTimestamp(final String timestamp)
  {
    verifyWritable();
    this.timestamp = timestamp;
  }

  /**
   * Brief description or comments
   */
  public String getData()
  {
    return this.data;
  }

  public void setData(final String data)
  {
    verifyWritable();
    this.data = data;
  }

   /**
   * ID of the file's blob
   */
  public String getBlobId()
  {
    return this.blobId;
  }

  public void setBlobId(final String blobId)
  {
    verifyWritable();
    this.blobId = blobId;
  }

  /**
   * Length of the blob
   */
  public long getBlobLength()
  {
    return this.blobLength;
  }

  public void setBlobLength(final long blobLength)
  {
    verifyWritable();
    this.blobLength = blobLength;
  }

  /**
   * MIME type of blob
   */
  public String getBlobType()
  {
    return this.blobType;
  }

  public void setBlobType(final String blobType)
  {
    verifyWritable();
    this.blobType = blobType;
  }
}
