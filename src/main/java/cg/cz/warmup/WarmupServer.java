/*
 * Handles the warmup requests. It takes the services from a JSON array in the body or, with no
 * body, from the installed ones. It then runs the PowerShell command that the servlet path names
 * on those services and writes the parsed output as JSON. An exit value of zero gives 200 and any
 * other value gives 500, while an unknown path returns 404 and writes nothing.
 */
package cg.cz.warmup;

import cg.cz.ICgmserverPathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarmupServer {

	private static final Logger logger = LoggerFactory.getLogger(WarmupServer.class);

	/**
	 * Runs the request's PowerShell command on the services named in the request body (a JSON array), or on the
	 * installed ones when there is no body, and writes the parsed result as JSON
	 * 
	 * @return the HTTP status
	 */
	public static int processRequest(String servletPath, OutputStream output, ICgmserverPathResolver cgmserverPathResolver,
			InputStream input) throws IOException {
		logger.info(String.format("+processRequest|%s", servletPath));
		// Services are resolved before the path is checked, so a malformed body throws here even
		// for a path that would get 404.
		String[] services = (input != null) ? readServices(input)
				: CgmServerSupport.ResolveInstalledServices(cgmserverPathResolver);
		List<String> lines = new ArrayList<>();
		int exitValue;
		switch (servletPath) {
		case "/status":
			exitValue = performOnServices(lines, services, PowershellCommand.buildCommandGetStatus(services));
			break;
		case "/start":
			// Start queries status first so that only services not yet started get started; if
			// that query fails, its own output is written with status 500.
			exitValue = performOnServices(lines, services, PowershellCommand.buildCommandGetStatus(services));
			if (exitValue == 0) {
				String[] unstarted = PowershellCommand.filterUnstartedServices(PowershellCommand.parseResultDocument(lines))
						.keySet().toArray(new String[0]);
				// Cleared so that only the start command's output is parsed and written; when
				// every service is already started, nothing runs and no lines are left.
				lines.clear();
				exitValue = performOnServices(lines, unstarted, PowershellCommand.buildCommandStartService(unstarted));
			}
			break;
		case "/restart":
			exitValue = performOnServices(lines, services, PowershellCommand.buildCommandRestartService(services));
			break;
		default:
			logger.info(String.format("-processRequest|unknown path %s", servletPath));
			return HttpServletResponse.SC_NOT_FOUND;
		}
		output.write(PowershellCommand.parseResultDocument(lines).toString().getBytes(StandardCharsets.UTF_8));
		logger.info(String.format("-processRequest|%d", exitValue));
		return (exitValue == 0) ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	private static String[] readServices(InputStream input) {
		// The whole body must be one JSON array of names, and their order is kept.
		JSONArray names = new JSONArray(new JSONTokener(input));
		String[] services = new String[names.length()];
		for (int i = 0; i < services.length; i++) {
			services[i] = names.getString(i);
		}
		return services;
	}

	// PowerShell takes no empty list "()": with no services there is nothing to run
	private static int performOnServices(List<String> lines, String[] services, String command) throws IOException {
		return (services.length > 0) ? PowershellCommand.performPowershellCommand(lines, command) : 0;
	}
}
