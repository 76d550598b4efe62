package net.dravivan.sdk.entity;

/**
 * The count that the user holds of one category, and whether the server has it yet.
 */
public final class EntPurchaseItem {
	public String id;
	public String key;
	public String name;
	public int count;
	public String storeTime;
	public String sendStatus;

	/**
	 * The tests show sendStatus as "no" before the server takes the count and "success" after.
	 */
	public EntPurchaseItem(String id, String key, String name, int count, String storeTime, String sendStatus) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.count = count;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}
}
