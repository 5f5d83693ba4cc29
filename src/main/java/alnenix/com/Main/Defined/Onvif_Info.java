/*
 * Reads port, url and a nested media object from JSON. Any key that is missing leaves its default:
 * 0, "" or an empty Media.
 */
package alnenix.com.Main.Defined;

import org.json.JSONException;
import org.json.JSONObject;

public class Onvif_Info {

	public int port = 0;
	public String url = "";
	private Media media = new Media();
	
	public Onvif_Info() {
	}
	
	public Onvif_Info(JSONObject re_json)
	{
		try
		{
			if(re_json.has("port"))
			{
				port= re_json.getInt("port");
			}
			if(re_json.has("url"))
			{
				url = re_json.getString("url");
			}
			if(re_json.has("media"))
			{
				JSONObject mediaJson = re_json.getJSONObject("media");
				media = new Media(mediaJson);
			}


		}
		catch (JSONException e)
		{
			// A type error stops parsing here, so the fields read before it keep their values.
			e.printStackTrace();
		}
	}

	public Media getMedia() {
		return media;
	}
}
