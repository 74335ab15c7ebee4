/*
 * Contract for finding the CGM server's root folder as a path string.
 */
package cg.cz;

public interface ICgmserverPathResolver {

	String ResolveCgmserverPath();

}
