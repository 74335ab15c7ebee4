package cg.cz.warmup;

import org.json.JSONObject;

/**
 * One service of the array that PowershellCommand.parseResultDocument makes of get-service's output
 */
public class GetStatusResultAdaptor {

	private final JSONObject getStatusResult;

	public GetStatusResultAdaptor(JSONObject getStatusResult) {
		this.getStatusResult = getStatusResult;
	}

	/**
	 * Null when the key is absent: an entry with only Code has no Status.
	 */
	public String getService() {
		return getStatusResult.optString("Service", null);
	}

	public String getStatus() {
		return getStatusResult.optString("Status", null);
	}

}
