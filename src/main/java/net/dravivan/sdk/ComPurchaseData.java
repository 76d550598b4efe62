/*
 * Keeps item categories, products and per-category counts in ComDB and syncs them with the server.
 * loadItems fetches the catalogue once, guarded by the static sStatus and a lock, and merges it
 * into the database. It then applies the server's "add" and "set" operations, uploads unsent
 * counts and stores the public key state before reporting SUCCESS or FAILURE. Every count change
 * stamps the row with the local time and marks sendStatus "no". sendItems posts those rows and
 * marks the ones the server accepts as "success". Active items sit in a separate table that
 * ComPurchase.editItems reads.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.dravivan.sdk.entity.EntActiveItem;
import net.dravivan.sdk.entity.EntPurchaseItem;
import net.dravivan.sdk.entity.ItemCategory;
import net.dravivan.sdk.entity.ItemPurchase;
import net.dravivan.sdk.entity.ItemStoreOp;

import org.json.JSONArray;
import org.json.JSONObject;

final class ComPurchaseData {
	/**
	 * Static so the loading state outlives instances. The constructor fills in INIT only while it
	 * is null, so a new ComPurchaseData never resets LOADING, SUCCESS or FAILURE.
	 */
	static AppC.Status sStatus;
	private static final Object _LOCK = new Object();
	/*package*/ static boolean resetFlg = false;
	
	/*package*/ ComPurchaseData() {
		sStatus = (sStatus == null) ? AppC.Status.INIT : sStatus;
	}

	/**
	 * For each stored category row, appends the products stored under its key, in the order
	 * findPurchaseItemAll returns the rows.
	 */
	ArrayList<ItemPurchase> findAllItems(Context context) {
		ComDB appDB = new ComDB(context);
		ArrayList<EntPurchaseItem> purchaseItems = appDB.findPurchaseItemAll();

		ArrayList<ItemPurchase> itemPurchases = new ArrayList<ItemPurchase>();
		for (EntPurchaseItem itemStore : purchaseItems) {
			itemPurchases.addAll(appDB.findItemPurchaseByKey(itemStore.key));
		}

		return itemPurchases;
	}

	void loadItems(final Activity activity, final AppC.OnStartedListener onStartedListener) {
		// 重複防止
		synchronized(_LOCK) {
			// Only a call made while the status is INIT starts a load. A call during LOADING
			// receives LOADING at once, and later calls receive the stored SUCCESS or FAILURE
			// without a new request.
			if (sStatus != null && sStatus != AppC.Status.INIT) {
				onStartedListener.onStarted(sStatus);
			} else {
				sStatus = AppC.Status.LOADING;
				// The request runs on a ComUtils.connThread runnable, so a fresh load reports
				// onStarted later, from that runnable.
				ComUtils.connThread(new Runnable() {
					@Override
					public void run() {
						Context context = activity.getApplicationContext();
						ComParameter op = new ComParameter();
						JSONObject jsonReq = op.createHttpParamJSON(context);
						JSONObject jsonRes = null;
						try {
							jsonRes = ComHttp.doPost(Const.URL_PURCHASE_INIT, jsonReq);
						} catch (Exception e) {
							// Ignore
						}
						
						try {
							// 通信が成功し、レスポンスが結果が正常ならカテゴリを登録
							if (jsonRes != null && jsonRes.getString("result").equals("success")) {
								JSONArray jsons = jsonRes.getJSONArray("categories");
								ArrayList<ItemCategory> itemCategories = ItemCategory.toEntities(jsons);
								ComDB comDB = new ComDB(context);
								for (ItemCategory itemCategory : itemCategories) {
									ItemCategory localItemCategory = comDB.findItemCategoryByKey(itemCategory.categoryKey);
									if (localItemCategory == null) {
										comDB.createItemCategory(itemCategory);
										for (ItemPurchase item : itemCategory.items) {
											comDB.createItemPurchase(item);
										}
									} else {
										// For an existing category, the name always follows the
										// server, but the server count replaces the local one only
										// when no local change time is recorded. Product rows are
										// overwritten from the server while keeping the local
										// price.
										localItemCategory.categoryName = itemCategory.categoryName;
										
										if (TextUtils.isEmpty(localItemCategory.storeTime)) {
											localItemCategory.currentCount = itemCategory.currentCount;
										}
										comDB.storeItemCategory(localItemCategory);
										
										for (ItemPurchase item : itemCategory.items) {
											ItemPurchase localItem = comDB.findItemPurchaseByProductId(item.productId);
											if (localItem == null) {
												comDB.createItemPurchase(item);
											} else {
												item.price = localItem.price;
												comDB.storeItemPurchase(item);
											}
										}
									}
									
									EntPurchaseItem purchaseItem = comDB.findPurchaseItemByKey(itemCategory.categoryKey);
									if (purchaseItem == null) {
										comDB.createPurchaseItem(new EntPurchaseItem(itemCategory.id, itemCategory.categoryKey, itemCategory.categoryName, itemCategory.currentCount, "", "init"));
									} else {
										purchaseItem.name = itemCategory.categoryName;
										
										// Time strings in the "yyyy-MM-dd HH:mm:ss" form that
										// addItemCount writes compare lexically in time order. For
										// example, a local 10:00 stamp loses to a server 11:00
										// stamp of the same day, and the server count is taken.
										if (TextUtils.isEmpty(purchaseItem.storeTime) || purchaseItem.storeTime.compareTo(itemCategory.storeTime) < 0) {
											purchaseItem.count = itemCategory.currentCount;
										}
										comDB.storePurchaseItem(purchaseItem);
									}
								}
								
								// アイテムの一括変更Dataが存在すれば更新
								JSONArray opsJson = jsonRes.getJSONArray("ops");
								ArrayList<ItemStoreOp> itemStoreOps = ItemStoreOp.toEntities(opsJson);
								// Each "add" or "set" op runs with sendFlg false, which marks rows
								// unsent without uploading, so the single sendItems after the loop
								// uploads them together. Other actions are ignored.
								if (itemStoreOps != null && !itemStoreOps.isEmpty()) {
									for (ItemStoreOp itemStoreOp : itemStoreOps) {
										if ("add".equals(itemStoreOp.action)) {
											addItemCount(context, itemStoreOp.categoryKey, itemStoreOp.itemCount, false);
										} else if ("set".equals(itemStoreOp.action)) {
											setItemCount(context, itemStoreOp.categoryKey, itemStoreOp.itemCount, false);
										}
									}
								}
								sendItems(context);

								// public key設置
								String publicKeyState = jsonRes.getString("public_key");
								ComPreference.setPublicKeyState(context, publicKeyState);

								sStatus = AppC.Status.SUCCESS;
								onStartedListener.onStarted(sStatus);
							} else {
								sStatus = AppC.Status.FAILURE;
								onStartedListener.onStarted(sStatus);
							}
						} catch (Exception e) {
							sStatus = AppC.Status.FAILURE;
							onStartedListener.onStarted(sStatus);
						}
					}
				});
			}
		}
	}

	ItemPurchase getItemPurchase(Context context, String productId) {
		ComDB appDB = new ComDB(context);
		return appDB.findItemPurchaseByProductId(productId);
	}

	/**
	 * Returns 0 without writing when no row exists for the key. The sum is clamped at 0: a count
	 * of 2 with num -5 stores 0. With sendFlg, setItem stores the row again and uploads.
	 */
	int addItemCount(Context context, String key, int num, boolean sendFlg) {
		ComDB comDB = new ComDB(context);
		EntPurchaseItem itemStore = comDB.findPurchaseItemByKey(key);
		if (itemStore == null) {
			return 0;
		} else {
			int count = itemStore.count + num;
			// 数量は0以下にはしない
			if (count < 0) {
				count = 0;
			}
			itemStore.count = count;
			itemStore.sendStatus = "no";

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			itemStore.storeTime = sdf.format(new Date()).toString();
			comDB.storePurchaseItem(itemStore);
			if (sendFlg) {
				setItem(context, itemStore);
			}
			return count;
		}
	}

	/**
	 * Replaces the count instead of adding to it, with no lower clamp, and returns num unchanged.
	 * The stamping and the sendFlg handling match addItemCount.
	 */
	int setItemCount(Context context, String key, int num, boolean sendFlg) {
		ComDB comDB = new ComDB(context);
		EntPurchaseItem entPurchaseItem = comDB.findPurchaseItemByKey(key);
		entPurchaseItem.count = num;
		entPurchaseItem.sendStatus = "no";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		entPurchaseItem.storeTime = sdf.format(new Date()).toString();
		comDB.storePurchaseItem(entPurchaseItem);

		if (sendFlg) {
			setItem(context, entPurchaseItem);
		}
		return num;
	}

	int getItemCount(Context context, String key) {
		EntPurchaseItem entPurchaseItem = getItem(context, key);
		// A category with no stored row counts as 0.
		return (entPurchaseItem != null) ? entPurchaseItem.count : 0;
	}

	EntPurchaseItem getItem(Context context, String key) {
		ComDB comDB = new ComDB(context);
		return comDB.findPurchaseItemByKey(key);
	}

	ArrayList<EntPurchaseItem> getItems(Context context) {
		ComDB comDB = new ComDB(context);
		return comDB.findPurchaseItemAll();
	}

	/**
	 * Synchronized on this instance. After storing, it uploads every unsent row, not only this
	 * one.
	 */
	synchronized void setItem(Context context, EntPurchaseItem entPurchaseItem) {
		ComDB comDB = new ComDB(context);
		comDB.storePurchaseItem(entPurchaseItem);

		sendItems(context);
	}

	/**
	 * 次(未送信)のデータを処理する。
	 * 送信成功なら当該データは送信済みステータスとする。
	 */
	void sendItems(Context context) {
		// Picks every row still marked "no", so a change keeps being resent until the server
		// accepts it.
		ComDB comDB = new ComDB(context);
		ArrayList<EntPurchaseItem> purchaseItems = comDB.findPurchaseItemBySendStatus("no");
		sendItems(context, purchaseItems);
	}

	void createActiveItem(Context context, EntActiveItem activeItem) {
		ComDB comDB = new ComDB(context);
		
		// リセット
		if (!resetFlg) {
			comDB.removeActiveItems();
			resetFlg = true;
		}
		
		EntActiveItem registeredItem = comDB.findActiveItemsByKey_Id(activeItem.key, activeItem.itemId);
		if (registeredItem == null) {
			comDB.createActiveItem(activeItem);
		}
		
	}

	ArrayList<EntActiveItem> getActiveCategories(Context context) {
		ComDB comDB = new ComDB(context);
		return comDB.findActiveItemsAll();
	}

	void sendItems(final Context context, final ArrayList<EntPurchaseItem> purchaseItems) {
		// 送信すべきデータが無し
		if (purchaseItems == null || purchaseItems.isEmpty()) {
			return;
		}

		ComUtils.connThread(new Runnable() {
			public void run() {
				ComParameter op = new ComParameter();
				JSONObject jsonReq = op.createHttpParamJSON(context);

				try {
					// Each row becomes {category_id, current_count, store_time}. If building the
					// array fails, the request is still posted without item_stores.
					JSONArray jsons = new JSONArray();
					for (EntPurchaseItem purchaseItem : purchaseItems) {
						JSONObject json = new JSONObject();
						json.put("category_id", purchaseItem.id);
						json.put("current_count", purchaseItem.count);
						json.put("store_time", purchaseItem.storeTime);
						jsons.put(json);
					}
					jsonReq.put("item_stores", jsons);
				} catch (Exception e) {
					// Ignore
				}

				JSONObject jsonRes = null;
				try {
					jsonRes = ComHttp.doPost(Const.URL_PURCHASE_DATA_STORE, jsonReq);
				} catch (Exception e) {
				}
				
				try {
					// 通信が成功し、レスポンスが結果が正常なら処理しているデータのレコードを更新
					if (jsonRes != null && "success".equals(jsonRes.getString("result"))) {
						JSONArray results = jsonRes.getJSONArray("status");
						HashMap<String, String> resultsMap = new HashMap<String, String>();
						int length = results.length();
						for (int i = 0; i < length; i++) {
							JSONObject json = results.getJSONObject(i);
							resultsMap.put(json.getString("id"), json.getString("result"));
						}

						ComDB comDB = new ComDB(context);
						for (EntPurchaseItem purchaseItem : purchaseItems) {
							// 送信成功
							if (resultsMap.containsKey(purchaseItem.id) && resultsMap.get(purchaseItem.id).equals("success")) {
								purchaseItem.sendStatus = "success";
								comDB.storePurchaseItem(purchaseItem);
							}
						}
					}
				} catch (Exception e) {
					// Ignore
				}
			}
		});
	}

	/**
	 * Deletes stored categories, products and count rows. Active items are left in place.
	 */
	void removeItems(Context context) {
		ComDB comDB = new ComDB(context);
		comDB.removePurchaseItems();
		comDB.removeItemCategories();
		comDB.removeItemPurchases();
	}
}
