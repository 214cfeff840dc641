/*
 * Holds one activity record for a file or folder, with an integer type code and four strings:
 * author, timestamp, target name and target id. An instance is either empty from the no-argument
 * constructor or filled from a JSONObject after the base ResourceObject has taken the same object.
 * Each setter calls verifyWritable before it assigns, so if that check throws, the field keeps its
 * old value.
 */
package oracle.mobile.cloud.files;

import oracle.mobile.cloud.internal.ResourceObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Contains an activity related to a file or folder.
 *
 */

public final class ActivityResource extends ResourceObject
{
  // Property names
  private static final String TAG_TYPE = "type";
  private static final String TAG_AUTHOR = "author";
  private static final String TAG_TIMESTAMP = "timestamp";
  private static final String TAG_TARGET_NAME = "targetName";
  private static final String TAG_TARGET_ID = "targetId";

   // Private values
  private int type;
  private String author;
  private String timestamp;
  private String targetName;
  private String targetId;

  public ActivityResource()
  {
  }

  /**
   * Builds the record from JSON. Unlike the optString reads in sibling resources, every key here
   * is required: getInt and getString throw JSONException when a key is missing or cannot be
   * coerced, so a partial object fails the whole construction.
   */
  public ActivityResource(final JSONObject json) throws JSONException
  {
    // The base class receives the JSON before any field is read, so its handling runs first.
    super(json);

    this.type           = json.getInt(TAG_TYPE);
    this.author         = json.getString(TAG_AUTHOR);
    this.timestamp      = json.getString(TAG_TIMESTAMP);
    this.targetName     = json.getString(TAG_TARGET_NAME);
    this.targetId       = json.getString(TAG_TARGET_ID);
  }

  /**
   * Type of activity
   */
  public int getType()
  {
    return this.type;
  }

  /**
   * Setters on this class follow the same order: check writability first, then assign.
   */
  public void setType(final int type)
  {
    verifyWritable();
    this.type = type;
  }

  /**
   * User who created the activity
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
   * Timestamp of the activity
   *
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
   * Original item name
   */
  public String getTargetName()
  {
    return this.targetName;
  }

  public void setTargetName(final String targetName)
  {
    verifyWritable();
    this.targetName = targetName;
  }

  /**
   * ID of the target of the activity
   */
  public String getTargetId()
  {
    return this.targetId;
  }

  public void setTargetId(final String targetId)
  {
    verifyWritable();
    this.targetId = targetId;
  }
}
