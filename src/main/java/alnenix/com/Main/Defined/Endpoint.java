/*
 * Holds a bit address, endpoint and node id read from JSON; the empty constructor and any absent
 * key leave 0, and parse failures are printed.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class Endpoint {

	public int bit_address = 0;
	public int endpoint = 0;
	public int node_id = 0;	

	public Endpoint() {

	}
	
	public Endpoint(JSONObject json) {
		try {
			if (json.has("bit_address"))
				bit_address  = json.getInt("bit_address"); 
			if (json.has("endpoint"))
				endpoint = json.getInt("endpoint");
			if (json.has("node_id"))
				node_id = json.getInt("node_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
