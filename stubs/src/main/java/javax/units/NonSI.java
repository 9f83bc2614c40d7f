/* Stand-in for JSR-108's NonSI: only the members the GeoTools stand-in uses. */
package javax.units;

public final class NonSI {

	public static final Unit DEGREE_ANGLE = new Unit("°");

	private NonSI() {
	}
}
