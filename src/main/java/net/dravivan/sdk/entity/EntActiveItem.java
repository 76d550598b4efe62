package net.dravivan.sdk.entity;

/**
 * An item of a category that the store shows: category key and product id.
 */
public final class EntActiveItem {
	public String key;
	public String itemId;

	/**
	 * No checks: either argument may be null.
	 */
	public EntActiveItem(String key, String itemId) {
		this.key = key;
		this.itemId = itemId;
	}
}
