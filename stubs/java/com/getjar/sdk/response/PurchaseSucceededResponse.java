// Stand-in for the GetJar SDK (not to be had here): the response that the SDK puts in the result
// Bundle after a purchase. Nothing in the stand-in makes one: a purchase is only ever made by a
// test's own call.
package com.getjar.sdk.response;

import java.io.Serializable;

public class PurchaseSucceededResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String productId;
	private final String productName;
	private final long amount;
	private final String transactionId;

	public PurchaseSucceededResponse(String productId, String productName, long amount, String transactionId) {
		this.productId = productId;
		this.productName = productName;
		this.amount = amount;
		this.transactionId = transactionId;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public long getAmount() {
		return amount;
	}

	public String getTransactionId() {
		return transactionId;
	}
}
