/*
 * Forward-only read result; callers call moveNext before reading column values by name.
 */
package oracle.mobile.cloud.internal.storage;

public interface StoreCursor {
	public boolean moveNext();
	public Object getValue(String columnName, Class type) throws Exception;
	public String[] getColumnNames() throws Exception;
}
