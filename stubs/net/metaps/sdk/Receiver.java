/*
 * Stand-in for the metaps offer-wall SDK callback (net.metaps.sdk.Receiver). The stand-in Factory
 * never calls it, so no points are ever granted.
 */
package net.metaps.sdk;

public interface Receiver {

	/** Called with the points earned for a completed offer; true when the app stored them. */
	boolean retrieve(int point, Offer offer);

	/** Called for an offer that failed; true when the app handled it. */
	boolean finalizeOnError(Offer offer);
}
