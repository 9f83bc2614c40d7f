/*
 * Lazily builds one shared manager that seeds named random streams, holds the root context and
 * derives geographies from it. getMan creates the instance on first use and runs init, which
 * registers a Mersenne Twister generator for each stream name not yet registered. The root context
 * must be set through setRootContext before any geography getter or getMarketCellContexts is
 * called, because getRootContext throws while it is null. The geometry factory and the root, UTM
 * and inhabited-area geographies are each built on first request and cached in fields until reset
 * drops the instance. Subscribed parameter checkers run in subscription order inside
 * checkParameterSettingConsistency.
 */
package de.selbenor.sesamgim.core;

import cern.jet.random.engine.MersenneTwister;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GAreaContext;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GRandomPa;
import de.selbenor.sesamgim.util.GGeographySynchronizer;
import de.selbenor.sesamgim.util.GInhabitedArea;
import de.selbenor.sesamgim.util.GMySqlService;
import de.selbenor.sesamgim.util.GShapefileService;
import de.selbenor.sesamgim.util.GimParameterConsistencyChecker;
import de.selbenor.uranus.core.URandomService;
import de.selbenor.uranus.core.UranusRandomService;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.units.SI;

import org.apache.log4j.Logger;

import repast.simphony.context.Context;
import repast.simphony.context.space.gis.GeographyFactoryFinder;
import repast.simphony.space.gis.DefaultGeography;
import repast.simphony.space.gis.Geography;
import repast.simphony.space.gis.GeographyParameters;
import repast.simphony.space.gis.ShapefileLoader;
import repast.simphony.space.gis.UTMFinder;

/**
 * <p>
 * Central, singleton manager class. It provides the root GIS and the root context. The manager also
 * handles the initialisation of the random sources.
 * 
 * <p>
 * For control over parameter settings, parameter checkers can subscribe to this class.
 */
public class GManager {
  /**
   * Logger of the manager.
   */
  private static final Logger logger = Logger.getLogger(GManager.class);

  /**
   * Static instance slot; null until getMan first runs, and null again after reset.
   */
  protected static GManager manager = null;

  /**
   * Stays null until setRootContext is called; geography creation and market-cell lookup both go
   * through getRootContext and fail while it is unset.
   */
  protected Context<Object> rootContext;

  /**
   * Built by getGeomFactory with the spatial reference id from the parameters at the time of the
   * first call.
   */
  protected GeometryFactory geoFactory;

  protected Geography<Object> rootGeography;

  /**
   * Decided on the first getUtmRootGeography call: either a separate metre-based copy of the root
   * geography or the root geography object itself.
   */
  protected Geography<Object> utmGeography = null;

  /**
   * Only created when the inhabited-area geography name parameter is non-null; otherwise
   * getInhabitedArea hands out the root geography.
   */
  protected Geography<Object> inhabitedAreaGeography;

  /**
   * LinkedHashSet keeps the checkers in subscription order for running and ignores a checker added
   * a second time.
   */
  protected Set<GimParameterConsistencyChecker> paramConsistencyCheckers =
      new LinkedHashSet<GimParameterConsistencyChecker>();

  /**
   * The first call constructs and initialises the manager, so the random streams are registered
   * before any caller receives it; later calls return the same object until reset.
   */
  public static GManager getMan() {
    if (manager == null) {
      manager = new GManager();
      manager.init();
    }
    return manager;
  }

  /**
   * Protected so instances come from getMan or subclasses, not from other callers.
   */
  protected GManager() {
  }

  /**
   * Stream names and seeds come from parameters; a name that is already registered is left alone,
   * so a generator registered earlier keeps its seed and state.
   */
  protected void init() {
    logger.info("Initialise Manager");

    UranusRandomService service = URandomService.getURandomService();

    // Setup the general random stream.
    if (!service.isGeneratorRegistered(((String) PmParameterManager
        .getParameter(GRandomPa.RANDOM_STREAM_INITIALISATION)))) {
      // The general stream is registered whenever its name is free, with no check on whether the
      // seed was customised.
      service.registerGenerator(
          ((String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_INITIALISATION)),
          new MersenneTwister(
              ((Integer) PmParameterManager.getParameter(GRandomPa.RANDOM_SEED_INITIALISATION))));
    }

    // Setup the area random stream.
    if ((PmParameterManager.isCustomised(GRandomPa.RANDOM_SEED_AREA_INITIALISATION))
        && (!service.isGeneratorRegistered((String) PmParameterManager
            .getParameter(GRandomPa.RANDOM_STREAM_AREA_INITIALISATION)))) {
      // The area, group and agent streams are only registered when their seed parameter is
      // customised; otherwise init registers no generator under that name.
      service.registerGenerator(
          ((String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AREA_INITIALISATION)),
          new MersenneTwister(((Integer) PmParameterManager
              .getParameter(GRandomPa.RANDOM_SEED_AREA_INITIALISATION))));
    }

    // Setup the group random stream.
    if ((PmParameterManager.isCustomised(GRandomPa.RANDOM_SEED_GROUP_INITIALISATION))
        && (!service.isGeneratorRegistered((String) PmParameterManager
            .getParameter(GRandomPa.RANDOM_STREAM_GROUP_INITIALISATION)))) {
      service.registerGenerator(
          ((String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_GROUP_INITIALISATION)),
          new MersenneTwister(((Integer) PmParameterManager
              .getParameter(GRandomPa.RANDOM_SEED_GROUP_INITIALISATION))));
    }

    // Setup the agent random stream.
    if ((PmParameterManager.isCustomised(GRandomPa.RANDOM_SEED_AGENT_INITIALISATION))
        && (!service.isGeneratorRegistered((String) PmParameterManager
            .getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION)))) {
      service.registerGenerator(
          ((String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION)),
          new MersenneTwister(((Integer) PmParameterManager
              .getParameter(GRandomPa.RANDOM_SEED_AGENT_INITIALISATION))));
    }
  }

  /**
   * When no group initialiser is configured, DISTRIBUTE_AGENTS_AROUND_GROUP is forced to false
   * before the subscribed checkers run, so every checker sees the adjusted value.
   */
  public void checkParameterSettingConsistency() {

    if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP) == null) {
      PmParameterManager.setParameter(GMilieuPa.DISTRIBUTE_AGENTS_AROUND_GROUP, Boolean.FALSE);
      logger.warn("Parameter " + GMilieuPa.DISTRIBUTE_AGENTS_AROUND_GROUP + " has been set to "
          + Boolean.FALSE);
    }

    for (GimParameterConsistencyChecker checker : this.paramConsistencyCheckers) {
      checker.checkParameterSettingConsistency();
    }
  }

  /**
   * Adding a checker that is already subscribed has no effect, because the field is a set.
   */
  public void subscribeParameterConsistencyChecker(GimParameterConsistencyChecker checker) {
    this.paramConsistencyCheckers.add(checker);
  }

  public void removeParameterConsistencyChecker(GimParameterConsistencyChecker checker) {
    this.paramConsistencyCheckers.remove(checker);
  }

  /**
   * The first call fixes the SRID; changing the parameter later does not affect the cached
   * factory.
   */
  public GeometryFactory getGeomFactory() {
    if (this.geoFactory == null) {
      this.geoFactory =
          new GeometryFactory(new PrecisionModel(), (Integer) PmParameterManager
              .getParameter(GBasicPa.SPATIALREFERENCEID));
    }
    return this.geoFactory;
  }

  /**
   * Without an inhabited-area name this is simply the root geography; with one, a separate
   * geography is built once, filled from the areas shapefile, and cached.
   */
  public Geography<Object> getInhabitedArea() {
    Geography<Object> result;
    if (PmParameterManager.getParameter(GBasicPa.INHABITED_AREA_GEOGRAPHY_NAME) != null) {
      if (this.inhabitedAreaGeography == null) {
        // Checked before the geography is created, so a missing root context leaves the field null
        // and a later call tries again.
        if (this.rootContext == null) {
          GManager.logger
              .error("Root context must be set before inhabited areas can be initialised!");
          throw new IllegalArgumentException(
              "Root context must be set before inhabited areas can be initialised!");
        }

        GeographyParameters<Object> geoParams = new GeographyParameters<Object>();
        this.inhabitedAreaGeography =
            GeographyFactoryFinder.createGeographyFactory(null).createGeography(
                (String) PmParameterManager.getParameter(GBasicPa.INHABITED_AREA_GEOGRAPHY_NAME),
                this.getRootContext(), geoParams);

        try {
          // The shapefile path parameter is turned into a file URL for the Repast loader.
          File areasFile = new File((String) PmParameterManager.getParameter(GBasicPa.INHABITED_AREAS_SHAPEFILE));
          GManager.logger.info("Loading shapes from " + areasFile);
          ShapefileLoader<GInhabitedArea> areasLoader =
              new ShapefileLoader<GInhabitedArea>(GInhabitedArea.class, areasFile.toURI().toURL(),
                  this.inhabitedAreaGeography, this.getRootContext());
          // Each nextWithArgs call reads the next shape into a GInhabitedArea for the
          // inhabited-area geography, until the file has no shapes left.
          while (areasLoader.hasNext()) {
            // args allow to pass parameter to the appropriate constructor.
            areasLoader.nextWithArgs();
          }
        } catch (MalformedURLException e) {
          // The error is only logged; the geography field is already set, so later calls return it
          // without reloading even if no areas were read.
          GManager.logger.error("AreasCreator: malformed URL exception when reading areas shapefile.");
          e.printStackTrace();
        }
      }
      result = this.inhabitedAreaGeography;
    } else {
      result = this.getRootGeography();
    }
    return result;
  }

  /**
   * If the root CRS's first axis is not in metres, a copy in the matching UTM CRS is built and
   * linked to the root; otherwise the root geography is reused.
   */
  public Geography<Object> getUtmRootGeography() {
    if (this.utmGeography == null) {

      // Compares by reference with SI.METER, so a root CRS in degrees takes the copying branch.
      if (this.getRootGeography().getCRS().getCoordinateSystem().getAxis(0).getUnit() != SI.METER) {

        this.utmGeography = new DefaultGeography("utmGeography");

        // add objects
        for (Object o : this.getRootGeography().getAllObjects()) {
          // Each root object is placed in the copy with the same geometry it has in the root
          // geography.
          this.utmGeography.move(o, this.getRootGeography().getGeometry(o));
        }

        // initialise and add listener
        this.utmGeography.setCRS(UTMFinder.getUTMFor(this.getGeomFactory().createPoint(
            new Coordinate()), this.getRootGeography().getCRS()));

        // Synchronisers are added as projection listeners in both directions, one on each
        // geography pointing at the other.
        this.utmGeography.addProjectionListener(new GGeographySynchronizer<Object>(
            this.utmGeography, this.getRootGeography()));

        this.getRootGeography().addProjectionListener(
            new GGeographySynchronizer<Object>(this.getRootGeography(), this.utmGeography));

      } else {
        // A metre-based root is used directly, so this getter and getRootGeography return the same
        // object.
        this.utmGeography = this.getRootGeography();
      }

    }
    return this.utmGeography;
  }
  
  /**
   * Writes the root geography to a shapefile only when the output parameter is true; the second
   * argument passed is an empty string.
   */
  public void afterInit() {
    if ((Boolean) PmParameterManager
        .getParameter(GBasicPa.OUTPUT_ROOT_GEOGRAPHY_SHAPEFILE)) {
      GShapefileService.writeShapeFile(this.getRootGeography(), "");
    }
  }

  /**
   * Clearing the static slot makes the next getMan build a fresh manager and run init again; area
   * context state is reset and the SQL connection closed every time.
   */
  public static void reset() {
    manager = null;

    GAreaContext.reset();
    
    // Disconnect connection in any case to SQL DB.
    GMySqlService.disconnect();
  }

  /**
   * Throws IllegalArgumentException instead of returning null, so callers fail at once when
   * setRootContext has not been called.
   */
  public Context<Object> getRootContext() {
    if (this.rootContext == null) {
      GManager.logger.error("Root context must be set before!");
      throw new IllegalArgumentException("Root context must be set before!");
    }
    return this.rootContext;
  }

  /**
   * Must be called before any geography getter, because those create or load their geographies in
   * this context.
   */
  public void setRootContext(Context<Object> rootContext) {
    this.rootContext = rootContext;
  }

  /**
   * Finds market cells placed directly under an area context or one level below it; deeper ones
   * are not found. Returns a new collection that lists each cell once, even one found under
   * several contexts (e.g. postcode areas); it is empty if none exist.
   */
  public Collection<GimMarketCellContext<?>> getMarketCellContexts() {
    // Insertion order follows the walk through area contexts and their children.
    Collection<GimMarketCellContext<?>> mcContexts = new LinkedHashSet<GimMarketCellContext<?>>();

    for (Context<? extends Object> subContext : this.getRootContext().getSubContexts()) {
      // Only area contexts directly under the root are searched; other root subcontexts are
      // skipped.
      if (subContext instanceof GimAreaContext) {
        GimAreaContext<?> area = (GimAreaContext<?>) subContext;

        for (Context<? extends Object> mc : area.getSubContexts()) {

          if (mc instanceof GimMarketCellContext) {
            GimMarketCellContext<?> mcontext = (GimMarketCellContext<?>) mc;
            mcContexts.add(mcontext);
          } else {
            // A child that is not a market cell is searched once more, one level down, without
            // recursing further.
            for (Context<? extends Object> o : mc.getSubContexts()) {
              if (o instanceof GimMarketCellContext) {
                GimMarketCellContext<?> mcontext = (GimMarketCellContext<?>) o;
                mcContexts.add(mcontext);

              }
            }
          }
        }
      }
    }
    return mcContexts;
  }

  /**
   * Built once in the root context, with the CRS and geography name taken from the parameters.
   */
  public Geography<Object> getRootGeography() {
    if (this.rootGeography == null) {
      // Set before the geography and its CRS are created so GeoTools keeps x/y (longitude-first)
      // axis order for the CRS it decodes.
      System.setProperty("org.geotools.referencing.forceXY", "true");

      GeographyParameters<Object> geoParams = new GeographyParameters<Object>();
      geoParams.setCrs((String) PmParameterManager.getParameter(GBasicPa.CRS));

      this.rootGeography =
          GeographyFactoryFinder.createGeographyFactory(null).createGeography(
              (String) PmParameterManager.getParameter(GBasicPa.AREA_PROJECTION_NAME),
              this.getRootContext(), geoParams);

      if (logger.isDebugEnabled()) {
        logger.debug("Geography CRS: " + this.rootGeography.getCRS());
      }

    }
    return this.rootGeography;
  }
}
