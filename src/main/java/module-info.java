/**
 * DStarQuery main module
 *
 */
module dstarquery.main {

	requires java.logging;

	// Only this package is visible to other modules; DQMain holds the entry point.
	exports net.ralmelor.dstarquery;

}
