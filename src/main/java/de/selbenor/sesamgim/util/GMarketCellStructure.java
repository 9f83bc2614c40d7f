package de.selbenor.sesamgim.util;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.param.GMilieuPa;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Store cell information of the market area "Bremen".<p>
 * 
 * ATTENTION: The storage connects with the lifetime of the simulation! Refactor when needed!
 * 
 *
 */
public class GMarketCellStructure {
	
	private static Logger logger = Logger.getLogger(GMarketCellStructure.class);
	
	/** number of households at a time X in the milieu Y with the household size Z<br>
	 * 1. [0,1,2,3] 2007, 2010, 2015, 2020<br>
	 * 2. number of milieus<br>
	 * 3. number of household sizes
	 */
	private final int[][][] households;
	
	private int[][] currentHH;
	
	//these parameter can be changed if needed later on
	protected int numYears; 
	protected int numMilieus; 
	protected int numHHSizes;
	

	public GMarketCellStructure() {
		numYears = (Integer) PmParameterManager.getParameter(GMilieuPa.NUM_YEARS);
		numMilieus = ((GimMilieuKeyMap) PmParameterManager.getParameter(GMilieuPa.MILIEUS)).size();
		numHHSizes = (Integer) PmParameterManager.getParameter(GMilieuPa.NUM_HHSIZES);
		logger.info("Create storage for households (["+numYears+"]["+numMilieus+"]["+numHHSizes+"])");
		households = new int[numYears][numMilieus][numHHSizes];
		logger.info("Create storage for current household composition (["+numMilieus+"]["+numHHSizes+"])");
		currentHH = new int[numMilieus][numHHSizes];
	}
	
	public void setHH(final int year, final int milieuGroup, final int hhSize, final int numHH){
		if (logger.isDebugEnabled())
			logger.debug("Set number of households of size "+hhSize+" of milieu "+milieuGroup+" in the year "+ year 
					+" to: " + numHH);
		// Milieu and household size are 1-based in this API and are shifted to 0-based indexes. A
		// value of 0 goes out of bounds.
		households[getYearInt(year)][milieuGroup - 1][hhSize - 1] = numHH;
	}
	
	public int getHH(final int year, int milieuGroup, final int hhSize){
		if (logger.isDebugEnabled())
			logger.debug("Request number of households of size "+hhSize+" of milieu "+milieuGroup+" in the year "+ year 
					+" is: " + households[getYearInt(year)][milieuGroup - 1][hhSize - 1]);
		return households[getYearInt(year)][milieuGroup - 1][hhSize - 1];
	}
	
	/** Get interpolated household numbers.
	 * @param cal
	 * @param milieuGroup
	 * @param hhSize
	 * @return the interpolated number of households
	 */
	public int getHH(final Calendar cal, final int milieuGroup, final int hhSize){
		// Gives a fractional year that reaches the whole year number on the last day. With 365
		// days, 1 Jan 2010 gives about 2009.003 and 31 Dec 2010 gives 2010.0.
		final double year = cal.get(Calendar.YEAR) - 1 + (double)cal.get(Calendar.DAY_OF_YEAR) / (double)cal.getActualMaximum(Calendar.DAY_OF_YEAR);

		final double year_0 = 2007;
		final double n_0 = households[0][milieuGroup - 1][hhSize - 1];
		final double year_1 = 2010;
		final double n_1 = households[1][milieuGroup - 1][hhSize - 1];
		final double year_2 = 2015;
		final double n_2 = households[2][milieuGroup - 1][hhSize - 1];
		final double year_3 = 2020;
		final double n_3 = households[3][milieuGroup - 1][hhSize - 1];
		
		final double ret;
		
		// Outside 2007 to 2020, the result is a straight line: before 2007 through the 2007 and
		// 2010 values, after 2020 through the 2015 and 2020 values.
		if (year < year_0){
			ret = n_0 + (n_1 - n_0) / (year_1 - year_0) * (year - year_0);
		} else if (year > year_3){
			ret = n_2 + (n_3 - n_2) / (year_3 - year_2) * (year - year_2);
		} else {
			//Lagrange Polynom
			final double l_0 = (year - year_1) * (year - year_2) * (year - year_3) / (year_0 - year_1) / (year_0 - year_2) / (year_0 - year_3);
			final double l_1 = (year - year_0) * (year - year_2) * (year - year_3) / (year_1 - year_0) / (year_1 - year_2) / (year_1 - year_3);
			final double l_2 = (year - year_0) * (year - year_1) * (year - year_3) / (year_2 - year_0) / (year_2 - year_1) / (year_2 - year_3);
			final double l_3 = (year - year_0) * (year - year_1) * (year - year_2) / (year_3 - year_0) / (year_3 - year_1) / (year_3 - year_2);
			
			ret = n_0 * l_0 + n_1 * l_1 + n_2 * l_2 + n_3 * l_3;
		}
		
		if (logger.isDebugEnabled())
			logger.debug("Request number of households of size "+hhSize+" of milieu "+milieuGroup+" from " + cal.getTime()
					+" is: " + (int) ret);
		// Rounded to the nearest integer, while the debug line above truncates.
		return (int) Math.round(ret);
	}
	
	/**
	 * Only the four support years are accepted. Any other year is logged and throws
	 * IllegalArgumentException.
	 */
	private int getYearInt(final int year){
		switch (year) {
		//TODO: think about a reference
		case 2007:
			return 0;
		case 2010:
			return 1;
		case 2015:
			return 2;
		case 2020:
			return 3;
		default:
			logger.error("The requested year ("+year+") is not defined!");
			throw new IllegalArgumentException("The requested year (" + year+ ") is not defined!");
		}
	}
	
	/** Get the milieu with most households.
	 * @param year
	 * @return milieu [sesam-intern-number - 1]
	 */
	public int getDominantMilieu(final int year){
		// Points currentHH at that year's slice of households without copying it.
		currentHH = households[getYearInt(year)];
		
		//find dominant milieu in thsi year
		int max = 0;
		int milieu = 0;
		for (int i = 0; i < currentHH.length; i++) {
			int sum = 0;
			for (int j = 0; j < currentHH[i].length; j++) {
				sum += currentHH[i][j];
			}
			// A strict comparison, so ties keep the lower index. If every sum is 0, the result is
			// 0.
			if (sum > max){
				max = sum;
				milieu = i;
			}
		}
		if (logger.isDebugEnabled())
			logger.debug("Request dominant Milieu in the year " + year + " is: "+milieu);
		// The index is 0-based, so add 1 to get the milieu number.
		return milieu;
	}
	
	public double getAverrageHHSize(final int year){
		currentHH = households[getYearInt(year)];
		
		//sum up all households and their members (index j holds households of size j + 1) in this year
		int sum = 0, persons = 0;
		for (int i = 0; i < numMilieus; i++) {
			for (int j = 0; j < numHHSizes; j++) {
				sum += currentHH[i][j];
				persons += currentHH[i][j] * (j + 1);
			}			
		}
		// Members per household: 40 households of size 1 and 50 of size 2 give 140 / 90. No
		// households gives NaN.
		double averrage = (double) persons/sum;
		if (logger.isDebugEnabled())
			logger.debug("Request average household size in the year " + year + " is: "+averrage);
		return averrage;
	}
}
