/*
 * Base map styles; WALayer turns them into scheme numbers 0, 1 and 2.
 */
package no.pelrirel.webatlas.android;

public enum WAMapStyle {
	VECTOR,
	AERIAL,
	HYBRID

}
