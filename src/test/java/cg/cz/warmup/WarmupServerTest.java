/*
 * Drives processRequest as the servlet would, checking the HTTP status and the per-service JSON
 * for status, start and restart. Services come from the sample server tree, and their states live
 * in files under the POWERSHELL_STATE folder. Each test clears that folder first, so no test
 * depends on another's starts.
 */
package cg.cz.warmup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cg.cz.Auth2.CgmserverPathResolver;
import cg.cz.support.WarPathResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs WarmupServer as WarmupServlet does, over the sample CGM server in stubs/cgmserver, with the PowerShell
 * stand-in of stubs/powershell on PATH (see pom.xml)
 */
public class WarmupServerTest {

	/**
	 * Shared by every resolver that request creates, so a test can change the web app path before
	 * it makes its requests.
	 */
	private final WarPathResolver warPathResolver = new WarPathResolver();

	/**
	 * HTTP status of the latest processRequest call made through request.
	 */
	private int status;

	@Before
	public void resetServiceStates() {
		// POWERSHELL_STATE must be set, because a null path makes the File constructor throw.
		File state = new File(System.getenv("POWERSHELL_STATE"));
		File[] files = state.listFiles();
		// listFiles gives null when the folder is absent, and the loop then runs zero times; files
		// are deleted first because delete fails on a folder that is not empty.
		for (File file : (files != null) ? files : new File[0]) {
			file.delete();
		}
		state.delete();
		// The resolver climbs from warmup through core to bin, so the root is the absolute
		// stubs/cgmserver folder.
		warPathResolver.setWarPath(new File("stubs/cgmserver/bin/core/warmup").getAbsolutePath());
	}

	/**
	 * A null body sends no input stream, so the installed services are used; results are keyed by
	 * Service, so a duplicate name keeps only its last entry.
	 */
	private Map<String, JSONObject> request(String servletPath, String body) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream input = (body != null) ? new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)) : null;
		status = WarmupServer.processRequest(servletPath, output, new CgmserverPathResolver(warPathResolver), input);
		Map<String, JSONObject> services = new HashMap<>();
		JSONArray result = new JSONArray(output.toString(StandardCharsets.UTF_8));
		for (int i = 0; i < result.length(); i++) {
			services.put(result.getJSONObject(i).getString("Service"), result.getJSONObject(i));
		}
		return services;
	}

	@Test
	public void statusOfInstalledServices() throws IOException {
		Map<String, JSONObject> services = request("/status", null);
		assertEquals(200, status);
		// Three services are installed, and cgm.lab gets an entry with a Code but no Status.
		assertEquals(3, services.size());
		assertEquals("Running", services.get("cgm.servercore").getString("Status"));
		assertEquals("Stopped", services.get("cgm.postgres").getString("Status"));
		assertEquals("", services.get("cgm.postgres").getString("Error"));
		assertFalse(services.get("cgm.lab").has("Status"));
		assertEquals("1060", services.get("cgm.lab").getString("Code"));
	}

	@Test
	public void startOnlyWhatIsNotRunning() throws IOException {
		Map<String, JSONObject> started = request("/start", null);
		assertEquals(200, status);
		// cgm.servercore already runs, so only cgm.postgres and cgm.lab are started; afterwards
		// cgm.lab is the only one left to start.
		assertEquals(2, started.size());
		assertEquals("", started.get("cgm.postgres").getString("Error"));
		assertEquals("1060", started.get("cgm.lab").getString("Code"));
		assertEquals("Running", request("/status", null).get("cgm.postgres").getString("Status"));
		assertEquals(1, request("/start", null).size());
	}

	@Test
	public void restartEveryInstalledService() throws IOException {
		Map<String, JSONObject> restarted = request("/restart", null);
		assertEquals(200, status);
		assertEquals(3, restarted.size());
		assertEquals("", restarted.get("cgm.postgres").getString("Error"));
	}

	@Test
	public void postActsOnTheNamedServices() throws IOException {
		// Named services need not be installed, and a name with a single quote still gets its own
		// entry.
		Map<String, JSONObject> started = request("/start", "[\"cgm.postgres\",\"cgm.o'x\"]");
		assertEquals(200, status);
		assertEquals(2, started.size());
		assertEquals("", started.get("cgm.postgres").getString("Error"));
		assertEquals("1060", started.get("cgm.o'x").getString("Code"));
	}

	@Test
	public void nothingInstalledOutsideBin() throws IOException {
		// With no bin ancestor the resolver gives null, and the request is expected to return an
		// empty array with 200.
		warPathResolver.setWarPath("/webapps/warmup");
		assertTrue(request("/status", null).isEmpty());
		assertEquals(200, status);
	}

	@Test
	public void unknownPathIsNotFound() throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		assertEquals(404, WarmupServer.processRequest("/warmup", output, new CgmserverPathResolver(warPathResolver), null));
		assertEquals(0, output.size());
	}
}
