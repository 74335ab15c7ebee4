/*
 * Manages Windows services through PowerShell. Callers build a command from service names, run it
 * with performPowershellCommand, turn the captured lines into a JSON array with
 * parseResultDocument, and then can use filterUnstartedServices to keep only entries whose status
 * is not Running. The builders and the parser share one text format: a "Service: name" line opens
 * each record, and "Property : value" lines follow it.
 */
package cg.cz.warmup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowershellCommand {

	private static final Logger logger = LoggerFactory.getLogger(PowershellCommand.class);

	/**
	 * Builds a PowerShell array literal. For example, {"a", "b'c"} becomes ('a','b''c'). A null
	 * element is appended as the text null, and an empty input gives ().
	 */
	private static StringBuilder buildServiceArray(String[] services) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < services.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			String service = services[i];
			sb.append("'");
			// single quotes are doubled to stay inside the PowerShell string literal
			sb.append(service != null ? service.replace("'", "''") : service);
			sb.append("'");
		}
		sb.append(")");
		return sb;
	}

	private static void parseLine(String line, JSONArray resultArray) {
		// The property is a run of letters, then optional spaces, then ": ", then the value. For
		// example, "Error  : x" gives Error and x, and "Status : Running" gives Status and
		// Running. Lines that don't match are dropped.
		Matcher m = Pattern.compile("^([a-zA-Z]+) *: (.*)$").matcher(line);

		if (m.find()) {
			String property = m.group(1);
			String value = m.group(2);

			// A Service property starts a new object. Every later property goes into the most
			// recently added object, and a repeated property in one record overwrites the earlier
			// value.
			if ("Service".equals(property)) {
				resultArray.put(new JSONObject());
			}
			JSONObject o = resultArray.getJSONObject(resultArray.length() - 1);
			o.put(property, value);
		}
	}

	public static String buildCommandGetStatus(String[] services) {
		StringBuilder sb = buildServiceArray(services);
		// For each name, this prints the Service line, the get-service result shown as Name and
		// Status lines, and then Error and Code lines drawn from any error captured in locErr.
		sb.append(
				"|foreach{'Service: '+$_;get-service -Name $_ -ErrorAction SilentlyContinue -ErrorVariable locErr;'Error  : '+$locErr[0].Exception.Message;'Code   : '+$locErr[0].Exception.InnerException.InnerException.NativeErrorCode}|Format-List -Property ('Name','Status')");
		return sb.toString();
	}

	public static String buildCommandStartService(String[] services) {
		StringBuilder sb = buildServiceArray(services);
		sb.append(
				"|foreach{'Service: '+$_;start-service -Name $_ -ErrorAction SilentlyContinue -ErrorVariable locErr;'Error  : '+$locErr[0].Exception.Message;'Code   : '+$locErr[0].Exception.InnerException.InnerException.NativeErrorCode}|Format-List");
		return sb.toString();
	}

	public static String buildCommandRestartService(String[] services) {
		StringBuilder sb = buildServiceArray(services);
		sb.append(
				"|foreach{'Service: '+$_;restart-service -Name $_ -ErrorAction SilentlyContinue -ErrorVariable locErr;'Error  : '+$locErr[0].Exception.Message;'Code   : '+$locErr[0].Exception.InnerException.InnerException.NativeErrorCode}|Format-List");
		return sb.toString();
	}

	public static JSONArray parseResultDocument(List<String> lines) {
		JSONArray resultArray = new JSONArray();

		for (String line : lines) {
			parseLine(line, resultArray);
		}

		return resultArray;
	}

	/**
	 * The output lines are appended to the caller's list: all of stdout first, then all of stderr.
	 * The process exit code is returned.
	 */
	public static int performPowershellCommand(List<String> result, String pCommand) throws IOException {
		logger.info(String.format("+performPowershellCommand|%s", pCommand));

		String powershellPath = "powershell";
		Process powerShellProcess;
		try {
			// It first tries powershell from the PATH. If starting it throws IOException, it
			// retries with the standard path under the WINDIR environment variable.
			powerShellProcess = rawPerformPowershellCommand(powershellPath, pCommand);
		} catch (IOException ioe) {
			powershellPath = Paths.get(System.getenv("WINDIR"))
					.resolve("System32/WindowsPowerShell/v1.0/powershell.exe").toAbsolutePath().toString();
			powerShellProcess = rawPerformPowershellCommand(powershellPath, pCommand);
		}

		logger.info(String.format("powershell isAlive %s", powerShellProcess.isAlive()));
		// Closing standard input means PowerShell will not wait for input that never comes.
		powerShellProcess.getOutputStream().close();

		// Handle normal output of powershell
		String line;
		logger.info("Standard Output:");
		// Stdout is read to its end before stderr is opened, so the two streams' lines are never
		// interleaved in the result.
		BufferedReader stdout = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
		try {
			while ((line = stdout.readLine()) != null) {
				result.add(line);
			}
		} finally {
			stdout.close();
		}

		// Handle error output of powershell
		logger.info("Standard Error:");
		BufferedReader stderr = new BufferedReader(new InputStreamReader(powerShellProcess.getErrorStream()));
		try {
			while ((line = stderr.readLine()) != null) {
				result.add(line);
			}
		} finally {
			stderr.close();
		}

		// Standard process end protocol
		int exitValue = powerShellProcess.onExit().join().exitValue();
		logPowershellOutput(exitValue, result); // Log output

		logger.info(String.format("-performPowershellCommand|%d", exitValue));
		return exitValue;
	}

	private static Process rawPerformPowershellCommand(String powershellPath, String pCommand) throws IOException {
		// The executable path and the command are each wrapped in double quotes and passed after
		// -command. For example: "powershell" -command "('a')|foreach{...}".
		String command = String.format("\"%s\" -command \"%s\"", powershellPath, pCommand);
		return Runtime.getRuntime().exec(command);
	}

	private static void logPowershellOutput(int exitValue, List<String> lines) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String line : lines) {
			stringBuilder.append(line);
			stringBuilder.append("\n");

		}
		logger.debug("powershell output {}", exitValue);
		logger.debug(stringBuilder.toString());
	}

	/**
	 * Each parsed record is wrapped in a GetStatusResultAdaptor. Records whose status is anything
	 * other than exactly Running are kept, keyed by service name, so a later duplicate name
	 * replaces the earlier one.
	 */
	public static Map<String, GetStatusResultAdaptor> filterUnstartedServices(JSONArray getStatusResultArray) {
		Map<String, GetStatusResultAdaptor> result = new HashMap<>();

		for (int i = 0; i < getStatusResultArray.length(); i++) {
			JSONObject obj = getStatusResultArray.getJSONObject(i);
			GetStatusResultAdaptor getStatusResultAdaptor = new GetStatusResultAdaptor(obj);
			String status = getStatusResultAdaptor.getStatus();
			if (!"Running".equals(status)) {
				result.put(getStatusResultAdaptor.getService(), getStatusResultAdaptor);
			}
		}
		return result;
	}
}
