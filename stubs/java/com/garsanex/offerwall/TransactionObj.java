// Stand-in for the offer wall SDK (not to be had here): one completed offer's transaction.
package com.garsanex.offerwall;

public class TransactionObj {
	public String gameId;
	public String transactionId;
	public int money;
}
