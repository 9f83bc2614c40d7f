package de.selbenor.sesamgim.util;

import com.vividsolutions.jts.geom.Coordinate;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.param.GBasicPa;

import org.apache.log4j.Logger;

/**
 * This class represents a coordinate on a toroidal shape.
 * 
 * 
 */
public class GTorusCoordinate extends Coordinate {

    private static final long serialVersionUID = 3428403064749738657L;
    private static Logger logger = Logger.getLogger(GTorusCoordinate.class);

    /**
     * Simple constructor
     * 
     * @param x
     * @param y
     */
    public GTorusCoordinate(double x, double y) {
        super(x,y);
    }

    /**
     * This method imeplements the {@link Coordinate} method {@code distance} for toroidal shpaes.
     * The normal square distance is calculated and compared with the potenital distance when 
     * the area borders are crossed. 
     */
    @Override
    public double distance(final Coordinate p) {
        // Assumes both points lie inside the field bounds from GBasicPa. With x bounds 0 to 100
        // and points at x 5 and 95, dx is 90, and the wrapped distance 100 - 90 = 10 is used.
        double dx = Math.abs(p.x - x);
        double dy = Math.abs(p.y - y);

        if (logger.isDebugEnabled())
            logger.debug(new StringBuilder("Calculate distance - dx: ").append(dx).append(" / dy: ").append(dy).toString());

        // Get shorter distances over borders (toroidal distance)
        dx = Math.min(dx,(Double) PmParameterManager.getParameter(GBasicPa.FIELD_UPPER_X) - (Double) PmParameterManager.getParameter(GBasicPa.FIELD_LOWER_X) - dx);
        dx *= dx;
        dy = Math.min(dy,(Double) PmParameterManager.getParameter(GBasicPa.FIELD_UPPER_Y) - (Double) PmParameterManager.getParameter(GBasicPa.FIELD_LOWER_Y) - dy);        
        dy *= dy;
        
        return Math.sqrt(dx+dy); 
    }
}
