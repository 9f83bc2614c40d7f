/* Stand-in for JSR-108's SI: only the members this project and the GeoTools stand-in use. */
package javax.units;

public final class SI {

	public static final Unit METER = new Unit("m");

	private SI() {
	}
}
