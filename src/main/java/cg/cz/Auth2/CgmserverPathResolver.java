package cg.cz.Auth2;

import cg.cz.ICgmserverPathResolver;
import cg.cz.support.WarPathResolver;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The CGM server's root: the folder that holds the nearest ancestor named bin of the web app's path
 */
public class CgmserverPathResolver implements ICgmserverPathResolver {

	private final WarPathResolver warPathResolver;

	public CgmserverPathResolver(WarPathResolver warPathResolver) {
		this.warPathResolver = warPathResolver;
	}

	@Override
	public String ResolveCgmserverPath() {
		String warPath = warPathResolver.getWarPath();
		Path path = (warPath != null) ? Paths.get(warPath).toAbsolutePath() : null;
		// Stops below the root, whose file name is null. For /srv/cgm/bin/core/warmup the first
		// "bin" upward, in any case, gives /srv/cgm; with none, null.
		for (; path != null && path.getParent() != null; path = path.getParent()) {
			if ("bin".equalsIgnoreCase(path.getFileName().toString())) {
				return path.getParent().toString();
			}
		}
		return null;
	}

}
