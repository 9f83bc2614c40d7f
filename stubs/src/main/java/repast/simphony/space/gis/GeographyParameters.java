/* Stand-in for Repast Simphony's GeographyParameters: only the members this project calls. */
package repast.simphony.space.gis;

public class GeographyParameters<T> {

	private String crs;

	/** @param crs a CRS code such as "EPSG:4326"; null for WGS 84 */
	public void setCrs(String crs) {
		this.crs = crs;
	}

	public String getCrs() {
		return crs;
	}
}
