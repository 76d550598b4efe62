/*
 * Plain holder for one data store row. The constructor copies its eight arguments into the public
 * fields in order, with no checks or conversions.
 */
package net.dravivan.sdk.entity;

/**
 * A stored value of the data store table.
 */
public final class EntDataStore {
	public int id;
	public String dataId;
	public String valType;
	public String storeType;
	public int intVal;
	public String textVal;
	public String storeTime;
	public String sendStatus;

	public EntDataStore(int id, String dataId, String valType, String storeType, int intVal, String textVal, String storeTime, String sendStatus) {
		this.id = id;
		this.dataId = dataId;
		this.valType = valType;
		this.storeType = storeType;
		this.intVal = intVal;
		this.textVal = textVal;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}
}
