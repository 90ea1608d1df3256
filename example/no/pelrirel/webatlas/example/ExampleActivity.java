/*
 * Shows a map of central Oslo as the Activity's whole content. It centres a WAMapView on a
 * longitude/latitude point and adds a vector tile layer, an annotation layer with two pins, and a
 * draw layer with a red three-point line from one pin to the other. It then prints each map event
 * it gets. The view and the station pin stay in fields so ExampleHost can reach them after setup.
 * The view resumes after the Activity's own onResume and pauses before its onPause.
 */
package no.pelrirel.webatlas.example;

import android.app.Activity;
import android.os.Bundle;

import no.pelrirel.webatlas.android.WAAnnotation;
import no.pelrirel.webatlas.android.WAAnnotationLayer;
import no.pelrirel.webatlas.android.WACRS;
import no.pelrirel.webatlas.android.WACoordinate;
import no.pelrirel.webatlas.android.WADrawLayer;
import no.pelrirel.webatlas.android.WALayer;
import no.pelrirel.webatlas.android.WAMapEvent;
import no.pelrirel.webatlas.android.WAMapStyle;
import no.pelrirel.webatlas.android.WAMapView;
import no.pelrirel.webatlas.android.WAPolyLine;

/** The library's example: a map of central Oslo with two annotations and a line, printing its events. */
public class ExampleActivity extends Activity {

	WAMapView map;
	WAAnnotation station;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in code with no attribute set, not inflated from a layout.
		map = new WAMapView(this, null);
		setContentView(map);
		map.centerOnCoordinate(new WACoordinate(10.745, 59.910, WACRS.EPSG4326));
		map.addLayer(new WALayer(WAMapStyle.VECTOR));

		WACoordinate fortress = new WACoordinate(10.7361, 59.9075, WACRS.EPSG4326);
		station = new WAAnnotation("Oslo S", new WACoordinate(10.7522, 59.9111, WACRS.EPSG4326),
				android.R.drawable.star_on);
		WAAnnotationLayer pins = new WAAnnotationLayer();
		pins.addAnnotation(station);
		pins.addAnnotation(new WAAnnotation("Akershus", fortress, android.R.drawable.ic_dialog_map));
		map.addAnnotationLayer(pins);

		WAPolyLine walk = new WAPolyLine();
		walk.addCoordinate(fortress);
		walk.addCoordinate(new WACoordinate(10.7440, 59.9120, WACRS.EPSG4326));
		walk.addCoordinate(station.getCoordinate());
		// Alpha comes first, so this is fully opaque dark red.
		walk.setARGB(255, 200, 0, 0);
		WADrawLayer lines = new WADrawLayer();
		lines.addPolyLine(walk);
		map.addDrawLayer(lines);

		map.registerMapEventListener(this::print);
	}

	private void print(WAMapEvent e) {
		// A null annotation list or a null coordinate just leaves that part out of the printed
		// line.
		String on = "";
		if (e.getAnnotations() != null) {
			for (WAAnnotation a : e.getAnnotations())
				on += " " + a.getName();
		}
		System.out.println(e.getType() + on + (e.getCoordinate() != null ? " at " + e.getCoordinate() : ""));
	}

	@Override
	protected void onResume() {
		super.onResume();
		map.resume();
	}

	@Override
	protected void onPause() {
		map.pause();
		super.onPause();
	}
}
