/*
 * Describes one gateway event: integer codes grouped by numeric range for control, interface-card,
 * sensor, door-lock, meter and thermostat events, plus the values handed to a single all-argument
 * constructor. Seven values (time, home id, code, uid, channel id, sequence and data unit) are
 * private and can only be read back through getters; the rest are public fields that callers can
 * read and replace. The static getDate turns a seconds timestamp into a "yyyy/MM/dd HH:mm:ss"
 * string, using the shared Global_Value settings to decide which time zone applies. EventLogger
 * uses that string as the prefix of every log line.
 */
package alnenix.com.Main.Defined;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Event {
		public static final String TAG = "Event";
		
//			<!------------------Version 2 command define------------------------------------>
				public static final int GotControl=5001;
    			public static final int StatusUpdate=5002;
    			public static final int DataUpdate = 5003;
    			public static final int UserDataUpdate=5004;
    			public static final int StatusUpdateV2=5102;
    			public static final int GatewaySirenOn=5005;
    			public static final int GatewaySirenOff=5006;
    			public static final int ZwaveInfoUpdate = 5007;
    			public static final int ZigbeeInfoUpdate = 5200;
    			public static final int Pan27InfoUpdate = 5100;
    			public static final int Notification_type1 = 5008;
    			public static final int Notification_type2 = 5009;
    			
//			<!------------------------------------------------------------------------------>
			
//			<!------------------Interface card state event----------=========================>
				public static final int FoundOneDevice = 1001;
				public static final int IncludedIntoNetwork = 1002;
				public static final int RemovedFromNetwork = 1003;
				public static final int ZwaveDsk = 1007;
				public static final int SystemDisarm = 1009;
				public static final int SystemArm = 1010;
				public static final int SystemPartialArm1 = 1011;
				public static final int SystemPartialArm2 = 1012;
				public static final int SystemPartialArm3 = 1013;
				public static final int SystemPartialArm4 = 1014;
				public static final int SystemPartialArm5 = 1015;
				public static final int SystemReset = 1020;
				
	
				/**
				 * PAN27 add and remove events sit in their own 1040–1041 slot, away from the
				 * generic FoundOneDevice, IncludedIntoNetwork and RemovedFromNetwork codes.
				 */
				public static final int PAN27_DEVICE_ADDED = 1040;
				public static final int PAN27_DEVICE_REMOVED = 1041;
			
//			<!------------------------------------------------------------------------------>			
			
//			< ------------------Sensor event------------------------------------------------>
				public static final int TamperTrigger = 4001;
				public static final int LowBattery = 4002;
				public static final int BatteryReport = 4003;
				public static final int DoorWindowOpen = 4102;
				public static final int DoorWindowClose =4103;
				public static final int SmokeTrigger = 4104;
				public static final int COTrigger = 4105;
				public static final int CO2Trigger = 4106;
				public static final int FloodTrigger = 4107;
				public static final int PIRTrigger = 4101;
				public static final int GlassBreak = 4108;
				public static final int GPIOON = 4109;
				public static final int GPIOOFF = 4110;
				public static final int TemperatureOver = 4111;
				public static final int TemperatureBelow = 4112;
				public static final int IlluminationOver = 4113;
				public static final int IlluminationBelow = 4114;
				public static final int HumidityOver = 4115;
				public static final int HumidityBelow = 4116;
				public static final int RemoteTrigger = 4403; 
				public static final int TriggerOff = 4119;
				
				public static final int PowerOverload = 4120;
				public static final int MeterChanged = 4121;
				public static final int PanicTrigger = 4122;
				public static final int SonicTrigger = 4123;
				public static final int DongleAdded = 4124;
//		   	< ------------------------------------------------------------------------------>
				public static final int GasTriggered = 4127;
				
		   	/**
		   	 * Within 4005–4020 every odd value reports a lock and the following even value reports
		   	 * the matching unlock by the same method (4005 keypad locked, 4006 keypad unlocked).
		   	 */
		   	public static final int DoorLockStatusUpdate = 4700;
		   	public static final int DoorLockUpdate = 4702;
		   	public static final int DOORLOCK_KEYPAD_LOCKED = 4005;
		   	public static final int DOORLOCK_KEYPAD_UNLOCKED = 4006;
		   	public static final int DOORLOCK_RF_LOCKED = 4007;
		   	public static final int DOORLOCK_RF_UNLOCKED = 4008;
		   	public static final int DOORLOCK_MANUAL_LOCKED = 4009;
		   	public static final int DOORLOCK_MANUAL_UNLOCKED = 4010;
		   	public static final int DOORLOCK_AUTO_LOCKED = 4011;
		   	public static final int DOORLOCK_AUTO_UNLOCKED = 4012;
		   	public static final int DOORLOCK_CARD_LOCKED = 4013;
		   	public static final int DOORLOCK_CARD_UNLOCKED = 4014;
		   	public static final int DOORLOCK_ONE_TOUCH_LOCKED = 4015;
		   	public static final int DOORLOCK_ONE_TOUCH_UNLOCKED = 4016;
		   	public static final int DOORLOCK_FINGERPRINT_LOCKED = 4017;
		   	public static final int DOORLOCK_FINGERPRINT_UNLOCKED = 4018;
		   	public static final int DOORLOCK_LOCKED_REPORT_TO_GET_CMD = 4019;
		   	public static final int DOORLOCK_UNLOCKED_REPORT_TO_GET_CMD = 4020;
		   	
		   	/**
		   	 * Status codes for a single user-code slot on a door lock.
		   	 */
		   	public static final int DOORLOCK_USERCODE_AVAILABLE = 4030;
		   	public static final int DOORLOCK_USERCODE_OCCUPIED = 4031;
		   	public static final int DOORLOCK_USERCODE_RSV_BY_ADMIN = 4032;
		   	public static final int DOORLOCK_USERCODE_STATUS_NOT_AVAILABLE = 4033;
		   	
		   	/**
		   	 * Results come in success/fail pairs, with success on the even value and failure on
		   	 * the odd one: 4034/4035 set, 4036/4037 clear all, 4038/4039 clear one.
		   	 */
		   	public static final int DOORLOCK_SET_USERCODE_SUCCESS = 4034;
		   	public static final int DOORLOCK_SET_USERCODE_FAIL = 4035;
		   	public static final int DOORLOCK_CLEAR_ALL_USERCODE_SUCCESS = 4036;
		   	public static final int DOORLOCK_CLEAR_ALL_USERCODE_FAIL = 4037;
		   	public static final int DOORLOCK_CLEAR_USERCODE_SUCCESS = 4038;
		   	public static final int DOORLOCK_CLEAR_USERCODE_FAIL = 4039;
		   	
		   	
		   	/**
		   	 * ZwaveError and ZwaveCarsh take the adjacent codes 4208 and 4209.
		   	 */
		   	public static final int ZwaveError = 4208;
		   	public static final int ZwaveCarsh = 4209;
		   	
//			< ------------------sensor meter event------------------------------------------>  	
				public static final int TemperatureReport =4801;
				public static final int IlluminationReport = 4802;
				public static final int HumidityReport = 4803;
				public static final int MeterReport =4804;
				public static final int CO2Report =4805;
				public static final int VOCReport=4806;
				public static final int UVupdate=4807;
//    		< ------------------------------------------------------------------------------>
    		
		   	public static final int ThermostatFan = 4901;
		   	public static final int ThermostatMode = 4902;
		   	public static final int ThermostatTemperature = 4903;
    			
    	    	
		   	/**
		   	 * Defaults to 0, but the constructor always overwrites it with its zigbee_switch_color
		   	 * argument.
		   	 */
		   	public long zigbee_switch_color = 0;
    			
    			/**
    			 * Returns seconds since the epoch; getDate multiplies this value by 1000 before
    			 * formatting.
    			 */
    			public long getTime() {
    				return time;
    			}

				public int getUid() {
					return uid;
				}

				public int getBattery() {
					return battery;
				}

				public int getChid() {
					return chid;
				}

				public int getCode() {
					return code;
				}

				public int getSeq() {
					return seq;
				}

				/**
				 * These public fields are set by the constructor and can be replaced later by any
				 * holder of the event.
				 */
				public Meter meter;
    			public SwitchColor switchColor;
    			public int functype;
    			public int basicvalue;
    			public int sensorvalue;
    			
    			public String getHome_id() {
					return home_id;
				}
    			
				public int getDataUnit() {
					return dataUnit;
				}
				
				public int Dim_ON_Value;
				
				
				private long time; // seconds since epoch
				/**
				 * The "" default never survives construction, because the constructor assigns
				 * whatever home_id it is given, null included.
				 */
				private String home_id = "";
				private int code;
				private int uid;
				private int chid;
    			private int seq;
    			private int dataUnit;
    			
				public int battery = 0;
				
				public SwitchColor getSwitchColor() {
					return this.switchColor;
				}
				
				/**
				 * Public and also exposed through a getter, so callers can both read and overwrite
				 * it.
				 */
				public long Scene_schedule_time = 0;
				public long getScene_schedule_time() {
					return Scene_schedule_time;
				}
				
    			/**
    			 * All sixteen arguments are positional, and ten of them are ints (uid, chid,
    			 * functype, basicvalue, sensorvalue, code, seq, dataUnit, dim_ON_Value, battery),
    			 * so swapping two of them still compiles.
    			 */
    			public Event(long time, int uid, int chid, int functype, int basicvalue, int sensorvalue, int code, int seq,int dataUnit, Meter meter, SwitchColor switchColor, int dim_ON_Value,String home_id,int battery,long zigbee_switch_color,long Scene_schedule_time){
    				this.time = time;
    				this.uid = uid;
    				this.chid = chid;
    				this.functype = functype;
    				this.basicvalue = basicvalue;
    				this.sensorvalue = sensorvalue;
    				this.code = code;
    				this. seq = seq;
    				this.dataUnit = dataUnit;
    				this.meter = meter;
    				this.switchColor = switchColor;
    				this.Dim_ON_Value = dim_ON_Value;
    				this.home_id = home_id;
    				this.battery = battery;
    				this.zigbee_switch_color = zigbee_switch_color;
    				this.Scene_schedule_time = Scene_schedule_time;
    			}
    			
    			/**
    			 * Builds a fresh SimpleDateFormat on each call, so calls share no formatter state;
    			 * outside gateway time mode the device's default zone applies. The pattern always
    			 * yields 19 characters, for example "1970/01/01 00:00:00" for 0 in GMT, which is
    			 * the prefix length EventLogger compares.
    			 */
    			public static String getDate(long timeSeconds){
    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    				if(Global_Value.useGatewayTimeMode) {
    					try {
        					// A null or empty zone string leaves the formatter on the device's
        					// default zone even in gateway time mode.
        					if(Global_Value.timezoneString != null && !Global_Value.timezoneString.isEmpty()) {
        						// Zone names starting with "Indian" other than "Indian/" region ids
        						// are not passed through; they get a fixed offset instead.
        						if(!Global_Value.timezoneString.startsWith("Indian") || Global_Value.timezoneString.startsWith("Indian/")) {
            						// TimeZone.getTimeZone returns GMT for an id it does not
            						// recognise, so an unknown zone string formats in GMT instead
            						// of throwing.
            						sdf.setTimeZone(TimeZone.getTimeZone(Global_Value.timezoneString));
            					}
        						else {
        							// A fixed +05:30 offset, with no daylight-saving rules.
        							TimeZone tz=TimeZone.getTimeZone("GMT+0530");
        							sdf.setTimeZone(tz);
        						}
        					}
    					}catch(Exception e) {
    						e.printStackTrace();
    					}
    				}
    				
    				// Multiplication is done in long arithmetic, so timestamps beyond the int
    				// range do not overflow here.
    				Date date = new Date(timeSeconds*1000);
    				return sdf.format(date);
    			}
}
