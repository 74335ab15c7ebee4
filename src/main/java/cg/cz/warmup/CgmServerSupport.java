/*
 * Works out which services are installed by listing the subdirectories of the bin folder under the
 * resolved root. Each subdirectory name, lowercased, is mapped to a service name.
 */
package cg.cz.warmup;

import cg.cz.ICgmserverPathResolver;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CgmServerSupport {

	private static final Logger logger = LoggerFactory.getLogger(CgmServerSupport.class);

	public static String[] ResolveInstalledServices(ICgmserverPathResolver cgmserverPathResolver) {
		try {
			ArrayList<String> services = new ArrayList<>();
			String cgmserverRoot = cgmserverPathResolver.ResolveCgmserverPath();
			// A null or empty root, or a missing bin folder, gives an empty array instead of an
			// exception.
			if ((cgmserverRoot != null) && (cgmserverRoot.length() > 0)) {
				Path binDir = Paths.get(cgmserverRoot).resolve("bin");
				if (binDir.toFile().exists()) {
					File[] childFiles = binDir.toFile().listFiles();
					for (File childFile : childFiles) {
						if (childFile.isDirectory() && !childFile.getName().startsWith(".")) {
							String serviceDir = childFile.getName().toLowerCase();
							// core and pgsql map to fixed names. medical-net, cgm.brevir-1 and
							// brevir-1 are ignored.
							switch (serviceDir) {
							case "core":
								services.add("cgm.servercore");
								break;
							case "medical-net":
								break;
							case "cgm.brevir-1":
							case "brevir-1":
								break;
							case "pgsql":
								services.add("cgm.postgres");
								break;
							default: {
								// Any other folder counts only if it directly holds a file ending
								// in .exe, checked case-insensitively. For example, Foo containing
								// run.EXE gives cgm.foo.
								if (childFile.listFiles((File dir, String name) -> {
									return name.toLowerCase().endsWith(".exe");
								}).length > 0) {
									services.add(String.format("cgm.%s", serviceDir));
								}
								break;
							}
							}
						}
					}
				}
			}
			String[] result = new String[services.size()];
			services.toArray(result);
			return result;
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			ex.printStackTrace();
			// The exception is logged and then rethrown unchanged to the caller.
			throw ex;
		}
	}

}
