/* Stand-in for JSR-108's Unit: only the members this project and the GeoTools stand-in use. */
package javax.units;

/** A unit of measure, known by its symbol. SI.METER and NonSI.DEGREE_ANGLE are single instances. */
public class Unit {

	private final String symbol;

	Unit(String symbol) {
		this.symbol = symbol;
	}

	/** The unit of that symbol: the shared instance for "m" and "°", a new one otherwise. */
	public static Unit valueOf(CharSequence symbol) {
		if (SI.METER.symbol.contentEquals(symbol)) return SI.METER;
		if (NonSI.DEGREE_ANGLE.symbol.contentEquals(symbol)) return NonSI.DEGREE_ANGLE;
		return new Unit(symbol.toString());
	}

	@Override
	public String toString() {
		return symbol;
	}
}
