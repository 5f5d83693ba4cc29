/*
 * Holds gateway settings parsed from a JSON object, each starting from a default that is replaced
 * only when its key is present. A single try wraps every read, so the first read that throws ends
 * parsing: fields read earlier keep their parsed values and later ones keep their defaults. The
 * nested Mac holds the ethernet and wifi addresses and parses its own sub-object the same way.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class GatewayData {
	public int swversion = 0;
	public String platform = "";
	public Mac MAC = new Mac();
	public String astclock_lon = "";
	public String astclock_lat = "";
	public int timezone = 0;
	public String wifimode = "";
	public String socketaddr = "";
	public int socketport = 0;
	public int enablelock = 0;
	public String SUpwd = "";
	public int checkbox = 0;
	public int checkbox2 = 0;
	public int doscenemode = 0;
	public int enableastclock = 0;
	public int buildinsiren = 0;
	/*
	 * sunrise_time: sunrise time of the day
	 * sunset_time: sunset time of the day
	 */
	public Long sunrise_time = 0L;
	public Long sunset_time = 0L;
	
	public GatewayData() {
		
	}
	
	/**
	 * Keys are read in declaration order, so a "timezone" value that getInt cannot convert leaves
	 * wifimode, socketaddr and every later field at their defaults.
	 */
	public GatewayData(JSONObject gatewayObject) {
		try  {
			if (gatewayObject.has("swversion")) {
				swversion = gatewayObject.getInt("swversion");
			}
			
			if (gatewayObject.has("platform")) {
				platform = gatewayObject.getString("platform");
			}
			
			if (gatewayObject.has("MAC")) {
				// Mac catches its own parse errors, so a bad MAC object yields empty strings
				// without stopping the outer parse.
				MAC = new Mac(gatewayObject.getJSONObject("MAC"));
			}
			
			if (gatewayObject.has("astclock_lon")) {
				astclock_lon = gatewayObject.getString("astclock_lon");
			}
			
			if (gatewayObject.has("astclock_lat")) {
				astclock_lat = gatewayObject.getString("astclock_lat");
			}
			
			if (gatewayObject.has("timezone")) {
				timezone = gatewayObject.getInt("timezone");
			}
			
			if (gatewayObject.has("wifimode")) {
				wifimode = gatewayObject.getString("wifimode");
			}
			
			if (gatewayObject.has("socketaddr")) {
				socketaddr = gatewayObject.getString("socketaddr");
			}
			
			if (gatewayObject.has("socketport")) {
				socketport = gatewayObject.getInt("socketport");
			}
			
			if (gatewayObject.has("enablelock")) {
				enablelock = gatewayObject.getInt("enablelock");
			}
			
			if (gatewayObject.has("SUpwd")) {
				SUpwd = gatewayObject.getString("SUpwd");
			}
			
			if (gatewayObject.has("checkbox")) {
				checkbox = gatewayObject.getInt("checkbox");
			}
			
			if (gatewayObject.has("checkbox2")) {
				checkbox2 = gatewayObject.getInt("checkbox2");
			}
			
			if (gatewayObject.has("doscenemode")) {
				doscenemode = gatewayObject.getInt("doscenemode");
			}
			
			if (gatewayObject.has("enableastclock")) {
				enableastclock = gatewayObject.getInt("enableastclock");
			}
			
			if (gatewayObject.has("buildinsiren")) {
				buildinsiren = gatewayObject.getInt("buildinsiren");
			}
			
			if (gatewayObject.has("sunrise_time")) {
				// getLong returns a primitive, which is autoboxed into the Long field.
				sunrise_time = gatewayObject.getLong("sunrise_time");
			}
			
			if (gatewayObject.has("sunset_time")) {
				sunset_time = gatewayObject.getLong("sunset_time");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mac is a non-static inner class, so each instance is tied to an enclosing GatewayData and
	 * cannot be created without one.
	 */
	class Mac {
		public String eth = "";
		public String wifi = "";

		public Mac() {

		}

		public Mac(JSONObject macObject) {
			try {
				if (macObject.has("eth")) {
					eth = macObject.getString("eth");
				}

				if (macObject.has("wifi")) {
					wifi = macObject.getString("wifi");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
