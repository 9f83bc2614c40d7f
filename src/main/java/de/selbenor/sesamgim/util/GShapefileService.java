package de.selbenor.sesamgim.util;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.param.GBasicPa;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;

import org.apache.log4j.Logger;

import repast.simphony.space.gis.Geography;
import repast.simphony.space.gis.ShapefileWriter;

/**
 * This class includes some methods to support writing data from geographies to shape files.
 * The geography is specified by a repast geograpy object, since all agents need to have
 * a feature type specification in order to be recognized by the repast services. Each shape
 * file is written to an own sub folder in {@link GBasicPa#SHAPEFILE_OUTPUT_FOLDER}.
 * 
 *
 */
public class GShapefileService {

    private static Logger logger = Logger.getLogger(GShapefileService.class);

    /**
     * Writes the specified geography into a shape file. The information of the specified
     * {@link Geography} object is used to create the shape file, i.e. all geographic agent
     * objects are written to that shapefile. The shape file is placed in the specified
     * folder within that the main folder specified by the parameter {@link GBasicPa#SHAPEFILE_OUTPUT_FOLDER}.
     * Additionally, the shapes are filtered by the given shape feature specifier. The normal usage is
     * to specifie a class name of an agent.
     * 
     * @param areasGeography The geography that represents the shapes that are to be written
     * @param folderSpecification The folder in that the shape files are to placed.
     * @param feature The feature specifier is used to filter the actually written shapes by their feature type information.
     */
    public static void writeShapeFile(Geography<Object> areasGeography, String folderSpecification, String feature) {
        ShapefileWriter shapeWriter = new ShapefileWriter(areasGeography);
        // Layer names end in ".FeatureType", so a bare class name gets the suffix appended before
        // the layer lookup.
        if (!feature.contains(".FeatureType")) {
            feature = feature.concat(".FeatureType");
        }
        try {
            // The file is named after the segment before ".FeatureType". Feature
            // "a.b.PlzArea.FeatureType" with folder "run1" is written to <output
            // folder>/run1/PlzArea.shp.
            File outFile = new File((String) PmParameterManager.getParameter(GBasicPa.SHAPEFILE_OUTPUT_FOLDER) + "/" + folderSpecification
                    + "/" + (feature.split("\\.")[feature.split("\\.").length - 2]) + ".shp");
            
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Write shapefile to ").append(outFile).toString());
            }
            // Creates the output folder and any missing parents so the writer can create the file.
            outFile.getParentFile().mkdirs();

            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Layer names: ").append(areasGeography.getLayerNames()).toString());
            }
            
            // A missing layer only logs a warning, so no empty file is written.
            if (areasGeography.getLayer(feature) == null)
                logger.warn(new StringBuilder("No layer ").append(feature).append(". Probably no objects of that type in context")
                        .toString());
            else 
                shapeWriter.write(feature, outFile.toURI().toURL());
        } 
        catch (MalformedURLException e) {
            e.printStackTrace();
            logger.error(new StringBuilder("The speccifiec URL is not valid: ").append(
                    (String) PmParameterManager.getParameter(GBasicPa.SHAPEFILE_OUTPUT_FOLDER)).toString());
        }
    }

    /**
     * Writes a shape file for each of the specified features.
     * 
     * @param areasGeography
     * @param folderSpecification
     * @param features
     */
    public static void writeShapeFile(Geography<Object> areasGeography, String folderSpecification, Collection<String> features) {

        for (String feature : features) {
            writeShapeFile(areasGeography, folderSpecification, feature);
        }
    }

    /**
     * Writes one shapefile per layer name of the geography.
     */
    public static void writeShapeFile(Geography<Object> areasGeography, String folderSpecification) {
        if (logger.isDebugEnabled())
            logger.debug(new StringBuilder("Features: ").append(areasGeography.getLayerNames()).toString());

        writeShapeFile(areasGeography, folderSpecification, areasGeography.getLayerNames());
    }
}
