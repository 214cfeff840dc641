package oracle.mobile.cloud;

import java.io.InputStream;

/**
 * This is a base implementation of a custom persistence provider for the MCS Sync Cache library.
 * The implemented methods will be used by the library to perform all required data operations.
 */
public abstract class SyncPersistenceProvider {

    /**
     * Paths are relative to the provider's storage; the library performs every cached data
     * operation through these methods.
     */
    public abstract void createResource(String relativePath, InputStream data);
    public abstract void updateResource(String relativePath, InputStream data);
    public abstract void deleteResource(String relativePath);
    public abstract InputStream dataForResource(String relativePath);
}
