/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing): the answer to a purchase updates request: one page of the user's receipts from an offset.
 */
package com.amazon.inapp.purchasing;

import java.util.List;
import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final String requestId;
	private final String userId;
	private final PurchaseUpdatesRequestStatus status;
	private final List<Receipt> receipts;
	private final Set<String> revokedSkus;
	private final Offset offset;
	private final boolean more;

	PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status,
			List<Receipt> receipts, Set<String> revokedSkus, Offset offset, boolean more) {
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
		this.offset = offset;
		this.more = more;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}

	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}

	public Offset getOffset() {
		return offset;
	}

	public boolean isMore() {
		return more;
	}
}
