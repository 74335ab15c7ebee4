/*
 * Mutable holder for the web app's path, which stays null until it is set.
 */
package cg.cz.support;

public class WarPathResolver {

	private String warPath;

	public String getWarPath() {
		return warPath;
	}

	public void setWarPath(String warPath) {
		this.warPath = warPath;
	}

}
