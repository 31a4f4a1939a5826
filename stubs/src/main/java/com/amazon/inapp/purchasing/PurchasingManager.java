/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing): its entry point, which
 * here is the Appstore too. Every request is answered through the registered observer on the main
 * thread. The store's side changes only by a test's own call: the signed-in user (null: nobody), the
 * catalogue (empty), whether purchases are paid (no: they fail), grant (a purchase made before) and
 * revoke (a purchase taken back). A user's receipts and revocations come back a page of PAGE_SIZE at a
 * time from an offset.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingManager {

	public static volatile String userId = "amazon-user";
	public static final Map<String, Item> catalogue = new LinkedHashMap<String, Item>();
	public static volatile boolean pays = false;

	static final int PAGE_SIZE = 1;
	// each user's receipts and revoked SKUs, in the order they came (consumables are used up, they keep none)
	private static final Map<String, List<Object>> receipts = new HashMap<String, List<Object>>();
	private static BasePurchasingObserver observer = null;
	private static int requests = 0;

	public static synchronized void reset() {
		userId = "amazon-user";
		catalogue.clear();
		pays = false;
		receipts.clear();
		observer = null;
	}

	public static synchronized void grant(String sku) {
		receiptsOf(userId).add(new Receipt(sku, catalogue.get(sku).getItemType()));
	}

	public static synchronized void revoke(String sku) {
		receiptsOf(userId).add(sku);
	}

	public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		deliver(o -> o.onSdkAvailable(false));
	}

	public static synchronized String initiateGetUserIdRequest() {
		String requestId = String.valueOf(++requests);
		GetUserIdResponse response = new GetUserIdResponse(requestId, userId != null
				? GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL : GetUserIdResponse.GetUserIdRequestStatus.FAILED, userId);
		deliver(o -> o.onGetUserIdResponse(response));
		return requestId;
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus) {
		String requestId = String.valueOf(++requests);
		Map<String, Item> items = new HashMap<String, Item>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				items.put(sku, catalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		ItemDataResponse response = new ItemDataResponse(requestId, unavailable.isEmpty()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, items);
		deliver(o -> o.onItemDataResponse(response));
		return requestId;
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		String requestId = String.valueOf(++requests);
		Item item = catalogue.get(sku);
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		if (item == null) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (item.getItemType() != Item.ItemType.CONSUMABLE && owns(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else if (userId == null || !pays) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, item.getItemType());
			if (item.getItemType() != Item.ItemType.CONSUMABLE) {
				receiptsOf(userId).add(receipt);
			}
		}
		PurchaseResponse response = new PurchaseResponse(requestId, userId, status, receipt);
		deliver(o -> o.onPurchaseResponse(response));
		return requestId;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		String requestId = String.valueOf(++requests);
		List<Object> owned = receiptsOf(userId);
		int from = Math.min(offset.position, owned.size());
		int to = Math.min(from + PAGE_SIZE, owned.size());
		List<Receipt> page = new ArrayList<Receipt>();
		Set<String> revoked = new HashSet<String>();
		for (Object entry : owned.subList(from, to)) {
			if (entry instanceof Receipt) {
				page.add((Receipt) entry);
			} else {
				revoked.add((String) entry);
			}
		}
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, userId,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, page, revoked, new Offset(to), to < owned.size());
		deliver(o -> o.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	// the user's last receipt or revocation of the SKU decides
	private static boolean owns(String sku) {
		boolean owns = false;
		for (Object entry : receiptsOf(userId)) {
			if (entry instanceof Receipt ? ((Receipt) entry).getSku().equals(sku) : entry.equals(sku)) {
				owns = entry instanceof Receipt;
			}
		}
		return owns;
	}

	private static List<Object> receiptsOf(String user) {
		List<Object> list = receipts.get(user);
		if (list == null) {
			list = new ArrayList<Object>();
			receipts.put(user, list);
		}
		return list;
	}

	private static void deliver(Consumer<BasePurchasingObserver> call) {
		final BasePurchasingObserver to = observer;
		if (to != null) {
			new Handler(Looper.getMainLooper()).post(() -> call.accept(to));
		}
	}
}
