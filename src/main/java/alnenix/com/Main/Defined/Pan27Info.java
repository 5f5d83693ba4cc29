/*
 * Holds settings parsed from JSON: two int arrays, curtain_sec and key_type, and two modbus ints.
 * Each is read only if its key is present.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pan27Info
{

	public int curtain_sec[] ;

	public int key_type[];

	public int modbus_addr;

	public int modbus_is_slave;

	public Pan27Info() {
		curtain_sec = new int[0];
		key_type = new int[0];
		modbus_addr = 0;
		modbus_is_slave = 0;
	}

	public Pan27Info(JSONObject re_json)
	{
		// The defaults are set before parsing, so a failure still leaves non-null empty arrays and
		// zeros.
		curtain_sec = new int[0];
		key_type = new int[0];
		modbus_addr = 0;
		modbus_is_slave = 0;

		try
		{
			if(re_json.has("curtain_sec"))
			{

				JSONArray ar = re_json.getJSONArray("curtain_sec");
				// The values are copied from the JSON array into an int array of the same length.
				// An element that isn't a number throws.
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < ar.length(); i++) {
					list.add(ar.getInt(i));
				}
				curtain_sec = new int[list.size()];
				int j = 0;
				for (Integer val : list) {
					curtain_sec[j] = val.intValue();
					j++;
				}
			}
			if(re_json.has("key_type"))
			{
				JSONArray ar = re_json.getJSONArray("key_type");
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < ar.length(); i++) {
					list.add(ar.getInt(i));
				}
				key_type = new int[list.size()];
				int j = 0;
				for (Integer val : list) {
					key_type[j] = val.intValue();
					j++;
				}
			}
			if(re_json.has("modbus_addr"))
			{
				modbus_addr = re_json.getInt("modbus_addr");
			}

			if(re_json.has("modbus_is_slave"))
			{
				modbus_is_slave = re_json.getInt("modbus_is_slave");
			}
		}
		catch (Exception e)
		{
			// An exception stops parsing. The field being read and every later field keep their
			// defaults, while earlier fields stay parsed.
			e.printStackTrace();
		}
	}
}
