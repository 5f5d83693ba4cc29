/*
 * Reads parameter, size and value from JSON; absent keys keep 0, and a getInt failure is printed
 * and skips the later keys.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class Configuration {
	public int parameter = 0;
	public int size = 0;
	public int value = 0;

	public Configuration(JSONObject json) {
		try {
			if (json.has("parameter"))
				parameter = json.getInt("parameter");
			if (json.has("size"))
				size = json.getInt("size");
			if (json.has("value"))
				value = json.getInt("value");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
