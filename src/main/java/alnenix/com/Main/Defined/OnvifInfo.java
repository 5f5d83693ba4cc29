package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class OnvifInfo
{
	String type;
	String url;
	String version;

	public OnvifInfo() {
	}
	
	public OnvifInfo(JSONObject re_json)
	{
		try
		{
			if(re_json.has("type"))
			{
				type= re_json.getString("type");
			}
			if (re_json.has("url")) {
				url = re_json.getString("url");
				try {
					// keep only the part starting at "http://" and strip spaces
					String[] result = url.split("http://");
					url = "http://"+result[1].replace(" ","");
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			if(re_json.has("version"))
			{
				version= re_json.getString("version");
			}


		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public String getUrl() {
		return url;
	}
}
