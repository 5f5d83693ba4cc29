/*
 * Describes one interface card: its protocol code, uid, version, home id, name and the devices
 * behind it. The JSON constructor fills these fields, and the getSensor overloads search the
 * device list, by interface uid or by home id, for a device and channel, returning a new Sensor
 * that wraps them or null. clone copies only the field references, so a clone shares its devices
 * list with the original.
 */
package alnenix.com.Main.Defined;

import android.content.Context;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Interface implements Cloneable{
		public int protocol;
		public int uid;
		public String version;
		public String home_id = "";
		public String devname = "";
		
		/**
		 * Onvif is 11 rather than following PAN27's 4.
		 */
		public static final int ZWAVE=1;
		public static final int WIFI=2;
		public static final int ZIGBEE=3;
		public static final int PAN27=4;
		public static final int Onvif=11;
		
		public LinkedList<Device> devices = new LinkedList<Device>();
		
		public Interface(){
		}
		
		public Interface(int protocol){
			this.protocol = protocol;
		}
		
		public Interface(String home_id){
			this.home_id = home_id;
		}
		
		public Interface(String home_id,int protocol){
			this.home_id = home_id;
			this.protocol = protocol;
		}
		
		public Interface(String home_id,int protocol,int uid){
			this.home_id = home_id;
			this.protocol = protocol;
			this.uid = uid;
		}
		
		/**
		 * The home id is taken from zwave.homeid, then home_id, then homeid, and the last key
		 * present wins: zwave.homeid "A" with homeid "B" gives "B".
		 */
		public Interface(JSONObject  itfc_info){
				try{
					if( itfc_info.has("protocol") ) this.protocol = itfc_info.getInt("protocol");
					if( itfc_info.has("uid") ) this.uid = itfc_info.getInt("uid");
					if( itfc_info.has("version") ) this.version = itfc_info.getString("version");
					if( itfc_info.has("zwave") ){
			   			JSONObject itfc_zwave_info = itfc_info.getJSONObject("zwave");
			   			if( itfc_zwave_info.has("homeid") ) this.home_id = itfc_zwave_info.getString("homeid");
			   		}
					if( itfc_info.has("home_id") )this.home_id = itfc_info.getString("home_id");
					if( itfc_info.has("homeid") )this.home_id = itfc_info.getString("homeid");
					if( itfc_info.has("devname") )this.devname = itfc_info.getString("devname");
					
				}catch(JSONException e){
					e.printStackTrace();
				}	
		}
		
		/**
		 * Object.clone copies field references only, so devices added to the clone's list also
		 * appear in the original.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException{
			return (Interface)super.clone();
		}

		/**
		 * Builds a Sensor for each channel in turn and returns the first whose functype is
		 * nonzero, skipping channels with functype 0. If no channel of a matching device
		 * qualifies, the search moves on to later devices with the same uid.
		 */
		public Sensor getSensor(Context ctx, int itfc_uid, int dev_uid) {
			if(uid == itfc_uid){
				for (Device device : devices) {
					if(device.uid == dev_uid){
						
						for (int i = 0; i < device.channels.size(); i ++) {
							Sensor sensor = new Sensor(ctx, this, device.channels.get(i), device);
							if( sensor.getChannel().functype != 0 ){
								return sensor;
							}
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Returns the first channel whose chid matches exactly, or null when the interface uid,
		 * device uid or channel id does not match.
		 */
		public Sensor getSensor(Context ctx, int itfc_uid, int dev_uid, int ch_id) {
			if(uid == itfc_uid){
				for (Device device : devices) {
					if(device.uid == dev_uid){
						for (Channel channel : device.channels) {
							if(channel.chid == ch_id){
								Sensor sensor = new Sensor(ctx, this, channel, device);
								return sensor;
							}
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Matches on the home id string instead of the uid, so an interface parsed without a home
		 * id matches only an empty-string argument, and a null argument never matches.
		 */
		public Sensor getSensor(Context ctx, String from_node_homeid, int dev_uid, int ch_id) {
			if(home_id.equals(from_node_homeid)){
				for(Device device : devices){
					if(device.uid == dev_uid){
						for(Channel channel : device.channels){
							if(channel.chid == ch_id){
								Sensor sensor = new Sensor(ctx, this, channel, device);
								return sensor;
							}
						}
					}
				}
			}
			return null;
		}
}
