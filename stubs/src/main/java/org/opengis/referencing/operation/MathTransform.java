/* Stand-in for GeoAPI's MathTransform: only the members the GeoTools stand-in uses. */
package org.opengis.referencing.operation;

/** Maps two-dimensional coordinates from one CRS to another. */
public interface MathTransform {

	/** Transforms numPts (x, y) pairs of srcPts from srcOff into dstPts from dstOff. */
	void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts)
			throws TransformException;
}
