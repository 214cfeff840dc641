package oracle.mobile.cloud.files;

import java.io.File;
import java.io.FileNotFoundException;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * An item is the parent class of the folder and file classes
 */

public final class ItemResource extends ResourceObject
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
  private static final String TAG_TOMBSTONE = "tombstone";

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
  private boolean isTombstone;
  /**
   * The upload path and copy flag are neither parsed from nor written to JSON; only setUploadFile
   * sets them.
   */
  private String uploadFilePath;
  private boolean copyMultiPartFile;


  public ItemResource()
  {
    // Default constructor
  }

  /**
   * Creates an ItemResource instance from a JSONObject.
   *
   * @param json - structure of a ItemResource instance as a JSONObject.
   */
  public ItemResource(final JSONObject json) throws JSONException
  {
    // id, type, name, author and timestamp must be present or JSONException is thrown. The
    // remaining keys are optional: missing strings become empty strings and a missing blobLength
    // becomes 0.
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

    // A missing tombstone key reads as false.
    this.isTombstone = json.optBoolean(TAG_TOMBSTONE);
  }

  /** Sets the item's writable field values into a JSONObject.
   *
   * @param json
   */
  @Override
  public void populateJsonObject(final JSONObject json)
  {
    // Only name, type, parentId and data are sent; id, author, timestamp and the blob fields are
    // never written back. A field still null after the default constructor is dropped, because put
    // removes a key given a null value. A parentId that was absent in the source JSON is sent as
    // an empty string, because optString turned it into one.
    super.populateJsonObject(json);
    try
    {
      json.put(TAG_NAME      , this.name);
      json.put(TAG_TYPE      , this.type);
      json.put(TAG_PARENT_ID , this.parentId);
      json.put(TAG_DATA      , this.data);
    }
    catch (Exception e)
    {
      throw new SyncException(e);
    }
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
   * User who created the item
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
   * Timestamp of the item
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

  @Override
  public boolean isTombstone()
  {
    return this.isTombstone;
  }

  /**
   * Set a file to be uploaded as part of a 'create' or 'update' operation.
   * @param filePath path of the file with the specified name to be uploaded.
   * @param takeOwnership whether ownership of the file is given up; if not, the file is copied.
   * @throws FileNotFoundException thrown if the file path given does not exist.
   */
  public void setUploadFile(String filePath, boolean takeOwnership) throws FileNotFoundException
  {
    // Existence is checked only at this call. Only the path is kept, not an open handle.
    File f = new File(filePath);
    if (f.exists())
    {
      this.uploadFilePath = filePath;
      // Stored inverted. takeOwnership=true gives false here, meaning the file is used in place;
      // takeOwnership=false gives true, meaning the file is copied.
      this.copyMultiPartFile = !takeOwnership;
    }
    else
    {
      // Thrown with no message, and both fields keep their earlier values.
      throw new FileNotFoundException();
    }
  }

  /*
   * @return the path to the file to upload as part of this resource.
   */
  public String getUploadFilePath()
  {
    return uploadFilePath;
  }



  public boolean isCopyMultiPartFile()
  {
    return copyMultiPartFile;
  }
}
