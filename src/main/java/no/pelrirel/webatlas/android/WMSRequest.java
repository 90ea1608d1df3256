/*
 * Holds the parameters of a WMS request: service path, layers, image format, service name, styles,
 * version and SRS. The constructors form a chain in which each longer form takes one more
 * parameter from the caller and leaves the rest at their defaults. The SRS is never taken from a
 * constructor and can only be changed through setSRS. The numeric ID depends on path and layers
 * only.
 */
package no.pelrirel.webatlas.android;

public class WMSRequest {

	private String servicePath;
	private String layers;
	private String format;
	private String service;
	private String styles;
	private String version;
	private String SRS;
	
	/**
	 * Every field stays null; getID then hashes the string "nullnull", since Java concatenates
	 * null as that text.
	 */
	public WMSRequest () {
		
	}
	
	public WMSRequest(String servicePath, String layers) {
		this.servicePath = servicePath;
		this.layers = layers;
		this.format = "image/png"; // default format
		this.service = "wms"; // default service
		this.styles = ""; // default style
		this.version = "1.1.1"; // default version
		this.SRS = "EPSG:54004"; // default SRS
	}

	public WMSRequest(String servicePath, String layers, String format) {
		this.servicePath = servicePath;
		this.layers = layers;
		this.format = format;
		this.service = "wms"; // default service
		this.styles = ""; // default style
		this.version = "1.1.1"; // default version
		this.SRS = "EPSG:54004"; // default SRS
	}

	public WMSRequest(String servicePath, String layers, String format, String service) {
		this.servicePath = servicePath;
		this.layers = layers;
		this.format = format;
		this.service = service;
		this.styles = ""; // default style
		this.version = "1.1.1"; // default version
		this.SRS = "EPSG:54004"; // default SRS
	}

	public WMSRequest(String servicePath, String layers, String format, String service, String styles) {
		this.servicePath = servicePath;
		this.layers = layers;
		this.format = format;
		this.service = service;
		this.styles = styles;
		this.version = "1.1.1"; // default version
		this.SRS = "EPSG:54004"; // default SRS
	}

	public WMSRequest(String servicePath, String layers, String format, String service, String styles, String version) {
		this.servicePath = servicePath;
		this.layers = layers;
		this.format = format;
		this.service = service;
		this.styles = styles;
		this.version = version;
		this.SRS = "EPSG:54004"; // default SRS
	}
	
	/**
	 * Sets servicePath, which is read back through getServicePath.
	 */
	public void setServerURL(String servicePath) {
		this.servicePath = servicePath;
	}

	public String getServicePath() {
		return servicePath;
	}

	public void setLayers(String layers) {
		this.layers = layers;
	}

	public String getLayers() {
		return layers;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}
	
	public void setService(String service) {
		this.service = service;
	}

	public String getService() {
		return service;
	}
	
	public void setStyles(String styles) {
		this.styles = styles;
	}

	public String getStyles() {
		return styles;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
	
	public void setSRS(String SRS) {
		this.SRS = SRS;
	}

	public String getSRS() {
		return SRS;
	}
	
	public int getID() {
		// Path P and layers L yield the hash of "PL"; two requests that differ only in format,
		// service, styles, version or SRS get the same ID.
		return (this.servicePath + this.layers).hashCode();
	}
	
}
