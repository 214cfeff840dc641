package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.util.Date;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Writes the row of a downloaded file into the store in the background (lazy persistence).
 */
public final class WriteFileToStoreProcessor extends AbstractProcessor
{
  /** The name of this class. */
  private static String TAG = WriteFileToStoreProcessor.class.getName().substring(WriteFileToStoreProcessor.class.getPackage().getName().length() + 1);

  private ResourceFile file;
  private String path;
  private Response response;
  private Date date;
  private FileHandler handler;

  public WriteFileToStoreProcessor(ResourceFile file, String path, Response response, Date date, FileHandler handler)
  {
    this.file = file;
    this.path = path;
    this.response = response;
    this.date = date;
    this.handler = handler;
  }

  /**
   * Queues the write on the same background writer as the collections.
   */
  public void enqueue()
  {
    WriteCollectionToStoreProcessor.storeWriter.schedule(new Runnable()
    {
      public void run()
      {
        try
        {
          execute();
        }
        catch (Exception e)
        {
          if (Logger.isLoaggable(Logger.ERROR))
          {
            Logger.error(TAG, "Exception writing the file " + path + " to the store", e);
          }
        }
      }
    });
  }

  /**
   * Creates or updates the file's row; a file that replaces another removes the old one from disk.
   */
  public void execute() throws Exception
  {
    SyncStore store = SyncStoreManager.getManager().getSyncStore();
    if (SyncStore.isDBGenerationChanged(handler.getDBGeneration()))
    {
      return;
    }
    handler.applyPolicyToResource(file, response, date);
    ResourceFile cachedFile = store.readFileResource(path);
    if (cachedFile == null)
    {
      store.createFileResource(file);
    }
    else
    {
      store.updateFileResource(file);
      if (cachedFile.getFilePath() != null && !cachedFile.getFilePath().equals(file.getFilePath()))
      {
        new File(cachedFile.getFilePath()).delete();
      }
    }
  }
}
