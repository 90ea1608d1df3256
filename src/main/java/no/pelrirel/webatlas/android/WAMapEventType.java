/*
 * Kinds of event a WAMapEvent reports: taps and long presses on the map or an annotation, bubble
 * taps, and bounding-box changes.
 */
package no.pelrirel.webatlas.android;

/**
 * Map event types.
 * 
 */
public enum WAMapEventType {
			ACTION_DOUBLETAP,
			ACTION_TAP,
			ACTION_ANNOTATION_TAP,
			ACTION_LONGPRESS,
			ACTION_LONGPRESS_LIFTED,
			ACTION_ANNOTATION_LONGPRESS,
			ACTION_BUBBLE_TAP,
			MAP_BOUNDINGBOX_CHANGED
}
