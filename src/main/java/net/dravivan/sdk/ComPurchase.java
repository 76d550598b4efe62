/*
 * Wraps in-app billing through IabHelper for one Activity, keeps per-category item counts in the
 * local database through ComPurchaseData and reports user actions through ComPurchaseLog. The
 * constructor starts setup. When setup succeeds, an inventory query refreshes the stored product
 * rows, sets counts for product type "1", consumes owned products of other types and then signals
 * onStarted. purchase launches the billing flow, and the Activity must forward its activity
 * results to isPurchaseResult so IabHelper can deliver the outcome to mPurchaseFinishedListener.
 * Each completed purchase ends in updateItem, either directly or after a consume. updateItem adds
 * the count, uploads unsent counts and reports a JSON summary to the listener.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.billing.IabException;
import com.google.android.billing.IabHelper;
import com.google.android.billing.IabResult;
import com.google.android.billing.Inventory;
import com.google.android.billing.Purchase;
import com.google.android.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dravivan.sdk.entity.EntActiveItem;
import net.dravivan.sdk.entity.ItemCategory;
import net.dravivan.sdk.entity.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

final class ComPurchase {
	/**
	 * Request code that purchase passes to launchPurchaseFlow; the same code comes back through
	 * isPurchaseResult.
	 */
	public static final int REQUEST_CODE = 5475;
	
	private Activity mActivity;
	private IabHelper mHelper;
	private ComPurchaseData mComPurchaseData = null;
	private ComPurchaseLog mComPurchaseLog = null;

	/*package*/ interface OnAppCPurchaseListener {
		public void onStarted(boolean flg);
		public int getItemCount(Purchase purchase);
		public void resultPurchase(boolean flg, String data);
		public int setItemCount(Purchase purchase);
		public int addItemCount(Purchase purchase);
	}

	/**
	 * Receives setup and purchase outcomes. Of the interface's methods, this class calls only
	 * onStarted and resultPurchase.
	 */
	private OnAppCPurchaseListener mOnAppCPurchaseListener;

	/**
	 * When the Activity does not implement OnAppCPurchaseListener, the cast throws
	 * ClassCastException. The catch then installs a no-op listener, so the callbacks below never
	 * need a null check. Billing setup starts at once through init.
	 */
	ComPurchase(Activity activity) {
		mActivity = activity;
		mComPurchaseData = new ComPurchaseData();
		mComPurchaseLog = new ComPurchaseLog();

		try {
			mOnAppCPurchaseListener = (OnAppCPurchaseListener)activity;
		} catch (Exception e) {
			mOnAppCPurchaseListener = new OnAppCPurchaseListener() {
				@Override public void onStarted(boolean flg) {}
				@Override public int getItemCount(Purchase purchase) {return 0;}
				@Override public void resultPurchase(boolean flg, String data) {}
				@Override public int setItemCount(Purchase purchase) {return 0;}
				@Override public int addItemCount(Purchase purchase) {return 0;}
			};
		}

		init();
	}

	/**
	 * IabHelper is built from the value of ComPreference.getMediaAppsId. Setup finishes
	 * asynchronously: failure reports onStarted(false) and success moves on to itemInfoAsync.
	 */
	void init() {
		final Context context = mActivity.getApplicationContext();
		mHelper = new IabHelper(context, ComPreference.getMediaAppsId(context));

		// アプリが起動しているとき
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					mOnAppCPurchaseListener.onStarted(false);
				} else {
					itemInfoAsync();
				}
			}
		});
	}

	/*
	 * Google Playからアイテムの情報を取得する
	 */
	void itemInfo() {
        // Synchronous variant that collects every stored product id and queries the inventory with
        // details on the calling thread. A query failure prints the trace and returns without
        // touching the database.
        ArrayList<String> productIds = new ArrayList<String>();
		ComDB appDB = new ComDB(mActivity.getApplicationContext());
		ArrayList<ItemPurchase> items = appDB.findItemPurchaseAll();
		for (ItemPurchase item : items) {
			productIds.add(item.productId);
		}
        Inventory inventory;
        
		try {
			inventory = mHelper.queryInventory(true, productIds);
		} catch (IabException e) {
			e.printStackTrace();
			return;
		}
		
		for (String productId : productIds) {
	        SkuDetails skuDetails = inventory.getSkuDetails(productId);
		}
	}

	/*
	 * Google Playからアイテムの情報を取得する
	 */
	void itemInfoAsync() {
		// Builds the product id list from every stored ItemPurchase and asks for the inventory
		// plus SKU details. The callback reloads each row by product id, so the stored record is
		// the one updated.
		final Context context = mActivity.getApplicationContext();
		final ComDB comDB = new ComDB(context);
		ArrayList<ItemPurchase> itemPurchases = comDB.findItemPurchaseAll();
        final ArrayList<String> productIds = new ArrayList<String>();
		for (ItemPurchase itemPurchase : itemPurchases) {
			productIds.add(itemPurchase.productId);
		}
		
		mHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					mOnAppCPurchaseListener.onStarted(false);
				} else {
					// For each product that has Play details, the SKU JSON is stored on its row. A
					// type "1" product sets its category count to 1 when owned and 0 when not,
					// then uploads unsent counts. An owned product of any other type is consumed,
					// and mConsumeFinishedListener later adds its count. An exception skips only
					// that product, and onStarted(true) still fires after the loop.
					for (String productId : productIds) {
						ItemPurchase itemPurchase = comDB.findItemPurchaseByProductId(productId);
						if (itemPurchase == null) {
							continue;
						}
						
						try {
					        SkuDetails skuDetails = inventory.getSkuDetails(productId);
					        if (skuDetails != null) {
								JSONObject json = new JSONObject(skuDetails.getJson());
								itemPurchase.setJson(json);
	
								// 購入しているアイテムかどうか
								boolean hasFlg = inventory.hasPurchase(productId);
								
								// 現在の個数
								int count = mComPurchaseData.getItemCount(context, itemPurchase.categoryKey);
								if (itemPurchase.productType.equals("1")) {
									mComPurchaseData.setItemCount(context, itemPurchase.categoryKey, (hasFlg ? 1 : 0), true);
									mComPurchaseData.sendItems(context);
								} else {
									if (hasFlg) {
										try {
											mHelper.consumeAsync(inventory.getPurchase(productId), mConsumeFinishedListener);
										} catch (Exception e) {
											Log.d("appc", "error consume", e);
										}
		                    		}
								}
								
								comDB.storeItemPurchase(itemPurchase);
					        }
						} catch (Exception e) {
					    	// Ignore
						}
					}
					
					mOnAppCPurchaseListener.onStarted(true);
				}
			}
		});
	}
	
	/*
	 * Google Playの購入フローを開始する
	 */
	void purchase(final String productId) {
		final Context context = mActivity.getApplicationContext();
		// Returns silently while ComPreference.isPublicKey is false, so no click or order log is
		// sent either.
		if (!ComPreference.isPublicKey(context)) {
			return;
		}
			
		try {
			// The click log, the purchase flow launch and the order log run in that order in one
			// ComUtils.connThread runnable. The order log is sent once launchPurchaseFlow returns
			// or throws, so it records the attempt and not a finished purchase.
			ComUtils.connThread(new Runnable() {
				public void run() {
					ItemPurchase itemPurchase = mComPurchaseData.getItemPurchase(context, productId);
					mComPurchaseLog.sendAction(context, ComPurchaseLog.ACTION_CLICK, itemPurchase, null);
					try {
						mHelper.launchPurchaseFlow(
							mActivity,
							productId,
							REQUEST_CODE,
							mPurchaseFinishedListener,
							ComPreference.getUserId(context));
					} catch (Exception e) {
						// Ignore
					}
					mComPurchaseLog.sendAction(context, ComPurchaseLog.ACTION_ORDER, itemPurchase, null);
				}
			});
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Hands the activity result to IabHelper on a ComUtils.connThread runnable so the listener
	 * given in purchase can receive the outcome. The boolean from handleActivityResult is dropped.
	 */
	void isPurchaseResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			ComUtils.connThread(new Runnable() {
				public void run() {
					try {
						mHelper.handleActivityResult(requestCode, resultCode, data);
					} catch (Exception e) {
						// Ignore
					}
				}
			});
		} catch (Exception e) {
			// Ignore
		}
	}
	
	/**
	 * Takes server catalogue JSON holding a "categories" array and returns it reduced to the
	 * locally active categories and items, with current counts and local prices filled in. Any
	 * exception returns null. When no active items are stored, checkMap stays empty and nothing is
	 * removed.
	 */
	String editItems(Context context, final String jsonData) {
		String json = null;
		try {
			ArrayList<EntActiveItem> entActiveItems = mComPurchaseData.getActiveCategories(context);
			HashMap<String, HashMap<String, EntActiveItem>> checkMap = new HashMap<String, HashMap<String, EntActiveItem>>();
			// Groups active rows as categoryKey → (itemId → row). For example, rows (A,p1), (A,p2)
			// and (B,p3) give {A:{p1,p2}, B:{p3}}. A repeated key and itemId pair keeps the last
			// row.
			for (EntActiveItem entActiveCategory : entActiveItems) {
				// アクティブなカテゴリに存在しない
				if (!checkMap.containsKey(entActiveCategory.key)) {
					HashMap<String, EntActiveItem> itemMap = new HashMap<String, EntActiveItem>();
					itemMap.put(entActiveCategory.itemId, entActiveCategory);
					checkMap.put(entActiveCategory.key, itemMap);
				}
				// アクティブなカテゴリに存在する
				else {
					HashMap<String, EntActiveItem> itemMap = checkMap.get(entActiveCategory.key);
					itemMap.put(entActiveCategory.itemId, entActiveCategory);
					checkMap.put(entActiveCategory.key, itemMap);
				}
			}
			
			JSONObject jsonObj = new JSONObject(jsonData);
			ArrayList<ItemCategory> itemCategories = ItemCategory.toEntities(jsonObj.getJSONArray("categories"));
			HashMap<String, ItemCategory> removeCategories = new HashMap<String, ItemCategory>();
			HashMap<String, ItemPurchase> removeItems = new HashMap<String, ItemPurchase>();
			// Removals are only collected here into maps keyed by categoryKey and productId.
			// Removing from the list inside these for-each loops would throw
			// ConcurrentModificationException, so the lists are pruned with iterators afterwards.
			for (ItemCategory itemCategory : itemCategories) {
				// カテゴリがサーバに存在するがアクティブでない
				if (!checkMap.isEmpty() && !checkMap.containsKey(itemCategory.categoryKey)) {
					removeCategories.put(itemCategory.categoryKey, itemCategory);
				}
				// カテゴリがサーバに存在しかつアクティブ
				else {
					itemCategory.currentCount = mComPurchaseData.getItemCount(context, itemCategory.categoryKey);

					for (ItemPurchase item : itemCategory.items) {
						// アイテムがサーバに存在するがアクティブでない
						HashMap<String, EntActiveItem> map = checkMap.get(itemCategory.categoryKey);
						if (!checkMap.isEmpty() && !map.containsKey(item.productId)) {
							removeItems.put(item.productId, item);
						}
						// アイテムがサーバに存在しかつアクティブ
						else {
							// The price comes from the local product row. For a category of
							// product type "1", the category price is copied too, so with several
							// items the last item's price stays.
							ItemPurchase itemPurchase = mComPurchaseData.getItemPurchase(context, item.productId);
							item.price = itemPurchase.price;
	
							// ついでにCategoryに対してもおこなう
							if (itemCategory._productType.equals("1")) {
								itemCategory._price = itemPurchase.price;
							}
						}
					}
				}
			}

			// サーバーにあるアクティブなカテゴリ一覧
			Iterator<ItemCategory> iter_category = itemCategories.iterator();
			while (iter_category.hasNext()) {
				String key = iter_category.next().categoryKey;
				if (removeCategories.containsKey(key)) {
					iter_category.remove();
				}
			}

			// サーバーにあるアクティブなアイテム一覧
			int count_category = itemCategories.size();
			// removeItems is one map shared by all categories. A productId marked in one category
			// is therefore removed from every category that lists it.
			for (int i = 0; i < count_category; i++) {
				ItemCategory itemCategory = itemCategories.get(i);
				Iterator<ItemPurchase> iter_item = itemCategory.items.iterator();
				while (iter_item.hasNext()) {
					String productId = iter_item.next().productId;
					if (removeItems.containsKey(productId)) {
						iter_item.remove();
					}
				}
			}
			
			JSONArray jsonCategories = ItemCategory.toJsons(itemCategories);
			JSONObject resJsonObj = new JSONObject();
			resJsonObj.put("categories", jsonCategories);
			json = resJsonObj.toString();
		} catch (Exception e) {
			// Ignore
		}

		return json;
	}

	/**
	 * Releases the IabHelper created by init.
	 */
	void dispose() {
		mHelper.dispose();
	}
	
	int getItemCount(Context context, String key) {
		return mComPurchaseData.getItemCount(context, key);
	}

	ItemPurchase getItemPurchase(Context context, String key) {
		return mComPurchaseData.getItemPurchase(context, key);
	}

	/**
	 * Adds the product's itemCount to its category count, which addItemCount clamps at 0, then
	 * uploads unsent counts and logs the purchase with the raw Purchase text. The listener
	 * receives product_type, product_id, category_key and current_count. For example, a category
	 * at 3 with itemCount 5 reports current_count 8.
	 */
	private void updateItem(Purchase purchase) {
		final Context context = mActivity.getApplicationContext();
		ComDB comDB = new ComDB(context);
		ItemPurchase itemPurchase = comDB.findItemPurchaseByProductId(purchase.getSku());
		mComPurchaseData.addItemCount(context, itemPurchase.categoryKey, itemPurchase.itemCount, true);
		mComPurchaseData.sendItems(context);
		mComPurchaseLog.sendAction(context, ComPurchaseLog.ACTION_PURCHASE, itemPurchase, purchase.toString());

		if (mOnAppCPurchaseListener != null) {
				int currentCount = mComPurchaseData.getItemCount(context, itemPurchase.categoryKey);
				try {
					JSONObject json = new JSONObject();
					json.put("product_type", itemPurchase.productType);					
					json.put("product_id", itemPurchase.productId);
					json.put("category_key", itemPurchase.categoryKey);
					json.put("current_count", currentCount);
					mOnAppCPurchaseListener.resultPurchase(true, json.toString());
				} catch (Exception e) {
					// Ignore
				}
		}

		// Also cleared in each early-exit branch of mPurchaseFinishedListener.
		AppCItemStoreActivity.sActionFlg = false;
	}

	// 購入後のcallback
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					// Product type "0" is consumed first so it can be bought again, and its count
					// is added only in mConsumeFinishedListener. Any other type updates the count
					// at once.
					if (result.isFailure()) {
						AppCItemStoreActivity.sActionFlg = false;
					} else {
						if (purchase == null) {
							AppCItemStoreActivity.sActionFlg = false;
						} else {
					Context context = mActivity.getApplicationContext();
					ComDB appDB = new ComDB(context);
					ItemPurchase itemPurchase = appDB.findItemPurchaseByProductId(purchase.getSku());
					
					if (itemPurchase == null) {
						AppCItemStoreActivity.sActionFlg = false;
					} else {
					
						if (itemPurchase.productType.equals("0")) {
							// 消費する
							try {
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							} catch (Exception e) {
								// Ignore
							}
						} else {
							// １回のみ変更する
							updateItem(purchase);
						}
					}
						}
					}
				}
			};

	// 消費後のcallback
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Only a successful consume adds the count through updateItem. This listener also
			// handles the consumes that itemInfoAsync starts for owned products found at startup.
			if (result.isSuccess()) {
				updateItem(purchase);
			}
		}
	};
}
