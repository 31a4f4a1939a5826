/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing): where a purchase updates request starts in a user's receipts (here: how many came before).
 */
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}

	public static Offset fromString(String offset) {
		return new Offset(Integer.parseInt(offset));
	}

	@Override
	public String toString() {
		return String.valueOf(position);
	}
}
