package billing.core.api;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator billing service, which can't be had here and is not rebuilt. It
 * charges nobody and always answers unpaid.
 */
public final class PurchasePrompt {
	/** The answer for a completed payment. */
	public static final int PAID = 2;
	/** The answer for a payment that did not happen. */
	public static final int UNPAID = 0;

	private PurchasePrompt() {
	}

	/**
	 * Would ask the player to pay for the offer named by text; returns PAID or UNPAID.
	 */
	public static int show(String text, MIDlet midlet) {
		System.out.println("billing stand-in: no payment for \"" + text + "\"");
		return UNPAID;
	}
}
