/*
 * Shows a thermostat control screen for the current sensor: twenty temperature buttons split into
 * a cool range and a heat range, on, off and dry buttons, a fan-speed dialog, a learn switch, and
 * collapsible event, info and config panels. onCreateView looks up the views. onActivityCreated
 * then fills the button lists, sizes the layout, links the event log and binds the listeners, in
 * that order. Global_Value.GatewayVersionInt chooses whether each button sends legacy string
 * commands or Z-Wave commands. The shared learnMode flag turns the next button press into a learn
 * configuration value instead of a command, and a local broadcast receiver refreshes the status
 * text while the fragment is resumed.
 */
package app.sensor.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.LoggerListView;

import java.util.ArrayList;

public class ThermostatFragment4 extends SensorDetailFragment{
	/**
	 * The action the status receiver is registered for in onResume; local broadcasts with any
	 * other action do not reach it. The field is not final, so onResume uses whatever value it
	 * holds at registration time.
	 */
	public static String		 FILTER_ACTION = "ThermostatFragment";
	/**
	 * Armed by the learn button. While it is true, the next press of on, off, dry or a temperature
	 * button sends a learn value instead of its command and sets it back to false.
	 * ThermostatButtonClickListener reads and clears it through package access.
	 */
	Boolean learnMode = false;
	private LinearLayout 		 	modeLayout1,
									modeLayout2,
									eventPanel,
									infoPanel,
									configPanel,
									
									infoDetailLayout,
									configDetailLayout,
									eventDetailLayout,
									
			buttonRow0, buttonRow1, buttonRow2, buttonRow3, buttonRow4,
			buttonRow7, buttonRow8, buttonRow9;
	
	/**
	 * Every button that applyLayoutSizes scales: the twenty temperature buttons, then on, off,
	 * auto, dry and learn, 25 in all. The fan mode button is not in this list.
	 */
	private ArrayList<Button>  allButtons = new ArrayList<Button>();
	/**
	 * The twenty temperature buttons. Positions 0 to 9 hold the upperTempButton fields and
	 * positions 10 to 19 the lowerTempButton fields. A position below 10 selects the cool range
	 * and 10 or more the heat range, so this order must not change.
	 */
	ArrayList<Button>  modeButtons = new ArrayList<Button>();
	
	private LoggerListView eventLogView;

	private TextView 		roomText,
							eventText,
							infoText,
							configText,
							coolText,
							heatText;


	private CheckBox		unitCheckBox;
	
	private LinearLayout	detailLayout,configLayout, infoLayout, eventLayout;
	
	private ImageView 		eventToggle,
							infoToggle,
							configToggle;
	
	private ScrollView	    scrollView;
	
	/**
	 * The upper fields are bound to the c19 to c28 ids and the lower fields to h19 to h28. Both
	 * sets receive the same ten temperature labels.
	 */
	private Button 		upperTempButton1,
						upperTempButton2,
						upperTempButton3,
						upperTempButton4,
						upperTempButton5,
						upperTempButton6,
						upperTempButton7,
						upperTempButton8,
						upperTempButton9,
						upperTempButton10,
						lowerTempButton1,
						lowerTempButton2,
						lowerTempButton3,
						lowerTempButton4,
						lowerTempButton5,
						lowerTempButton6,
						lowerTempButton7,
						lowerTempButton8,
						lowerTempButton9,
						lowerTempButton10,
						onButton,
						offButton,
						autoButton,
						dryButton,
						fanModeButton;
	
	Button learnButton;
	
	/**
	 * Fades from 10% to full opacity and back. Their 500 ms durations are set in
	 * onActivityCreated.
	 */
	AlphaAnimation fadeInAnimation  = new AlphaAnimation(0.1f, 1.0f);
	AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.1f);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view=null;
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(com.IN.me.home.automation2015.R.layout.sensor_fragment_thermostat_zxt120, container, false);
		
		modeLayout1 			= (LinearLayout)view.findViewById(R.id.layout1);
		modeLayout2 			= (LinearLayout)view.findViewById(R.id.layout2);
		eventPanel				= (LinearLayout)view.findViewById(R.id.layout3);
		infoPanel				= (LinearLayout)view.findViewById(R.id.layout4);
		configPanel				= (LinearLayout)view.findViewById(R.id.layout5);
		
		// Button Rows
		buttonRow0      		= (LinearLayout)view.findViewById(R.id.layout1_0);
		buttonRow1      		= (LinearLayout)view.findViewById(R.id.layout1_1);
		buttonRow2      		= (LinearLayout)view.findViewById(R.id.layout1_2);
		buttonRow3      		= (LinearLayout)view.findViewById(R.id.layout1_3);
		buttonRow4      		= (LinearLayout)view.findViewById(R.id.layout1_4);
		buttonRow7      		= (LinearLayout)view.findViewById(R.id.layout1_7);
		buttonRow8      		= (LinearLayout)view.findViewById(R.id.layout1_8);
		buttonRow9      		= (LinearLayout)view.findViewById(R.id.layout1_9);
		
		eventLogView 		    = (LoggerListView)view.findViewById(R.id.listView);
		
		roomText                = (TextView)view.findViewById(R.id.text_room);
		eventText               = (TextView)view.findViewById(R.id.text_event);
		infoText                = (TextView)view.findViewById(R.id.text_info);
		configText              = (TextView)view.findViewById(R.id.text_config);
		
		detailLayout 			= (LinearLayout)view.findViewById(R.id.detail_layout);
		eventLayout = (LinearLayout)view.findViewById(R.id.layout_event);
		infoLayout = (LinearLayout)view.findViewById(R.id.layout_info);
		configLayout = (LinearLayout)view.findViewById(R.id.layout_config);
		
		
		eventDetailLayout       = (LinearLayout)view.findViewById(R.id.event_detail);
		infoDetailLayout        = (LinearLayout)view.findViewById(R.id.info_detail);
		configDetailLayout      = (LinearLayout)view.findViewById(R.id.config_detail);
		
		eventToggle             = (ImageView) view.findViewById(R.id.btn_event);
		infoToggle              = (ImageView) view.findViewById(R.id.btn_info);
		configToggle            = (ImageView) view.findViewById(R.id.btn_config);
		
		// This id is read from a different R class than the other views use.
		scrollView              = (ScrollView)view.findViewById(com.zenvivio.libm2m.R.id.scrollView);
		
        coolText                = (TextView)view.findViewById(R.id.cool_text);
        heatText                = (TextView)view.findViewById(R.id.heat_text);
        
        unitCheckBox            = (CheckBox) view.findViewById(R.id.unit_chb);
		
		// For upper buttons, the id suffix 19 to 28 matches the setpoint each one sends: position
		// i sends i + 19.
		upperTempButton1		= (Button) view.findViewById(R.id.c19);
		upperTempButton2		= (Button) view.findViewById(R.id.c20);
		upperTempButton3		= (Button) view.findViewById(R.id.c21);
		upperTempButton4		= (Button) view.findViewById(R.id.c22);
		upperTempButton5		= (Button) view.findViewById(R.id.c23);
		upperTempButton6		= (Button) view.findViewById(R.id.c24);
		upperTempButton7		= (Button) view.findViewById(R.id.c25);
		upperTempButton8		= (Button) view.findViewById(R.id.c26);
		upperTempButton9		= (Button) view.findViewById(R.id.c27);
		upperTempButton10	    = (Button) view.findViewById(R.id.c28);
		
		// For lower buttons the id suffix also runs 19 to 28. Lower button j sits at position 9 +
		// j and sends that position + 9, which equals j + 18 + ... in short the same 19 to 28
		// values as the upper set.
		lowerTempButton1 		= (Button) view.findViewById(R.id.h19);
		lowerTempButton2 		= (Button) view.findViewById(R.id.h20);
		lowerTempButton3 		= (Button) view.findViewById(R.id.h21);
		lowerTempButton4 		= (Button) view.findViewById(R.id.h22);
		lowerTempButton5 		= (Button) view.findViewById(R.id.h23);
		lowerTempButton6 		= (Button) view.findViewById(R.id.h24);
		lowerTempButton7 		= (Button) view.findViewById(R.id.h25);
		lowerTempButton8 		= (Button) view.findViewById(R.id.h26);
		lowerTempButton9 		= (Button) view.findViewById(R.id.h27);
		lowerTempButton10	    = (Button) view.findViewById(R.id.h28);
	
		onButton				= (Button) view.findViewById(R.id.on);
		offButton				= (Button) view.findViewById(R.id.off);
		autoButton 				= (Button) view.findViewById(R.id.auto);
		dryButton 				= (Button) view.findViewById(R.id.dry);
		learnButton				= (Button) view.findViewById(R.id.learn);
		fanModeButton			= (Button) view.findViewById(R.id.fan_mode);
		
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		fadeInAnimation.setDuration(500);
		fadeOutAnimation.setDuration(500);
		
		// Must run before applyLayoutSizes, which scales each entry of allButtons, and before
		// setupListeners4, which binds each entry of modeButtons. If the lists were empty, neither
		// step would reach the temperature buttons.
		collectButtons();
		
		applyLayoutSizes();
		// getCurrentSensor() is dereferenced directly here, so a current sensor with a logger must
		// already be set when the activity is created.
		setupEventLog();
		setupListeners4();
	}
	
	private void setupListeners4() {	
	    // Attached before the setChecked call below, so restoring a stored Fahrenheit choice fires
	    // this listener and relabels the buttons. A CheckBox fires the listener only when its
	    // checked state actually changes.
	    unitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isFahrenheit)
            {
                // Relabels all twenty temperature buttons, then stores the choice so that the next
                // visit restores it.
                setTemperatureLabels(isFahrenheit);
                
                AppPreferences.setThermostatUnit(getActivity(), isFahrenheit);
            }
        });
	    
	    unitCheckBox.setChecked(AppPreferences.isThermostatUnit(getActivity()));
	    
		// Each panel gets its own independent expand and collapse state. The second argument is
		// the part that shows and hides; the third is the outer panel whose background changes.
		bindToggle(infoToggle, infoDetailLayout, infoPanel);
		bindToggle(eventToggle, eventDetailLayout, eventPanel);
		bindToggle(configToggle, configDetailLayout, configPanel);
			
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// v is the scroll view, and the lookup finds the event list inside it. Clearing
				// the flag on the list's parent lets ancestors intercept moves again when a touch
				// starts outside the list. Returning false keeps normal scrolling.
				View ls = v.findViewById(R.id.listView);

				ls.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		
		eventLogView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A touch on the event list stops its ancestors, including the scroll view, from
				// intercepting the gesture, so the list scrolls on its own. Returning false still
				// lets the list handle the event.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		// Runs last in this chain because it binds the temperature buttons, which requires
		// modeButtons to be filled already.
		setupFanAndLearn();
	}
	
	/**
	 * Sizes views through ViewUtil: whole views with scale, backgrounds with scaleBackground, and
	 * fixed sizes for the panels as multiples of ViewUtil.unitSize.
	 */
	private void applyLayoutSizes()
	{
		
		ViewUtil.scale(getActivity(), detailLayout);
		ViewUtil.scaleBackground(getActivity(), modeLayout1);
		ViewUtil.scaleBackground(getActivity(), modeLayout2);
		
		ViewUtil.scaleBackground(getActivity(), eventPanel);
		ViewUtil.scaleBackground(getActivity(), infoPanel);
		ViewUtil.scaleBackground(getActivity(), configPanel);

		ViewUtil.scaleBackground(getActivity(), buttonRow0);
		ViewUtil.scaleBackground(getActivity(), buttonRow1);
		ViewUtil.scaleBackground(getActivity(), buttonRow2);
		ViewUtil.scaleBackground(getActivity(), buttonRow3);
		ViewUtil.scaleBackground(getActivity(), buttonRow4);
		ViewUtil.scaleBackground(getActivity(), buttonRow7);
		ViewUtil.scaleBackground(getActivity(), buttonRow8);
		ViewUtil.scaleBackground(getActivity(), buttonRow9);
		
		
		// Headers take one unit; the event, info and config details take 3, 4.5 and 4 units. The
		// 4.5 product is cast to int, which drops the fraction: with a unit of 33 it gives 148.5,
		// which becomes 148.
		ViewUtil.setSize(modeLayout2, ViewUtil.unitSize);
		ViewUtil.setSize(eventLayout, ViewUtil.unitSize);
		ViewUtil.setSize(eventDetailLayout, ViewUtil.unitSize * 3);
		ViewUtil.setSize(infoLayout, ViewUtil.unitSize);
		ViewUtil.setSize(infoDetailLayout, (int) (ViewUtil.unitSize * 4.5));
		ViewUtil.setSize(configLayout, ViewUtil.unitSize);
		ViewUtil.setSize(configDetailLayout, ViewUtil.unitSize * 4);
		
		
		
		ViewUtil.scale(getActivity(), roomText);
		ViewUtil.scale(getActivity(), eventText);
		ViewUtil.scale(getActivity(), infoText);
		ViewUtil.scale(getActivity(), configText);
		ViewUtil.scale(getActivity(), coolText);
		ViewUtil.scale(getActivity(), heatText);
		
		ViewUtil.scaleBackground(getActivity(), eventToggle);
		ViewUtil.scaleBackground(getActivity(), infoToggle);
		ViewUtil.scaleBackground(getActivity(), configToggle);
		
		ViewUtil.scale(getActivity(), unitCheckBox);

		// Walks allButtons, so this must run after collectButtons. Each button gets both a size
		// scale and a text scale.
		for (int i = 0; i < allButtons.size(); i++)
		{
			ViewUtil.scale(getActivity(), allButtons.get(i));
			ViewUtil.scaleButtonText(getActivity(), allButtons.get(i));
		}
	}
	
	private void setupEventLog()
	{
		// Links the view and the current sensor's logger in both directions: registerView tells
		// the logger about the view, and setLogger gives the view the logger.
		EventLogger logger= getCurrentSensor().getLogger();	    
		logger.registerView(eventLogView);		    
		eventLogView.setLogger(logger);
	}
	
	/**
	 * Makes a toggle icon expand or collapse a panel with scale animations. Each call keeps its
	 * own state and its own two Animation objects, so the three panels work independently of one
	 * another.
	 */
	private void bindToggle(final ImageView toggle, 
							final LinearLayout panel,
							final LinearLayout allPanel)
	{
		// A one-element array lets the anonymous listener change the state, because a captured
		// local must be final. 0 means collapsed and 1 means expanded, so the first click expands
		// the panel.
		final int[] toggleState = new int[]{0};
		final Animation showAni = AnimationUtils.loadAnimation(getActivity(), com.IN.me.home.automation2015.R.anim.scale2);
		final Animation hideAni = AnimationUtils.loadAnimation(getActivity(), com.IN.me.home.automation2015.R.anim.scale);
		
		toggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the config toggle hides the soft keyboard, using the fragment view's window
				// token, before it animates.
				if (toggle  == configToggle) {
					ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
				}
				
				Animation ani;
				Animation.AnimationListener listener;
				
				// Collapse path: the outer background is cleared at once, but the panel is set to
				// GONE only when the hide animation ends, so the animation stays visible while it
				// runs.
				if (toggleState[0] == 1) {
					toggleState[0] = 0;
					ani = hideAni;
					panel.startAnimation(ani);
					allPanel.setBackgroundResource(R.drawable.bg_none);
					
					listener = new Animation.AnimationListener()
					{
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							panel.setVisibility(View.GONE);
						}
					};
				} else {
					// Expand path: the panel is made INVISIBLE so it takes layout space during the
					// show animation. Once the animation ends, it becomes VISIBLE and gets the
					// item background.
					toggleState[0] = 1;
					
					panel.setVisibility(View.INVISIBLE);
					ani = showAni;
					panel.startAnimation(ani);
					
					listener = new Animation.AnimationListener()
					{
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							panel.setVisibility(View.VISIBLE);							
							allPanel.setBackgroundResource(R.drawable.bg_item_w);
						}
					};
				}
			
				// The listener is replaced on every click because both paths reuse the same two
				// Animation objects from one click to the next.
				ani.setAnimationListener(listener);
				// The icon follows the new state: g_listr when collapsed, g_listd when expanded.
				toggle.setImageResource(toggleState[0] == 0 ? R.drawable.g_listr : R.drawable.g_listd);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so status broadcasts sent while the
		// fragment is paused are not received. onPause must unregister this same receiver object.
		LocalBroadcastManager.getInstance(getActivity())
							 .registerReceiver(statusReceiver, new IntentFilter(FILTER_ACTION));
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
		
		super.onPause();
	}
	
	private BroadcastReceiver statusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Bundle.getInt returns 0 when the cmd extra is absent, so such an intent falls
			// through and is ignored. Only the value 96 refreshes statusText from the sensor view.
			int cmd = intent.getExtras().getInt("cmd");
			if (cmd == 96)
			{
				statusText.setText(getCurrentSensor().getSensorView().getStatus());
			}
		}
	};
	
	/**
	 * Binds on, off, dry and the twenty temperature buttons for gateways below version 2, using
	 * sendLegacyCommand, and hides the auto button. In learn mode each button instead sends its
	 * own learn value: off 0, on 1, temperatures 2 to 21, dry 22.
	 */
	public void bindLegacyModeButtons()
    {
	    onButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The learn path resets the learn button's text to white and clears learnMode, so
                // each arming captures only one press.
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    
                    DeviceCommands.sendLearnConfig(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), 
                            1, "Learn mode", "setconfig", "25");
                    
                    learnMode = false;
                } else {
                    // On sends mode 5; off sends 0 and dry sends 8 under the same command name and
                    // the same 33.
                    DeviceCommands.sendLegacyCommand(getActivity(),"thermostatmode", 5, getCurrentSensor().getDevice(), 33);
                    
                    flashButton(onButton);
                }
            }
        });
        
        offButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    
                    DeviceCommands.sendLearnConfig(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), 
                            0, "Learn mode", "setconfig", "25");
                    
                    learnMode = false;
                } else {
                    DeviceCommands.sendLegacyCommand(getActivity(),"thermostatmode", 0, getCurrentSensor().getDevice(), 33);
                    
                    flashButton(offButton);
                }
            }
        });
        
        // INVISIBLE rather than GONE, so the hidden auto button still takes its space and the
        // other buttons keep their places.
        autoButton.setVisibility(View.INVISIBLE);
        
        dryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);                   

                    DeviceCommands.sendLearnConfig(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), 
                            22, "Learn mode", "setconfig", "25");
                    
                    learnMode = false;
                } else {
                    DeviceCommands.sendLegacyCommand(getActivity(),"thermostatmode", 8, getCurrentSensor().getDevice(), 33);
                    
                    flashButton(dryButton);
                }
            }
        });
        
        // Each temperature button gets a ThermostatButtonClickListener holding its position. That
        // listener sends the mode first and the temperature through a delayed timer.
        for (int i = 0; i < modeButtons.size(); i++) {
            modeButtons.get(i).setOnClickListener(new ThermostatButtonClickListener(this, i));
        }
	}
	
    /**
     * Z-Wave variant, used when the gateway version is 2 or more. Learn values go through
     * sendZwaveConfig with the interface's home_id, and modes and setpoints go through separate
     * calls. The learn values and mode numbers are the same as in the legacy variant.
     */
    public void bindModeButtons()
    {
    	onButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);                   
                    
                    // The arguments after the device are passed as they stand: 25, 2, then the
                    // learn value, which is 1 for on.
                    DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 
                            25, 
                            2, 1, getCurrentSensor().getInterface().home_id);
                    
                    learnMode = false;
                } else {
                    DeviceCommands.sendZwaveMode(getActivity(), getCurrentSensor(), 5);
                    
                    flashButton(onButton);
                }
            }
        });
        
        offButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    
                    DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 
                            25, 
                            2, 0, getCurrentSensor().getInterface().home_id);
                    
                    learnMode = false;
                } else {
                    DeviceCommands.sendZwaveMode(getActivity(), getCurrentSensor(), 0);
                    
                    flashButton(offButton);
                }
            }
        });
        
        autoButton.setVisibility(View.INVISIBLE);
        
        dryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    
                    DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 
                            25, 
                            2, 22, getCurrentSensor().getInterface().home_id);
                    
                    learnMode = false;
                } else {
                    DeviceCommands.sendZwaveMode(getActivity(), getCurrentSensor(), 8);
                    
                    flashButton(dryButton);
                }
            }
        });
        
        for (int i = 0; i < modeButtons.size(); i++) {
            // Copied into a final local so that the anonymous listener can capture this button's
            // position.
            final int index = i;
            modeButtons.get(i).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {                    
                    if (learnMode) {
                        learnButton.setTextColor(Color.WHITE);
                        
                        DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 
                                25, 
                                2, index + 2, getCurrentSensor().getInterface().home_id);
                        
                        learnMode = false;
                    } else {
                        // Reads the mode last stored for the device. The mode command is sent only
                        // when that stored mode differs from the one the chosen range needs.
                        int mode = getCurrentSensor().getDevice().getZwaveInfo().thermostatInfo.mode;

                        int setpointIndex = 2;

                        // Example: position 3 is in the cool range, so it needs mode 2, and
                        // setpoint 2 receives 3 + 19 = 22, the Celsius value shown on the button.
                        if (index < 10) { //low range (cool)
                            if (mode != 2)
                            {
                                DeviceCommands.sendZwaveMode(getActivity(), getCurrentSensor(), 2);
    
                                //Give the thermostat time to do the mode action before doing the temp action
                                try
                                {
                                    // If the sleep is interrupted, the stack trace is printed and
                                    // the setpoint is still sent.
                                    Thread.sleep(500);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            
                            DeviceCommands.sendSetpoint(getActivity(), getCurrentSensor(), setpointIndex, index + 19);                          
                        }

                        else { //high range (heat)
                            // Example: position 14 is in the heat range, so it needs mode 1, and
                            // setpoint 1 receives 14 + 9 = 23.
                            setpointIndex = 1;
                            if (mode != 1)
                            {
                                DeviceCommands.sendZwaveMode(getActivity(), getCurrentSensor(), 1);
                                
                                //Give the thermostat time to do the mode action before doing the temp action
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            DeviceCommands.sendSetpoint(getActivity(), getCurrentSensor(), setpointIndex, index + 9);
                        }
                        
                        // The button flashes whether or not a mode change was needed.
                        flashButton(modeButtons.get(index));
                    }
                }
            });
        }
    }
    
    public void collectButtons()
    {
    	// Clearing both lists first keeps repeated calls from adding every button twice.
    	allButtons.clear();

    	modeButtons.clear();
    	
    	allButtons.add(upperTempButton1);
    	allButtons.add(upperTempButton2);
    	allButtons.add(upperTempButton3);
    	allButtons.add(upperTempButton4);
    	allButtons.add(upperTempButton5);
    	allButtons.add(upperTempButton6);
    	allButtons.add(upperTempButton7);
    	allButtons.add(upperTempButton8);
    	allButtons.add(upperTempButton9);
    	allButtons.add(upperTempButton10);
    	allButtons.add(lowerTempButton1);
    	allButtons.add(lowerTempButton2);
    	allButtons.add(lowerTempButton3);
    	allButtons.add(lowerTempButton4);
    	allButtons.add(lowerTempButton5);
    	allButtons.add(lowerTempButton6);
    	allButtons.add(lowerTempButton7);
    	allButtons.add(lowerTempButton8);
    	allButtons.add(lowerTempButton9);
    	allButtons.add(lowerTempButton10);
    	allButtons.add(onButton);
    	allButtons.add(offButton);
    	allButtons.add(autoButton);
    	allButtons.add(dryButton); 
    	
    	allButtons.add(learnButton); 
    	
    	// This order fixes each button's position: 0 to 9 upper, 10 to 19 lower. Both the legacy
    	// and Z-Wave listeners derive the range and the temperature from that position.
    	modeButtons.add(upperTempButton1);
    	modeButtons.add(upperTempButton2);
    	modeButtons.add(upperTempButton3);
    	modeButtons.add(upperTempButton4);
    	modeButtons.add(upperTempButton5);
    	modeButtons.add(upperTempButton6);
    	modeButtons.add(upperTempButton7);
    	modeButtons.add(upperTempButton8);
    	modeButtons.add(upperTempButton9);
    	modeButtons.add(upperTempButton10);
    	modeButtons.add(lowerTempButton1);
    	modeButtons.add(lowerTempButton2);
    	modeButtons.add(lowerTempButton3);
    	modeButtons.add(lowerTempButton4);
    	modeButtons.add(lowerTempButton5);
    	modeButtons.add(lowerTempButton6);
    	modeButtons.add(lowerTempButton7);
    	modeButtons.add(lowerTempButton8);
    	modeButtons.add(lowerTempButton9);
    	modeButtons.add(lowerTempButton10);
    }

    public void setupFanAndLearn() {
    	fanModeButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			// The dialog is built fresh on every press, so fan buttons from earlier dialogs
    			// are not reused.
    			showFanModeDialog();
                
                flashButton(fanModeButton);
    		}
    	});
    	
    	learnButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View arg0)
    		{
    			// The new color is chosen from the old value before it flips: red when arming,
    			// white when disarming.
    			learnButton.setTextColor(learnMode ? Color.WHITE : Color.RED);
    			learnMode = !learnMode;
    		}
    	});
    	
    	// The gateway version is checked once, here, so the chosen binding stays in place until
    	// the listeners are bound again.
    	if (Global_Value.GatewayVersionInt < 2) {
    	    bindLegacyModeButtons();
    	} else {
    	    bindModeButtons();
    	}
    }
    
    /**
     * Builds a new dialog with six fan buttons each time it opens. A fan press sends a speed and
     * flashes that button but leaves the dialog open. Cancel has a null listener, so it only
     * dismisses the dialog.
     */
    public void showFanModeDialog()
    {
        View view = LayoutInflater.from(getActivity()).inflate(com.IN.me.home.automation2015.R.layout.dialog_zxt120_fan_mode, null);
        
        Button btn1 = (Button) view.findViewById(R.id.btn1);
        Button btn2 = (Button) view.findViewById(R.id.btn2);
        Button btn3 = (Button) view.findViewById(R.id.btn3);
        Button btn4 = (Button) view.findViewById(R.id.btn4);
        Button btn5 = (Button) view.findViewById(R.id.btn5);
        Button btn6 = (Button) view.findViewById(R.id.btn6);
        
        ViewUtil.scale(getActivity(), btn1);
        ViewUtil.scale(getActivity(), btn2);
        ViewUtil.scale(getActivity(), btn3);
        ViewUtil.scale(getActivity(), btn4);
        ViewUtil.scale(getActivity(), btn5);
        ViewUtil.scale(getActivity(), btn6);
        
        ViewUtil.setButtonMargin(getActivity(), btn1);
        ViewUtil.setButtonMargin(getActivity(), btn2);
        ViewUtil.setButtonMargin(getActivity(), btn3);
        ViewUtil.setButtonMargin(getActivity(), btn4);
        ViewUtil.setButtonMargin(getActivity(), btn5);
        ViewUtil.setButtonMargin(getActivity(), btn6);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.string_button_cancel, null);
        builder.setView(view);
        
        Dialog dialog = builder.create();
        dialog.show();
        
        ArrayList<Button> fanBtns = new ArrayList<Button>();
        fanBtns.add(btn1);
        fanBtns.add(btn2);
        fanBtns.add(btn3);
        fanBtns.add(btn4);
        fanBtns.add(btn5);
        fanBtns.add(btn6);
        
        // The gateway version is checked again each time the dialog opens, using the same
        // threshold as the mode buttons.
        if (Global_Value.GatewayVersionInt < 2) {
            bindLegacyFanButtons(fanBtns);
        } else {
            bindFanButtons(fanBtns);
        }
    }
    
    /**
     * Dims the button background to alpha 100 out of 255, then restores full alpha after 100 ms.
     * The timer's single tick does nothing.
     */
    public void flashButton(final Button btn)
    {
        //Flash the button to show it was pressed
        btn.getBackground().setAlpha(100);
            
        new CountDownTimer(100, 100)
        {
            @Override public void onTick(long arg0) {}
            @Override public void onFinish()
            {
                btn.getBackground().setAlpha(255);                                      
            }
        }.start();
    }
    
    public void bindLegacyFanButtons(final ArrayList<Button> buttons)
    {
        for (int i = 0; i < buttons.size(); i++) {
            final Button button = buttons.get(i); 
            // Speeds run from 1 to 6: the button at list position i sends i + 1.
            final int index = i + 1;
            
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DeviceCommands dc = null;                    
                    dc.sendLegacyCommand(getActivity(), "thermostatfan", index, getCurrentSensor().getDevice(), 32);
                    
                    flashButton(button);
                }
            });
        }
    }
    
    public void bindFanButtons(final ArrayList<Button> buttons)
    {
        for (int i = 0; i < buttons.size(); i++) {
            final Button button = buttons.get(i); 
            // Uses the same numbering as the legacy binding: the first button sends speed 1 and
            // the sixth sends 6.
            final int index = i + 1;
            
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DeviceCommands.sendFanSpeed(getActivity(), getCurrentSensor(), index);
                    
                    flashButton(button);
                }
            });
        }
    }
	
	// true = Fahrenheit, false = Celsius
	public void setTemperatureLabels(boolean isFahrenheit)
	{
        String temp1, temp2, temp3, temp4, temp5, temp6, temp7, temp8, temp9, temp10;

	    // The Fahrenheit labels are the Celsius values 19 to 28 converted as C × 1.8 + 32; for
	    // example, 19 gives 66.2 and 28 gives 82.4. The values the buttons send do not depend on
	    // this choice.
	    if (isFahrenheit) {
            temp1 = "66.2\u00B0F";
            temp2 = "68.0\u00B0F";
            temp3 = "69.8\u00B0F";
            temp4 = "71.6\u00B0F";
            temp5 = "73.4\u00B0F";
            temp6 = "75.2\u00B0F";
            temp7 = "77.0\u00B0F";
            temp8 = "78.8\u00B0F";
            temp9 = "80.6\u00B0F";
            temp10 = "82.4\u00B0F";
	    } else {
            temp1 = "19\u00B0C";
            temp2 = "20\u00B0C";
            temp3 = "21\u00B0C";
            temp4 = "22\u00B0C";
            temp5 = "23\u00B0C";
            temp6 = "24\u00B0C";
            temp7 = "25\u00B0C";
            temp8 = "26\u00B0C";
            temp9 = "27\u00B0C";
            temp10 = "28\u00B0C";
	    }
	    
        //high
        upperTempButton1.setText(temp1);
        // Both ranges show the same ten labels because each range sends the same 19 to 28 values.
        upperTempButton2.setText(temp2);
        upperTempButton3.setText(temp3);
        upperTempButton4.setText(temp4);
        upperTempButton5.setText(temp5);
        upperTempButton6.setText(temp6);
        upperTempButton7.setText(temp7);
        upperTempButton8.setText(temp8);
        upperTempButton9.setText(temp9);
        upperTempButton10.setText(temp10);
        
        //low
        lowerTempButton1.setText(temp1);
        lowerTempButton2.setText(temp2);
        lowerTempButton3.setText(temp3);
        lowerTempButton4.setText(temp4);
        lowerTempButton5.setText(temp5);
        lowerTempButton6.setText(temp6);
        lowerTempButton7.setText(temp7);
        lowerTempButton8.setText(temp8);
        lowerTempButton9.setText(temp9);
        lowerTempButton10.setText(temp10);
	}
}
