/*
 * Keeps a player's name, accumulated distance and calories, and two permission flags, and persists
 * them through Storable under the record store name "Profile". toBytes writes name, totalDistance,
 * totalCalories and locationSendingAllowed in that order, and fromBytes reads them back in the
 * same order. automaticUploadEnabled is not written, so after a restore it keeps whatever value
 * this object already had.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.storage.Storable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Profile implements Storable {

	private double totalDistance;
	private double totalCalories;
	/**
	 * A profile made with the no-argument constructor is named "Unnamed" until setName or
	 * fromBytes replaces it.
	 */
	private String name = "Unnamed";
	private Integer recordStoreID = null;
	private boolean locationSendingAllowed = false;
	private boolean automaticUploadEnabled = false;
	
	public Profile() {
		
	}
	public Profile (String name) {
		this.name = name;
		this.totalCalories = 0;
		this.totalDistance = 0;
	}
	
	public void setAutomaticUploadEnabled(boolean automaticUploadEnabled) {
		this.automaticUploadEnabled = automaticUploadEnabled;
	}

	public boolean isAutomaticUploadEnabled() {
		return automaticUploadEnabled;
	}
	public void setLocationSendingAllowed(boolean locationSendingAllowed) {
		this.locationSendingAllowed = locationSendingAllowed;
	}

	public boolean isLocationSendingAllowed() {
		return locationSendingAllowed;
	}
	public double getTotalDistance() {
		return totalDistance;
	}

	public double getTotalCalories() {
		return totalCalories;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setTotalCalories(double totalCalories) {
		this.totalCalories = totalCalories;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getRecordStoreName() {
		return "Profile";
	}


	@Override
	public Integer getRecordStoreID() {

		return recordStoreID;
	}


	@Override
	public void setRecordStoreID(Integer id) {
		recordStoreID = id;
	}
	
	/**
	 * Reports only the two totals, not the name or either flag.
	 */
	public String toString() {
		return "Total distance " + totalDistance + ", calories " + totalCalories;
	}

	@Override
	public byte[] toBytes() {
		byte[] data = null;
		try{
	       ByteArrayOutputStream outbs = new ByteArrayOutputStream();
	       DataOutputStream dos = new DataOutputStream(outbs);
	       dos.writeUTF(name);
	       dos.writeDouble(totalDistance);
	       dos.writeDouble(totalCalories);
	       dos.writeBoolean(locationSendingAllowed);
	       // Closing flushes the data stream into outbs before the array is taken; any exception
	       // yields null rather than a partial array.
	       dos.close();
	       data = outbs.toByteArray();
		}
		catch (Exception ex){
			data = null;
			ex.printStackTrace();
		}
		
		return data;
	}
	
	@Override
	public boolean fromBytes(byte[] data){
		boolean succeeded = false;
		// Fields change as they are read, so truncated data returns false with the name or totals
		// already replaced and the later fields unchanged.
		try {
			ByteArrayInputStream inbs = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(inbs);
			
			name = dis.readUTF();
			totalDistance = dis.readDouble();
			totalCalories = dis.readDouble();
			locationSendingAllowed = dis.readBoolean();
			dis.close();
			inbs.close();
			succeeded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return succeeded;
	}	

}
