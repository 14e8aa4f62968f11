/*
 * Contract for objects saved as byte arrays in a named record store under an integer ID.
 */
package fi.pridetra.taz.android.platform.storage;

public interface Storable {
	public abstract String getRecordStoreName();

	public abstract Integer getRecordStoreID();

	public abstract void setRecordStoreID(Integer id);

	public abstract byte[] toBytes();

	public abstract boolean fromBytes(byte[] bytes);

}
