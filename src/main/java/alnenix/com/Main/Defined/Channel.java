/*
 * Holds one device channel's state: function type, values, sensor readings, meter, switch color
 * and heartbeat times. Each constructor first applies the same defaults, then fills in what it is
 * given; the JSON constructor reads each key only when it is present. clone makes a shallow copy,
 * so the Meter and SwitchColor objects stay shared with the original.
 */
package alnenix.com.Main.Defined;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Channel implements Cloneable {
   public Meter meter;
   /**
    * Milliseconds: the JSON and timed constructors both multiply incoming seconds by 1000, so 60
    * becomes 60000.
    */
   public Long lastbeattime_utc;
   /**
    * The timed constructor formats it as yyyy-MM-dd HH:mm:ss in the default time zone; JSON input
    * stores it as given.
    */
   public String lastbeattime;
   public String name;
   /**
    * Set together with name from the JSON name key; empty otherwise.
    */
   public String onvifName;
   public Long response_time;
   /**
    * Read from its own JSON key, separately from lastbeattime.
    */
   public String astbeattime;
   public int basicvalue;
   public int functype;
   public int lowbattnotify;
   public int mainscene;
   public int chid;
   public int sensorvalue;
   public int sensorunit;
   public int sensorstate;
   public int ctrltype;
   public int mutichannelassociation;
   public int Dim_ON_Value;
   public int switch_all;
   public int curtain_logic;
   public SwitchColor switchColor;
   public long zigbee_switch_color;
   public int tampernotify;
   /**
    * Applies only the defaults and the function type; basicvalue and the other ints stay 0.
    */
   public Channel(int functype) {
      this.meter = new Meter();
      this.lastbeattime_utc = Long.valueOf(0);
      this.curtain_logic = 0;
      this.switchColor = new SwitchColor();
      this.response_time = Long.valueOf(0);
      this.zigbee_switch_color = 0;
      this.onvifName = "";
      
      this.functype = functype;
   }

   public Channel(int functype, int basicvalue) {
      this.meter = new Meter();
      this.lastbeattime_utc = Long.valueOf(0);
      this.curtain_logic = 0;
      this.switchColor = new SwitchColor();
      this.response_time = Long.valueOf(0);
      this.zigbee_switch_color = 0;
      this.onvifName = "";
      
      this.functype = functype;
      this.basicvalue = basicvalue;
   }

   /**
    * lastbeattime is in seconds; the meter and switchColor passed in replace the fresh defaults as
    * the same objects, not copies.
    */
   public Channel(int functype, Meter meter, long lastbeattime, SwitchColor switchColor) {
      this.meter = new Meter();
      this.lastbeattime_utc = Long.valueOf(0);
      this.curtain_logic = 0;
      this.switchColor = new SwitchColor();
      this.response_time = Long.valueOf(0);
      this.zigbee_switch_color = 0;
      this.onvifName = "";
      
      this.functype = functype;
      this.meter = meter;
      this.lastbeattime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastbeattime * 1000L));
      this.lastbeattime_utc = lastbeattime*1000L;
      this.switchColor = switchColor;
   }

   /**
    * All reads share one try block, so a key with the wrong type aborts the rest: earlier fields
    * keep their parsed values, later ones keep their defaults, and the error is only printed.
    * functype stays 0 unless its key is present.
    */
   public Channel(JSONObject object) {   
      this.meter = new Meter();
      this.lastbeattime_utc = Long.valueOf(0);
      this.curtain_logic = 0;
      this.switchColor = new SwitchColor();
      this.response_time = Long.valueOf(0);
      this.zigbee_switch_color = 0;
      this.onvifName = "";
      
      try {
         if (object.has("mainscene")) {
            this.mainscene = object.getInt("mainscene");
         }

         if (object.has("lowbattnotify")) {
            this.lowbattnotify = object.getInt("lowbattnotify");
         }

         if (object.has("tampernotify")) {
            this.tampernotify = object.getInt("tampernotify");
         }

         if (object.has("meter")) {
            this.meter = new Meter(object.getJSONObject("meter"));
         }

         if (object.has("chid")) {
            this.chid = object.getInt("chid");
         }

         if (object.has("name")) {
            // The name key fills both name and onvifName.
            this.onvifName = this.name = object.getString("name");
         }

         if (object.has("astbeattime")) {
            this.astbeattime = object.getString("astbeattime");
         }

         if (object.has("basicvalue")) {
            this.basicvalue = object.getInt("basicvalue");
         }

         if (object.has("functype")) {
            this.functype = object.getInt("functype");
         }

         if (object.has("sensorvalue")) {
            this.sensorvalue = object.getInt("sensorvalue");
         }

         if (object.has("sensorunit")) {
            this.sensorunit = object.getInt("sensorunit");
         }

         if (object.has("sensorstate")) {
            this.sensorstate = object.getInt("sensorstate");
         }

         if (object.has("lastbeattime")) {
            this.lastbeattime = object.getString("lastbeattime");
         }
         if (object.has("lastbeattime_utc")) {
            // Converted from seconds to milliseconds here, unlike response_time below, which is
            // stored as read.
            this.lastbeattime_utc = object.getLong("lastbeattime_utc") * 1000L;
         }
         if (object.has("ctrltype")) {
            this.ctrltype = object.getInt("ctrltype");
         }

         if (object.has("mutichannelassociation")) {
            this.mutichannelassociation = object.getInt("mutichannelassociation");
         }

         if (object.has("Dim_ON_Value")) {
            this.Dim_ON_Value = object.getInt("Dim_ON_Value");
         }

         if (object.has("switch_color")) {
            this.switchColor = new SwitchColor(object.getJSONObject("switch_color"));
         }
         if (object.has("switch_all")) {
            this.switch_all = object.getInt("switch_all");
         }

         if (object.has("curtain_logic")) {
            this.curtain_logic = object.getInt("curtain_logic");
         }
         if (object.has("response_time")) {
            this.response_time = object.getLong("response_time");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Object.clone copies each field as it is, so the copy shares meter and switchColor with the
    * original, and a change to either shows in both.
    */
   public Object clone() throws CloneNotSupportedException {
      return (Channel) super.clone();
   }
}
