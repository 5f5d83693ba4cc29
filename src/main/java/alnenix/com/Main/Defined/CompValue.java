/*
 * Reads comp_id and value from JSON; absent keys leave 0, and a failure is only printed.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class CompValue {
	public int comp_id;
	public int value;



	CompValue(JSONObject json) {		
		try {
			if (json.has("comp_id"))
				comp_id = json.getInt("comp_id");
			if (json.has("value"))
				value = json.getInt("value");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
