package com.elravo.myclinic;

public class Consts {
	/**
	 * The state of a purchase order; PurchaseDatabase stores its ordinal.
	 */
	public enum PurchaseState {
		/**
		 * The declaration order fixes each ordinal: PURCHASED 0, CANCELED 1, REFUNDED 2.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
