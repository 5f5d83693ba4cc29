/*
 * Shows and edits one sensor's detail screen: its name, room, device info, configuration
 * parameters, switch-all mode, and its association and multi-channel association groups.
 * onActivityCreated binds the views and wires the controls. User actions send commands through
 * DeviceCommands, and replies come back as local broadcasts on refreshAction, which
 * responseReceiver dispatches by their "cmd" extra. Two gateway generations are handled side by
 * side: below GatewayVersionInt 2 the screen re-polls association lists after each change, while
 * from 2 up it asks for node info through scheduleRefresh and rebuilds the lists from the cached
 * zwaveInfo when command 56 arrives. The grids and add-device panels share associatedSensors,
 * associateCandidates and their multi-channel twins, and each add or remove edits these lists
 * locally before the gateway confirms.
 */
package app.sensor.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.gateway.DeviceCommands;
import app.macro.BaseFragment;
import app.macro.BroadcastActions;
import app.macro.IconAdapter;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Channel;
import alnenix.com.Main.Defined.Configuration;
import alnenix.com.Main.Defined.Endpoint;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Group;
import alnenix.com.Main.Defined.GroupList;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.RoomInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.ZwaveInfo;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.LoggerListView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorDetailFragment extends BaseFragment{
	/**
	 * Action string that onResume registers responseReceiver for; a reply broadcast under any
	 * other action never reaches this screen.
	 */
	public static String refreshAction = "BasicSensorFragment";

	// input sensor
	private Sensor currentSensor;

	// UI
	protected TextView titleText;
	public TextView statusText;
	private FrameLayout titleBar, spinnerLayout;
	private LinearLayout titleBarLayout, infoDetail;
	private LinearLayout portraitBar, landBar;
	// UI - text
	private TextView previousText, deleteText;
	/**
	 * The read and write controls are plain TextViews that act as buttons; setupInputListeners
	 * gives them their click handlers.
	 */
	private TextView paramText, valueText, sizeText, readButton, writeButton, cloudText;
	private TextView switchModeText;
	private TextView associateText, multiAssociateText, addDeviceText, multiAddDeviceText, addGatewayText,
			multiAddGatewayText;
	private TextView groupText1, groupText2, groupText3, groupText4, groupText5, groupText6;
	private TextView groupText7, groupText8, groupText9, groupText10, groupText11, groupText12;
	private TextView multiGroupText1, multiGroupText2, multiGroupText3, multiGroupText4, multiGroupText5, multiGroupText6;
	private TextView multiGroupText7, multiGroupText8, multiGroupText9, multiGroupText10, multiGroupText11, multiGroupText12;
	private TextView maxNodeText, multiMaxNodeText;
	// UI - input
	private Spinner roomSpinner;
	private EditText paramEdit, valueEdit, sizeEdit;
	// UI - images
	public ImageView sensorIcon;
	private ImageView manualButton;
	private ImageView deleteImage, deleteLandImage;
	private ImageView previousImage, previousLandImage, switchModeButton, associateButton, multiAssociateButton,
			cloudButton, clearButton, getSwitchButton;
	// UI - buttons
	public LinearLayout previousButton;
	private LinearLayout deleteButton;
	public LinearLayout previousLandButton, deleteLandButton;
	private LinearLayout associateItem1, associateItem2, associateItem3, associateItem4;
	private LinearLayout multiAssociateItem1, multiAssociateItem2, multiAssociateItem3, multiAssociateItem4;

	private LinearLayout groupLayout1, groupLayout2, groupLayout3, groupLayout4, groupLayout5, groupLayout6;
	private LinearLayout groupLayout7, groupLayout8, groupLayout9, groupLayout10, groupLayout11, groupLayout12;

	private LinearLayout multiGroupLayout1, multiGroupLayout2, multiGroupLayout3, multiGroupLayout4, multiGroupLayout5, multiGroupLayout6;
	private LinearLayout multiGroupLayout7, multiGroupLayout8, multiGroupLayout9, multiGroupLayout10, multiGroupLayout11, multiGroupLayout12;
	private LinearLayout allSwitchLayout, nodeLayout, addDeviceLayout, addDevicePanel, multiAddDevicePanel,
			multiAddDeviceLayout, addGatewayLayout, multiAddGatewayLayout, associateDetail, multiAssociateDetail, associateRow, multiAssociateRow, associateSection, multiAssociateSection, cloudLayout,chartLayout;
	// UI - other
	private LinearLayout backgroundLayout;
	private LoggerListView loggerView;
	private GridView deviceGrid, multiDeviceGrid, addDeviceGrid, multiAddDeviceGrid;

	// UI - switches/checkboxes
	private LinearLayout switchModeLayout;
	private LinearLayout switchModeDetail;

	private CheckBox excludeAllOnAllOffBox;
	private CheckBox excludeAllOnBox;
	private CheckBox excludeAllOffBox;
	private CheckBox includeAllOnAllOffBox;

	// pending
	private Boolean associatePending = false;
	/**
	 * setupListeners sets the two pending flags in this way: the 1 s timer in
	 * startAssociatePolling and startMultiAssociatePolling raises them and the 5 s timer clears
	 * them. While one is set, the matching handle*Response method still refills its list but skips
	 * the grid refresh, so only the later reply is drawn.
	 */
	private Boolean multiAssociatePending = false;
	/**
	 * Set to true whenever AssociatedAdapter draws an entry of functype -2, and cleared by an
	 * association reply that arrives while associatePending is false. Below gateway 2,
	 * addGatewayLayout does nothing while it is true, which keeps a second -2 entry from being
	 * added.
	 */
	private Boolean associateBusy = false;
	/**
	 * Multi-channel twin of associateBusy, but MultiAssociatedAdapter sets it only for a -2 entry
	 * whose chid is 1, which is the chid that multiAddGatewayLayout gives its entry.
	 */
	private Boolean multiAssociateBusy = false;
	/**
	 * One flag for both add-device panels. When it is true, a click on either add row or on an
	 * association toggle hides both panels, so at most one panel is open at a time.
	 */
	private Boolean panelOpen = false;

	// lists
	private MultiAssociatedAdapter multiAssociatedAdapter;
	/**
	 * Created in setupListeners and used without null checks by the response handlers and refresh
	 * methods, so those must not run before onActivityCreated has finished.
	 */
	private AssociatedAdapter associatedAdapter;
	
	private MultiCandidateAdapter multiCandidateAdapter;
	/**
	 * The candidate adapters stay null until the user first opens an add-device panel, which is
	 * why callers check them before calling updateList.
	 */
	private CandidateAdapter candidateAdapter;
	
	/**
	 * Candidate lists are replaced rather than edited by the update*Candidates methods and several
	 * click handlers. An adapter keeps whichever list it was last given, so a replacement must be
	 * followed by updateList to be shown.
	 */
	private ArrayList<Sensor> multiAssociateCandidates = new ArrayList<Sensor>();
	private ArrayList<Sensor> associateCandidates = new ArrayList<Sensor>();

	// misc
	private int columns = 2;
	/**
	 * Group count from the latest command 44 reply; it bounds how many group labels get text and
	 * click handlers.
	 */
	private int groupCount;
	/**
	 * Filled by setupListeners in order, so index i holds the label of group i + 1. The reset
	 * methods and the command 44 branch rely on that mapping, and on index 0 existing before they
	 * run.
	 */
	private ArrayList<TextView> groupTexts = new ArrayList<TextView>();
	private ArrayList<TextView> multiGroupTexts = new ArrayList<TextView>();
	/**
	 * Entries of the multi-channel grid. Placeholder entries use a Channel of functype -2 and
	 * carry the endpoint in chid.
	 */
	private ArrayList<Sensor> multiAssociatedSensors = new ArrayList<Sensor>();
	private ArrayList<Sensor> associatedSensors = new ArrayList<Sensor>();
	/**
	 * Room title the sensor had when the spinner was set up, or the none label. saveSensorChanges
	 * compares the spinner's choice against it to decide between remove, add or move.
	 */
	private String selectedRoomTitle;
	/**
	 * Selected 1-based multi-channel group. Commands and list rebuilds read it when they run, and
	 * the reset methods put it back to 1.
	 */
	private int multiAssociateGroup;
	/**
	 * Selected 1-based association group, targeted by the add, remove and list requests of the
	 * plain association section.
	 */
	private int associateGroup;
	private RoomSpinnerAdapter roomAdapter;

	/**
	 * Raised by the command 56 branch before it rewrites the checkboxes, so that sendAllSwitchMode
	 * ignores the listener calls this causes. updateSwitchModeBoxes clears it at its end.
	 */
	private boolean switchRefreshing = false;
	/**
	 * One toast reused by removeFailedNode, so the once-per-second updates replace the shown text
	 * instead of stacking new toasts.
	 */
	private Toast removeToast = null;

	/**
	 * Parameter number last sent by sendParameter. The command 56 branch uses it to pick which
	 * stored configuration value to show in valueEdit.
	 */
	private int configParameter = 0;

	/**
	 * Minute offsets per channel, indexed by chid - 1, so only chids 1 to 8 fit. A reply for any
	 * other chid throws inside the receiver's try block and is only logged.
	 */
	public int[] channelMinutes = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Optional labels per channel; while this array is null, minute replies update the arrays
	 * only.
	 */
	public TextView[] channelMinuteTexts;
	/**
	 * Second array of channel values, written by commands 87, 88 and 89.
	 */
	public int[] channelMinutesSaved = { 0, 0, 0, 0, 0, 0, 0, 0 };

	// receivers
	private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Each reply carries its command code in "cmd". Depending on the code, the branches
			// read "val", "chid" or a JSON "response". getExtras() is dereferenced directly, so an
			// intent without extras throws here.
			Bundle extras = intent.getExtras();
			int accessId = extras.getInt("cmd");
			switch (accessId) {
				// Command 37 puts the returned value string into valueEdit.
				case 37:
					try {
						String value = extras.getString("val");
						valueEdit.setText(value);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Command 44 reports how many association groups the device has. The first
				// groupCount labels, up to the 12 that exist, get their text and click handlers,
				// and then both sections go back to group 1.
				case 44:
					try {
						groupCount = extras.getInt("val");
						for (int i = 0; i < groupCount; i++) {

							if (i < groupTexts.size()) {
								groupTexts.get(i).setText(String.format("%s%s", getString(R.string.string_UI_group), String.valueOf(i + 1)));
								bindAssociateGroup(groupTexts.get(i), (i + 1));
							}
							if (i < multiGroupTexts.size()) {
								multiGroupTexts.get(i).setText(String.format("%s%s", getString(R.string.string_UI_group), String.valueOf(i + 1)));
								bindMultiAssociateGroup(multiGroupTexts.get(i), (i + 1));
							}
						}

						// Reselecting group 1 also requests the group 1 members. The multi-channel
						// reset returns early unless the channel has mutichannelassociation 1.
						resetAssociateGroup();
						resetMultiAssociateGroup();

					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				// Commands 87 and 88 carry a channel value in seconds, which is stored as whole
				// minutes by integer division.
				case 87:
				case 88:
					try {
						int chid = extras.getInt("chid");
						int val = extras.getInt("val");
						// Example: val 150 gives 150 / 60 = 2, shown as "+ 2 min.". Val -150
						// stores -2 and shows "- 2 min.", since Math.abs(-150) / 60 = 2. A chid of
						// 0 indexes -1 and throws, and the catch logs it.
						channelMinutes[chid - 1] = val / 60;
						channelMinutesSaved[chid - 1] = val / 60;
						if (channelMinuteTexts != null) {
							if (val >= 0) {
								channelMinuteTexts[chid - 1].setText("+ " + val / 60 + " min.");
							} else {
								channelMinuteTexts[chid - 1].setText("- " + Math.abs(val) / 60 + " min.");
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Command 89 writes val into channelMinutesSaved at chid - 1 without touching any
				// label.
				case 89:
					try {
						int val = extras.getInt("val");
						int chid = extras.getInt("chid");
						channelMinutesSaved[chid - 1] = val;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Command 42 carries a JSON text whose control.datas array lists the selected
				// group's members. A reply without datas leaves the list as it was.
				case 42:
					try {
						String response = extras.getString("response");
						JSONObject result = new JSONObject(response);
						JSONObject object = result.getJSONObject("control");
						if (object.has("datas")) {
							JSONArray datas = object.getJSONArray("datas");
							handleAssociateResponse(getActivity(), datas);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				// Command 56 is the node info reply. It is acted on only from gateway 2 up, where
				// it redraws the switch-all boxes, the configuration value and both association
				// lists from the refreshed zwaveInfo.
				case 56:
					try {
						if(Global_Value.GatewayVersionInt>=2){
							// Raised first, so the checkbox changes made in updateSwitchModeBoxes
							// do not send the mode back to the device.
							switchRefreshing=true;
							updateSwitchModeBoxes(getCurrentSensor().getDevice().getZwaveInfo().allSwitch.mode);
							// Shows the first stored configuration whose parameter matches
							// configParameter. With no match, valueEdit keeps its text.
							for(int i=0;i<getCurrentSensor().getDevice().zwaveInfo.configurations.size();i++){
								Configuration config=getCurrentSensor().getDevice().zwaveInfo.configurations.get(i);
								if(config.parameter==configParameter){
									valueEdit.setText(String.valueOf(config.value));
									break;
								}
							}
							refreshAssociateList();
							refreshMultiAssociateList();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Command 43 is the multi-channel counterpart of 42 and feeds
				// handleMultiAssociateResponse.
				case 43:
					try {
						String response = extras.getString("response");
						JSONObject result = new JSONObject(response);
						JSONObject object = result.getJSONObject("control");
						if (object.has("datas")) {
							JSONArray datas = object.getJSONArray("datas");
							handleMultiAssociateResponse(getActivity(), datas);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Command 78 re-applies the grid column count from Global_Value.landScapeMode, and
				// command 202 rebinds the screen to the refreshed sensor instance.
				case 78:
					refreshGridColumns();
					break;
				case 202:
					refreshSensor();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Wires one header icon to expand or collapse its detail panel with the scale animations,
	 * highlighting the header while the panel is open. The association toggles also fetch group
	 * data each time they open.
	 */
	private void bindToggle(ImageView toggle, LinearLayout detail, LinearLayout header) {
		// A one-element array lets the listener flip the state across clicks: 0 is closed and 1 is
		// open. Each call to bindToggle gets its own state.
		final int[] state = { 0 };
		final Animation slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
		final Animation slideOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicking either association toggle hides both add-device panels and resets
				// panelOpen, so an open candidate grid never stays behind a collapsing section.
				if (toggle == associateButton || toggle == multiAssociateButton) {
					if (panelOpen) {
						panelOpen = false;
						addDevicePanel.setVisibility(View.GONE);
						multiAddDevicePanel.setVisibility(View.GONE);
					}
				}
				Animation animation;

				// Closing starts the shrink animation first and sets GONE only when it ends, so
				// the panel stays visible while it shrinks.
				if (state[0] == 1) {
					state[0] = 0;
					animation = slideOutAnim;
					detail.startAnimation(slideOutAnim);
					header.setBackgroundResource(R.drawable.bg_none);
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							detail.setVisibility(View.GONE);
						}
					});
				} else {
					// Opening an association section first loads group data. Below gateway 2 it
					// asks for the group count, which command 44 answers, unless the device uid is
					// 0x01. From 2 up it labels the groups from zwaveInfo and selects group 1,
					// which requests node info.
					if (toggle == associateButton || toggle == multiAssociateButton) {
						if (Global_Value.GatewayVersionInt < 2) {
							if (getCurrentSensor().getDevice().uid != 0x01) {
								((DeviceCommands) null).requestGroupCount(getActivity(), getCurrentSensor().getDevice().uid);
							}
						} else {
							if (toggle == associateButton) {
								fillAssociateLabels();
								resetAssociateGroupZwave();
							} else {
								fillMultiAssociateLabels();
								resetMultiAssociateGroupZwave();
							}

						}
					}
					state[0] = 1;
					animation = slideInAnim;
					// INVISIBLE keeps the panel's layout space during the scale animation. The
					// panel is made VISIBLE, and the header highlighted, only when the animation
					// ends.
					detail.setVisibility(View.INVISIBLE);
					detail.startAnimation(slideInAnim);
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							detail.setVisibility(View.VISIBLE);
							header.setBackgroundResource(R.drawable.bg_item_w);
						}
					});
				}

				// The icon tracks the new state, so it flips on every click.
				toggle.setImageResource(state[0] == 0 ? R.drawable.g_listr : R.drawable.g_listd);
			}

		});
	}

	/**
	 * Group label for gateways below 2. Selecting it greys the other labels, highlights this one,
	 * stores the group and requests that group's members, which come back as command 42.
	 */
	public void bindAssociateGroup(final TextView label, final int group) {
		label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetAssociateTextColors();
				associateGroup = group;
				label.setTextColor(Color.parseColor("#0068d9"));
				DeviceCommands command = null;
				command.requestAssociation(getActivity(), getCurrentSensor().getDevice(), group);
				checkBatteryWarning();
			}
		});
	}

	/**
	 * Multi-channel twin of bindAssociateGroup; its members come back as command 43.
	 */
	public void bindMultiAssociateGroup(final TextView label, final int group) {
		label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetMultiTextColors();
				multiAssociateGroup = group;
				label.setTextColor(Color.parseColor("#0068d9"));
				DeviceCommands command = null;
				command.requestMultiAssociation(getActivity(), getCurrentSensor().getDevice(), group);
				checkBatteryWarning();
			}
		});
	}

	/**
	 * currentSensor must be set before onActivityCreated, which dereferences it throughout without
	 * checks. refreshSensor may later swap it for another instance of the same sensor.
	 */
	public Sensor getCurrentSensor() {
		return currentSensor;
	}

	public void setCurrentSensor(Sensor sensor) {
		currentSensor = sensor;
	}

	/**
	 * Both aliases return the same sensor as getCurrentSensor.
	 */
	public Sensor getSensor() {
		return getCurrentSensor();
	}

	public Sensor getSensorHost() {
		return getCurrentSensor();
	}

	/**
	 * Sends the switch-all mode through the command set for the gateway generation. Calls made
	 * while switchRefreshing is set are dropped, so redrawing the boxes cannot echo the mode back.
	 */
	public void sendAllSwitchMode(int mode) {
		if(switchRefreshing){
			return;
		}
		if (Global_Value.GatewayVersionInt < 2) {
			DeviceCommands.setSwitchAll(getActivity(), currentSensor, mode);
		} else {
			DeviceCommands.setSwitchAllZwave(getActivity(), currentSensor, mode);
		}
	}

	/**
	 * Rebuilds associatedSensors from a command 42 datas array. The last element holds only
	 * maxnumber; each other element names a uid and a chid. Lookups use the first interface in
	 * Global_Value.interfaces, and with no interface only the max node text is set.
	 */
	public void handleAssociateResponse(final Context context, JSONArray data) {
		associatedSensors.clear();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject datas = data.getJSONObject(i);
				// Example: three elements give two members, from indexes 0 and 1, and the max node
				// count from index 2. An empty array leaves the list empty, because it was cleared
				// above.
				if (i == data.length() - 1) {
					maxNodeText.setText("Max Node: " + datas.getString("maxnumber"));
				} else {
					int uid = datas.getInt("uid");
					int chid = datas.getInt("chid");
					Interface inf = null;
					Iterator<Interface> interfaces = Global_Value.interfaces.iterator();
					// only the first interface is looked up
					if (interfaces.hasNext()) {
						inf = interfaces.next();
						Sensor sensor = inf.getSensor(getActivity(), inf.uid, uid, chid);
						// uid 0x101 becomes a placeholder Sensor whose channel has functype -2 and
						// the reported chid; the adapter draws it with its own layout branch.
						if (uid == 0x101) {
							Channel channel = new Channel(-2);
							channel.chid = chid;
							sensor = new Sensor(context, channel);
							associatedSensors.add(sensor);
						} else if (sensor != null) {
							// A found channel of functype 0 is replaced by the lookup keyed only
							// by uid, without chid.
							if (sensor.getChannel().functype == 0) {
								sensor = inf.getSensor(getActivity(), inf.uid, uid);
							}
							associatedSensors.add(sensor);
						} else {
							// Members unknown to the app get a bare Sensor carrying only uid and
							// chid, so they still appear in the grid.
							sensor = new Sensor(getActivity(), 0);
							sensor.getDevice().uid = uid;
							sensor.getChannel().chid = chid;
							associatedSensors.add(sensor);
						}
					}

				}
			}
			// Candidates are recomputed after the member list, because they exclude uids that are
			// already associated.
			updateAssociateCandidates();
			// During polling the first reply only refreshes the data. The grid and the candidate
			// panel are redrawn when a reply arrives with associatePending false, which also
			// clears associateBusy.
			if (!associatePending) {
				associateBusy = false;
				associatedAdapter.notifyDataSetChanged();
				if(candidateAdapter!=null){
					candidateAdapter.updateList(getActivity(),associateCandidates);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing for a command 43 reply, written into multiAssociatedSensors, with
	 * multiMaxNodeText and the multi-channel pending and busy flags.
	 */
	public void handleMultiAssociateResponse(final Context context, JSONArray data) {
		multiAssociatedSensors.clear();

		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject datas = data.getJSONObject(i);
				if (i == data.length() - 1) {
					multiMaxNodeText.setText("Max Node: " + datas.getString("maxnumber"));
				} else {
					int uid = datas.getInt("uid");
					int chid = datas.getInt("chid");
					Interface inf = null;
					Iterator<Interface> interfaces = Global_Value.interfaces.iterator();
					// only the first interface is looked up
					if (interfaces.hasNext()) {
						inf = interfaces.next();
						Sensor sensor = inf.getSensor(getActivity(), inf.uid, uid, chid);

						if (uid == 0x101) {
							Channel channel = new Channel(-2);
							channel.chid = chid;
							sensor = new Sensor(context, channel);
							multiAssociatedSensors.add(sensor);

						} else if (sensor != null) {
							if (sensor.getChannel().functype == 0) {
								sensor = inf.getSensor(getActivity(), inf.uid, uid);
							}
							multiAssociatedSensors.add(sensor);
						} else {
							sensor = new Sensor(getActivity(), 0);
							sensor.getDevice().uid = uid;
							sensor.getChannel().chid = chid;
							multiAssociatedSensors.add(sensor);

						}
					}
				}
			}
			updateMultiCandidates();
			if (!multiAssociatePending) {
				multiAssociateBusy = false;
				multiAssociatedAdapter.notifyDataSetChanged();
				if (multiCandidateAdapter != null) {
					multiCandidateAdapter.updateList(getActivity(), multiAssociateCandidates);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the title, status and icon. It returns quietly while the views are not bound yet.
	 */
	public void updateHeader() {
		if (titleText == null) {
			return;
		}
		titleText.setText(getCurrentSensor().getChannel().name);
		statusText.setText(getCurrentSensor().getSensorView().getStatus());
		// The tampered status turns the status text red.
		if (getCurrentSensor().getSensorView().getStatus().equals(getString(R.string.event_tampered))) {
			statusText.setTextColor(Color.RED);
		}

		// Rename the sensor by tapping its title
		if (!(getCurrentSensor().getChannel().functype == 1
				|| getCurrentSensor().getDevice().uid == 510
				|| getCurrentSensor().getChannel().functype == 420
				|| getCurrentSensor().getChannel().functype == 430 || getCurrentSensor()
				.getChannel().functype == 44)) {
			// Renaming is offered except for functypes 1, 420, 430 and 44 and uid 510. The dialog
			// only changes the title text; saveSensorChanges persists it later.
			titleText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showRenameDialog(titleText);
				}
			});
		}

		sensorIcon.setImageResource(getCurrentSensor().getSensorView().getIconResource());
	}

	/**
	 * Maps a few functypes to drawable names; any unlisted functype gives an empty string.
	 */
	public String iconNameFor(Context context, int functype) {
		String name = "";
		switch (functype) {
		case 13:
			name = "g_doorwindow_1_on";
			break;
		case 26:
			name = "g_curtain03";
			break;
		case 22:
			name = "g_meter_switchon";
			break;
		case 23:
		case 31:
			name = "g_socket_onoff_02";
			break;
		}
		return name;
	}

	/**
	 * Shows the battery notice when the channel's functype is listed in BATTERY_SENSOR, the device
	 * is not isPan26 and the isSensorSettingInfo preference is off. It is called next to the
	 * association and configuration commands.
	 */
	public void checkBatteryWarning() {
		for (int i : Global_Value.BATTERY_SENSOR) {
			if (getCurrentSensor().getChannel().functype == i&&!getCurrentSensor().getDevice().isPan26 && !AppPreferences.isSensorSettingInfo(getActivity())) {
				DialogHelper.showBatteryNotice(getActivity());
			}
		}
	}

	/**
	 * Gateway 2 reset: highlights the first label, selects group 1 and requests node info. The
	 * list is rebuilt when command 56 answers.
	 */
	public void resetMultiAssociateGroupZwave() {
		resetMultiTextColors();
		multiAssociateGroup = 1;
		multiGroupTexts.get(0).setTextColor(Color.parseColor("#0068d9"));
		DeviceCommands command = null;
		command.requestNodeInfo(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getInterface().home_id);

	}

	/**
	 * Plain-association version of the gateway 2 reset; groupTexts must hold at least one label.
	 */
	public void resetAssociateGroupZwave() {
		resetAssociateTextColors();
		associateGroup = 1;
		groupTexts.get(0).setTextColor(Color.parseColor("#0068d9"));
		DeviceCommands command = null;
		command.requestNodeInfo(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getInterface().home_id);
	}

	/**
	 * Reset for gateways below 2: selects group 1 and requests its members directly, which command
	 * 42 answers.
	 */
	public void resetAssociateGroup() {
		resetAssociateTextColors();
		associateGroup = 1;
		groupTexts.get(0).setTextColor(Color.parseColor("#0068d9"));
		DeviceCommands.requestAssociation(getActivity(), getCurrentSensor().getDevice(), associateGroup);
	}

	/**
	 * Does nothing unless the channel's mutichannelassociation is 1, so channels without it never
	 * request multi-channel data.
	 */
	public void resetMultiAssociateGroup() {
		if(getCurrentSensor().getChannel().mutichannelassociation!=1){
			return;
		}
		resetMultiTextColors();
		multiAssociateGroup = 1;
		multiGroupTexts.get(0).setTextColor(Color.parseColor("#0068d9"));
		DeviceCommands command = null;
		command.requestMultiAssociation(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup);
	}

	/**
	 * Greys all twelve association labels; callers then highlight the selected one.
	 */
	public void resetAssociateTextColors() {
		int color = ContextCompat.getColor(getActivity(), R.color.text_grey);
		groupText1.setTextColor(color);
		groupText2.setTextColor(color);
		groupText3.setTextColor(color);
		groupText4.setTextColor(color);
		groupText5.setTextColor(color);
		groupText6.setTextColor(color);
		groupText7.setTextColor(color);
		groupText8.setTextColor(color);
		groupText9.setTextColor(color);
		groupText10.setTextColor(color);
		groupText11.setTextColor(color);
		groupText12.setTextColor(color);
	}

	public void resetMultiTextColors() {
		int color = ContextCompat.getColor(getActivity(), R.color.text_grey);
		multiGroupText1.setTextColor(color);
		multiGroupText2.setTextColor(color);
		multiGroupText3.setTextColor(color);
		multiGroupText4.setTextColor(color);
		multiGroupText5.setTextColor(color);
		multiGroupText6.setTextColor(color);
		multiGroupText7.setTextColor(color);
		multiGroupText8.setTextColor(color);
		multiGroupText9.setTextColor(color);
		multiGroupText10.setTextColor(color);
		multiGroupText11.setTextColor(color);
		multiGroupText12.setTextColor(color);
	}

	/**
	 * Asks again after a change. The request at 1 s runs with associatePending true, so its reply
	 * refills the data only. The request at 5 s clears the flag, so its reply redraws the grid.
	 * Both timers read associateGroup when they fire, not when they start.
	 */
	public void startAssociatePolling(final Context context) {
		new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				associatePending = true;
				DeviceCommands.requestAssociation(context, getCurrentSensor().getDevice(), associateGroup);
			}
		}.start();
		new CountDownTimer(5000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				associatePending = false;
				DeviceCommands.requestAssociation(context, getCurrentSensor().getDevice(), associateGroup);
			}
		}.start();
	}

	/**
	 * Multi-channel twin of startAssociatePolling, keyed on multiAssociatePending and
	 * multiAssociateGroup.
	 */
	public void startMultiAssociatePolling(final Context context) {
		new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				multiAssociatePending = true;
				DeviceCommands.requestMultiAssociation(context, getCurrentSensor().getDevice(), multiAssociateGroup);
			}
		}.start();
		new CountDownTimer(5000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				multiAssociatePending = false;
				DeviceCommands.requestMultiAssociation(context, getCurrentSensor().getDevice(), multiAssociateGroup);
			}
		}.start();
	}

	/**
	 * Draws associatedSensors. Each call builds a new view and ignores convertView. Placeholder
	 * entries of functype -2 and real sensors use different rows and different delete rules.
	 */
	public class AssociatedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return associatedSensors.size();
		}

		@Override
		public Object getItem(int position) {
			return associatedSensors.get(position).getSensorView();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			FrameLayout layout;
			// Placeholder row; drawing it marks associateBusy.
			if (associatedSensors.get(position).getChannel().functype == -2) {
				final Sensor sensor = associatedSensors.get(position);
				layout = new Sensor(getActivity(), sensor).createNewSensorView();
				LinearLayout innerLayout = (LinearLayout) layout.findViewById(R.id.background);
				ImageView deleteImage = (ImageView) layout.findViewById(R.id.delete_img);

				innerLayout.setBackgroundResource(R.drawable.bg_item_w);
				innerLayout.getLayoutParams().height=ViewUtil.itemHeight;

				associateBusy = true;

				// From gateway 2 up, the delete icon removes through the Z-Wave command and
				// refreshes through node info. Below 2, the icon appears only in the else branch,
				// when gGatewayVersion is at least 1.78 and either mutichannelassociation is not 0
				// or a group other than 1 is selected.
				if (getCurrentSensor().getChannel().mutichannelassociation == 0&&associateGroup==1||Global_Value.GatewayVersionInt>=2) {
					if(Global_Value.GatewayVersionInt>=2){
						deleteImage.setVisibility(View.VISIBLE);
						deleteImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								DeviceCommands.removeAssociationZwave(getActivity(), getCurrentSensor().getDevice(), associateGroup, sensor.getDevice().uid, getCurrentSensor().getInterface().home_id);
								ArrayList<Sensor> newSensors = new ArrayList<Sensor>();
								// Drops every entry with the deleted uid and adds the sensor back
								// to the candidates once per dropped entry.
								for (Sensor sen : associatedSensors) {
									if (sen.getDevice().uid != sensor.getDevice().uid) {
										newSensors.add(sen);
									} else {
										associateCandidates.add(sensor);
									}
								}
								associatedSensors = newSensors;
								if (candidateAdapter != null) {
									candidateAdapter.updateList(getActivity(), associateCandidates);
								}
								associatedAdapter.notifyDataSetChanged();
								scheduleRefresh();
							}
						});
					}

				} else {
					if(Global_Value.gGatewayVersion >= 1.78){
						deleteImage.setVisibility(View.VISIBLE);
						deleteImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Below gateway 2 the list is edited first; then the remove is
								// sent and polling confirms it.
								associatedSensors.remove(sensor);
								associateCandidates.add(sensor);
								associatedAdapter.notifyDataSetChanged();
								if (candidateAdapter != null) {
									candidateAdapter.updateList(getActivity(), associateCandidates);
								}
								DeviceCommands command = null;
								command.removeAssociation(getActivity(), getCurrentSensor().getDevice(), associateGroup, sensor.getDevice().uid);
								checkBatteryWarning();
								startAssociatePolling(getActivity());
							}
						});
					}

				}
			} else {
				// sensor item
				final Sensor sensor = associatedSensors.get(position);
				layout = new Sensor(getActivity(), sensor).createNewSensorView();
				TextView statusText = (TextView) layout.findViewById(R.id.device_status);
				LinearLayout innerLayout = (LinearLayout) layout.findViewById(R.id.background);
				LinearLayout innerLayout2 = (LinearLayout) layout.findViewById(R.id.background2);
				ImageView interfaceImage = (ImageView) layout.findViewById(R.id.interface_img);
				ImageView deleteImage = (ImageView) layout.findViewById(R.id.delete_img);

				innerLayout.setBackgroundResource(R.drawable.bg_item_w);
				innerLayout.getLayoutParams().height= ViewUtil.itemHeight;
				innerLayout2.getLayoutParams().height= ViewUtil.itemHeight;

				deleteImage.setVisibility(View.VISIBLE);
				interfaceImage.setVisibility(View.GONE);
				deleteImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Real sensor row, where the delete icon is shown in every case. Below
						// gateway 2 it removes locally and polls; from 2 up it sends the Z-Wave
						// remove, filters by uid and refreshes through node info.
						if(Global_Value.GatewayVersionInt<2){
							associatedSensors.remove(sensor);
							associateCandidates.add(sensor);
							associatedAdapter.notifyDataSetChanged();
							if (candidateAdapter != null) {
								candidateAdapter.updateList(getActivity(), associateCandidates);
							}
							((DeviceCommands) null).removeAssociation(getActivity(), getCurrentSensor().getDevice(), associateGroup, sensor.getDevice().uid);
							checkBatteryWarning();
							startAssociatePolling(getActivity());
						}else{
							DeviceCommands.removeAssociationZwave(getActivity(), getCurrentSensor().getDevice(), associateGroup, sensor.getDevice().uid, getCurrentSensor().getInterface().home_id);
							ArrayList<Sensor> newSensors = new ArrayList<Sensor>();
							for (Sensor sen : associatedSensors) {
								if (sen.getDevice().uid != sensor.getDevice().uid) {
									newSensors.add(sen);
								} else {
									associateCandidates.add(sensor);
								}
							}
							associatedSensors = newSensors;
							if (candidateAdapter != null) {
								candidateAdapter.updateList(getActivity(), associateCandidates);
							}
							associatedAdapter.notifyDataSetChanged();
							scheduleRefresh();
						}

					}
				});
				statusText.setVisibility(View.INVISIBLE);
			}
			return layout;
		}

	}

	/**
	 * Multi-channel grid with the same structure; its placeholders also carry an endpoint in chid.
	 */
	public class MultiAssociatedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return multiAssociatedSensors.size();
		}

		@Override
		public Object getItem(int position) {
			return multiAssociatedSensors.get(position).getSensorView();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			FrameLayout layout;
			if (multiAssociatedSensors.get(position).getChannel().functype == -2) {
				final Sensor sensor = multiAssociatedSensors.get(position);
				layout = new Sensor(getActivity(), sensor).createNewSensorView();
				LinearLayout innerLayout = (LinearLayout) layout.findViewById(R.id.background);
				ImageView deleteImage = (ImageView) layout.findViewById(R.id.delete_img);

				innerLayout.setBackgroundResource(R.drawable.bg_item_w);
				innerLayout.getLayoutParams().height = ViewUtil.itemHeight;

				// Only the chid 1 placeholder, as added by multiAddGatewayLayout, marks
				// multiAssociateBusy.
				if (sensor.getChannel().chid == 1) {
					multiAssociateBusy = true;
				}
				// A placeholder gets no delete icon when group 1 is selected and its chid is not
				// 0, or when gGatewayVersion is below 1.78.
				if ((multiAssociateGroup == 1 && sensor.getChannel().chid != 0)||Global_Value.gGatewayVersion < 1.78) {

				} else {
					deleteImage.setVisibility(View.VISIBLE);
					deleteImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							multiAssociatedSensors.remove(sensor);
							multiAssociateCandidates.add(sensor);
							multiAssociatedAdapter.notifyDataSetChanged();
							if (multiCandidateAdapter != null) {
								multiCandidateAdapter.updateList(getActivity(), multiAssociateCandidates);
							}
							checkBatteryWarning();
							// Below gateway 2, chid 0 means a plain association and uses
							// removeAssociation; other chids use the multi-channel remove, and
							// polling follows. Gateway 2 sends one Z-Wave command and refreshes
							// through node info.
							if(Global_Value.GatewayVersionInt<2){
								if (sensor.getChannel().chid == 0)
									DeviceCommands.removeAssociation(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, sensor.getDevice().uid);
								else
									DeviceCommands.removeMultiAssociation(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, sensor.getDevice().uid, sensor.getChannel().chid);
								startMultiAssociatePolling(getActivity());
							}else{
								DeviceCommands.removeMultiAssociationZwave(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, sensor.getDevice().uid,sensor.getChannel().chid, getCurrentSensor().getInterface().home_id);
								scheduleRefresh();
							}

						}
					});
				}

			} else {
				final Sensor sensor = multiAssociatedSensors.get(position);

				layout = new Sensor(getActivity(), sensor).createNewSensorView();
				TextView statusText = (TextView) layout.findViewById(R.id.device_status);
				LinearLayout innerLayout = (LinearLayout) layout.findViewById(R.id.background);
				LinearLayout innerLayout2 = (LinearLayout) layout.findViewById(R.id.background2);
				ImageView interfaceImage = (ImageView) layout.findViewById(R.id.interface_img);
				ImageView deleteImage = (ImageView) layout.findViewById(R.id.delete_img);

				innerLayout.setBackgroundResource(R.drawable.bg_item_w);
				innerLayout.getLayoutParams().height = ViewUtil.itemHeight;
				innerLayout2.getLayoutParams().height = ViewUtil.itemHeight;

				deleteImage.setVisibility(View.VISIBLE);
				interfaceImage.setVisibility(View.GONE);
				deleteImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The local lists change before the command is sent, so the row disappears
						// at once whether or not the gateway accepts the remove.
						multiAssociatedSensors.remove(sensor);
						multiAssociateCandidates.add(sensor);
						multiAssociatedAdapter.notifyDataSetChanged();
						if (multiCandidateAdapter != null) {
							multiCandidateAdapter.updateList(getActivity(), multiAssociateCandidates);
						}
						checkBatteryWarning();
						if(Global_Value.GatewayVersionInt<2){
							if (sensor.getChannel().chid == 0)
								DeviceCommands.removeAssociation(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, sensor.getDevice().uid);
							else
								DeviceCommands.removeMultiAssociation(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, sensor.getDevice().uid, sensor.getChannel().chid);
							startMultiAssociatePolling(getActivity());
						}else{
							DeviceCommands.removeMultiAssociationZwave(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, sensor.getDevice().uid,sensor.getChannel().chid, getCurrentSensor().getInterface().home_id);
							scheduleRefresh();
						}
					}
				});
				statusText.setVisibility(View.INVISIBLE);
			}

			return layout;
		}
	}

	/**
	 * Edits only the given TextView. Nothing is sent until saveSensorChanges compares the title
	 * with the channel name.
	 */
	public void showRenameDialog(final TextView t) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View layout = mInflater.inflate(R.layout.dialog_sensor_change_name, null);
		final EditText t2 = (EditText) layout.findViewById(R.id.editText1);
		CharSequence oldString = t.getText();
		t2.setText(oldString);
		t2.setSelection(oldString.length());
		builder.setView(layout);
		/** popup soft keyboard */
		t2.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is requested 100 ms later, once the dialog is showing and the field can
		// take focus.
		t2.postDelayed(new Runnable() {
			@Override
			public void run() {
				t2.requestFocus();
				if (imm != null) {
					imm.showSoftInput(t2, 0);
				}
			}
		}, 100);

		builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String newString = t2.getText().toString();
				// An empty entry restores the default name, with "(chid)" appended for functype 35
				// or isPan26 devices. For example, a default of "Door" on chid 2 becomes
				// "Door(2)".
				if (newString.equals("")) {
					if (getCurrentSensor().getChannel().functype != 35
							&& !getCurrentSensor().getDevice().isPan26) {
						t.setText(getCurrentSensor().getNameResId(getActivity()));
					} else {
						t.setText(getCurrentSensor().getNameResId(getActivity()) + "(" + getCurrentSensor().getChannel().chid + ")");
					}
				} else {
					t.setText(newString);
				}
				try {
					ViewUtil.hideKeyboard(getActivity(), t2.getWindowToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		builder.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ViewUtil.hideKeyboard(getActivity(), t2.getWindowToken());
			}

		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Parameter read for gateway 2. It remembers the number for the command 56 branch, then sends
	 * the configuration request and node info twice, pausing the calling thread 100 ms between
	 * sends. A non-numeric string throws at the first parse, so nothing is sent and
	 * configParameter is unchanged.
	 */
	public void sendParameter(String s) {
		try {
			configParameter=Integer.parseInt(s);
			DeviceCommands command = null;
			command.requestConfiguration(getActivity(), getCurrentSensor().getDevice(), Integer.parseInt(s), getCurrentSensor().getInterface().home_id);
			Thread.sleep(100);
			command.requestNodeInfo(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getInterface().home_id);
			Thread.sleep(100);
			command.requestConfiguration(getActivity(), getCurrentSensor().getDevice(), Integer.parseInt(s), getCurrentSensor().getInterface().home_id);
			Thread.sleep(100);
			command.requestNodeInfo(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getInterface().home_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Persists a name under a key built from the interface uid below gateway 2, or from home_id
	 * from 2 up, together with the device uid and chid.
	 */
	public void renameSensor(String newName) {
		String key;
		if (Global_Value.GatewayVersionInt < 2) {
			key = ViewUtil.targetKey(currentSensor.getInterface().uid, currentSensor.getDevice().uid, currentSensor.getChannel().chid);
		} else {
			key = ViewUtil.targetKeyForHome(currentSensor.getInterface().home_id, currentSensor.getDevice().uid, currentSensor.getChannel().chid);
		}
		String defaultName = getCurrentSensor().getNameResId(getActivity());
		// numbered marks names that carry "(chid)" by default. Unlike the rename dialog, this test
		// leaves out uid 510 and functypes 420, 430 and 44.
		boolean numbered = getCurrentSensor().getDevice().isPan26 && getCurrentSensor().getDevice().uid != 510
				&& getCurrentSensor().getChannel().functype != 420 && getCurrentSensor().getChannel().functype != 430
				&& getCurrentSensor().getChannel().functype != 44;
		// going back to the default name removes the custom one
		if (newName.equals(getCurrentSensor().getChannel().functype == 35 || numbered
				? defaultName + "(" + getCurrentSensor().getChannel().chid + ")" : defaultName)) {
			// Removal sends the key with an empty string under targetNames, then drops the key
			// locally and renames all sensor views.
			JSONObject commands = new JSONObject();
			try {
				JSONObject names = new JSONObject();
				names.put(key, "");
				commands.put("targetNames", names);
				DeviceCommands.removeSettings(getActivity(), commands);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Global_Value.targetNames.remove(key);
			Global_Value.sSensorObservable.changeAllSensorName(getActivity());
		} else {
			// A custom name is stored locally and pushed to observers before the save command is
			// built, so the views update even if building the command fails.
			Global_Value.targetNames.put(key, newName);
			Global_Value.sSensorObservable.changeAllSensorName(getActivity());
			JSONObject commands = new JSONObject();
			try {
				JSONObject names = new JSONObject();
				names.put(key, newName);
				commands.put("targetNames", names);
				DeviceCommands.saveSettings(getActivity(), commands);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists multi-channel candidates; clicking one adds that channel to the selected group.
	 */
	private class MultiCandidateAdapter extends BaseAdapter{
		private ArrayList<Sensor> sensors = new ArrayList<Sensor>();
		private Context context;

		MultiCandidateAdapter(Context context, ArrayList<Sensor> sensors) {
			this.context = context;
			this.sensors = sensors;
		}

		void updateList(Context context, ArrayList<Sensor> newList) {
			this.context = context;
			this.sensors = newList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sensors.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null; getView reads the list directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ArrayList<Sensor> allSensors = sensors;
			// Each row is drawn from a Sensor built from the list entry, and a click adds that
			// object to multiAssociatedSensors.
			final Sensor sensor = new Sensor(context, allSensors.get(position));
			View view = sensor.getSensorView();
			LinearLayout background = (LinearLayout) view.findViewById(R.id.background);
			background.getLayoutParams().height = ViewUtil.itemHeight;
		
			background.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ArrayList<Sensor> newList=new ArrayList<Sensor>();
					multiAssociatedSensors.add(sensor);
					// Only the entry with the same uid and chid leaves the candidates, so other
					// channels of that device stay selectable.
					for(Sensor ch:allSensors){
						if(ch.getDevice().uid==sensor.getDevice().uid&&ch.getChannel().chid==sensor.getChannel().chid){
							continue;
						}else{
							newList.add(ch);
						}
					}
					multiAssociateCandidates=newList;
					multiAssociatedAdapter.notifyDataSetChanged();
					if(multiCandidateAdapter!=null){
						multiCandidateAdapter.updateList(getActivity(),multiAssociateCandidates);
					}
					checkBatteryWarning();
					// Below gateway 2 the add is confirmed by polling; from 2 up it is confirmed
					// by a node info refresh.
					if(Global_Value.GatewayVersionInt<2){
						DeviceCommands.addMultiAssociation(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, sensor.getDevice().uid, sensor.getChannel().chid);
						startMultiAssociatePolling(getActivity());
					}else{
						DeviceCommands.addMultiAssociationZwave(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, sensor.getDevice().uid, sensor.getChannel().chid, getCurrentSensor().getInterface().home_id);
						scheduleRefresh();
					}
					
				}
			});
			return view;
		}
	}
	
	/**
	 * Lists plain association candidates; a click associates the whole device.
	 */
	private class CandidateAdapter extends BaseAdapter {
		private ArrayList<Sensor> sensors = new ArrayList<Sensor>();
		private Context context;

		CandidateAdapter(Context context, ArrayList<Sensor> sensors) {
			this.context = context;
			this.sensors = sensors;
		}

		void updateList(Context context, ArrayList<Sensor> newList) {
			this.context = context;
			this.sensors = newList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sensors.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ArrayList<Sensor> allSensors = sensors;
			final Sensor sensor = new Sensor(context, allSensors.get(position));
			View view = sensor.getSensorView();
			LinearLayout background = (LinearLayout) view.findViewById(R.id.background);
			background.getLayoutParams().height = ViewUtil.itemHeight;

			background.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Below gateway 2, the first entry with the clicked uid and a functype other
					// than 0 represents the device in the grid, and every entry with that uid
					// leaves the candidates. If all its entries have functype 0, the command is
					// still sent, but nothing is added locally until the poll reply.
					if (Global_Value.GatewayVersionInt < 2) {
						ArrayList<Sensor> newList = new ArrayList<Sensor>();
						for (Sensor sen : allSensors) {
							if (sen.getDevice().uid == sensor.getDevice().uid&&sen.getChannel().functype!=0) {
								associatedSensors.add(sen);
								break;
							}
						}
						for (Sensor sen : allSensors) {
							if (sen.getDevice().uid != sensor.getDevice().uid) {
								newList.add(sen);
							}
						}
						DeviceCommands command = null;
						command.addAssociation(context, getCurrentSensor().getDevice(), associateGroup, sensor.getDevice().uid);
						associateCandidates = newList;
						associatedAdapter.notifyDataSetChanged();
						if (candidateAdapter != null) {
							candidateAdapter.updateList(getActivity(), associateCandidates);
						}
						checkBatteryWarning();
						startAssociatePolling(getActivity());
					} else {
						DeviceCommands command = null;
						command.addAssociationZwave(getActivity(), getCurrentSensor().getDevice(), associateGroup, sensor.getDevice().uid, getCurrentSensor().getInterface().home_id);
						ArrayList<Sensor> newList=new ArrayList<Sensor>();
						// From gateway 2 up, this walks associateCandidates and moves the first
						// entry with the clicked uid into the grid unless that uid is already
						// there. The other entries of that device are dropped.
						for(Sensor currentSensor:associateCandidates){
							if(currentSensor.getDevice().uid!=sensor.getDevice().uid){
								newList.add(currentSensor);
							}else{
								Boolean isDuplicate=false;
								for(Sensor associateSensor:associatedSensors){
									if(associateSensor.getDevice().uid==currentSensor.getDevice().uid){
										isDuplicate=true;
										break;
									}
								}
								if(!isDuplicate){
									associatedSensors.add(currentSensor);
								}
							}
						}
						associateCandidates=newList;
						associatedAdapter.notifyDataSetChanged();
						if(candidateAdapter!=null){
							candidateAdapter.updateList(getActivity(), associateCandidates);
						}
						checkBatteryWarning();
						scheduleRefresh();
					}
				}
			});
			return view;
		}
	}

	// adapters
	public static class RoomSpinnerAdapter extends ArrayAdapter<String> {
		Context context;
		String[] items = new String[] {};

		/**
		 * Room names for the spinner; items keeps the array so both view methods can index it
		 * directly.
		 */
		public RoomSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drop-down rows reuse convertView when one is given, centre the text and size it at
			// 17 divided by textScale; for example, a scale of 1.25 gives 13.6.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.my_spinner_item, parent, false);
			}
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setGravity(Gravity.CENTER);
			tv.setText(items[position]);
			tv.setTextSize(17.0f / ViewUtil.textScale(context));
			ViewUtil.applyTextStyle(context, tv);
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner uses the same layout and sizing, without centring.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.my_spinner_item, parent, false);
			}
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(17.0f / ViewUtil.textScale(context));
			ViewUtil.applyTextStyle(context, tv);
			return convertView;
		}
	}

	// view setups
	public void hideSwitchIfGateway2() {
		// Hide switch button if gateway is version 2 or later
		if (Global_Value.GatewayVersionInt >= 2) {
			getSwitchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Gateway 2 group label. It requests node info, so the list is rebuilt for the new group when
	 * command 56 arrives, and it shows the max node count from the cached group right away.
	 */
	public void bindMaxNodeGroup(final TextView label, final int groupnumber) {
		label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceCommands command = null;
				command.requestNodeInfo(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getInterface().home_id);
				resetAssociateTextColors();
				associateGroup = groupnumber;
				label.setTextColor(Color.parseColor("#0068d9"));
				GroupList grouptemp = new GroupList();
				// There is no break, so the last group with this id wins; with none, the default
				// GroupList's value is shown.
				for (int i = 0; i < getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.size(); i++) {
					if (getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.get(i).group_id == associateGroup) {
						grouptemp = getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.get(i);
					}
				}
				int groupCount = grouptemp.max_supported_nodes;
				maxNodeText.setText("Max Node: " + String.valueOf(groupCount));
			}
		});
	}

	/**
	 * Multi-channel twin of bindMaxNodeGroup, reading max_nodes_supported from the cached
	 * multi-channel groups.
	 */
	public void bindMultiMaxNodeGroup(final TextView label, final int groupnumber) {
		label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceCommands command = null;
				command.requestNodeInfo(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getInterface().home_id);
				resetMultiTextColors();
				multiAssociateGroup = groupnumber;
				label.setTextColor(Color.parseColor("#0068d9"));
				Group grouptemp = new Group();
				for (int i = 0; i < getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.size(); i++) {
					if (getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.get(i).group_id == multiAssociateGroup) {
						grouptemp = getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.get(i);
					}
				}
				int groupCount = grouptemp.max_nodes_supported;
				multiMaxNodeText.setText("Max Node: " + String.valueOf(groupCount));
			}
		});
	}

	/**
	 * Labels as many groups as zwaveInfo reports, up to the 12 labels present, and binds each one
	 * through bindMaxNodeGroup.
	 */
	public void fillAssociateLabels() {
		int groupCount = getCurrentSensor().getDevice().getZwaveInfo().association.supported_groupings;
		for (int i = 0; i < groupCount; i++) {
			if (i < groupTexts.size()) {
				groupTexts.get(i).setText(getString(R.string.string_UI_group) + String.valueOf(i + 1));
				bindMaxNodeGroup(groupTexts.get(i), (i + 1));
			}
		}
	}

	/**
	 * Same labelling for multi-channel groups, bound through bindMultiMaxNodeGroup.
	 */
	public void fillMultiAssociateLabels() {
		int groupCount = getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.supported_groupings;

		for (int i = 0; i < groupCount; i++) {
			if (i < multiGroupTexts.size()) {
				multiGroupTexts.get(i).setText(getString(R.string.string_UI_group) + String.valueOf(i + 1));
				bindMultiMaxNodeGroup(multiGroupTexts.get(i), (i + 1));
			}
		}
	}

	/**
	 * Re-applies the column count, 3 in landscape and 2 otherwise, and swaps the bottom bars to
	 * match. Each grid is touched only if both it and its adapter exist.
	 */
	public void refreshGridColumns() {
		if (Global_Value.landScapeMode) {
			portraitBar.setVisibility(View.GONE);
			landBar.setVisibility(View.VISIBLE);
			columns = 3;
		} else {
			portraitBar.setVisibility(View.VISIBLE);
			landBar.setVisibility(View.GONE);
			columns = 2;
		}
		if (associatedAdapter != null) {
			if (deviceGrid!=null) {
				deviceGrid.setNumColumns(columns);
				associatedAdapter.notifyDataSetChanged();
			}		
		}
		if(candidateAdapter!=null){
			if(addDeviceGrid!=null){
				addDeviceGrid.setNumColumns(columns);
				candidateAdapter.notifyDataSetChanged();
			}
		}
		if (multiAssociatedAdapter != null) {
			if (multiDeviceGrid!=null) {
				multiDeviceGrid.setNumColumns(columns);
				multiAssociatedAdapter.notifyDataSetChanged();
			}
		}
		if (multiCandidateAdapter != null) {
			if (multiAddDeviceGrid != null) {
				multiAddDeviceGrid.setNumColumns(columns);
				multiCandidateAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fills the spinner with the none label followed by every room title, and preselects the room
	 * that holds this sensor.
	 */
	public void setupRoomSpinner() {
		selectedRoomTitle = getActivity().getString(R.string.string_UI_none);
		ArrayList<String> items = new ArrayList<>();
		items.add(getActivity().getString(R.string.string_UI_none));
		for (int i = 0; i < Global_Value.roomInfos.size(); i++) {
			items.add(Global_Value.roomInfos.get(i).title);
		}
		String[] objects = items.toArray(new String[items.size()]);
		roomAdapter = new RoomSpinnerAdapter(getActivity(), R.layout.my_spinner_item, objects);
		roomAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
		roomSpinner.setAdapter(roomAdapter);
		// The offset is scaledSize(92) / 3 times the truncated scale factor squared. For example,
		// a factor of 2.5 truncates to 2, giving scaledSize / 3 * 4.
		roomSpinner.setDropDownVerticalOffset((ViewUtil.scaledSize(getActivity(),92)/3)*((int) ViewUtil.scaleFactor(getActivity()))*((int) ViewUtil.scaleFactor(getActivity())));
		roomSpinner.setPopupBackgroundResource(R.drawable.bg_item_w);
		// Each room whose sensors include this one is selected in turn, so the last such room ends
		// up chosen and remembered in selectedRoomTitle.
		for (RoomInfo room : Global_Value.roomInfos) {
			for (Sensor sensor : room.sensors) {
				if (sensor.isTheSameSensor(currentSensor)) {
					for (int i = 0; i < roomAdapter.getCount(); i++) {
						roomSpinner.setSelection(roomAdapter.getPosition(room.title));
						selectedRoomTitle = room.title;
					}
				}
			}
		}
	}
	
	/**
	 * Looks up every view the screen uses. getView() must already return the root view, which is
	 * why this runs from onActivityCreated.
	 */
	public void bindViews() {
		ScrollView sview=(ScrollView)getView().findViewById(com.zenvivio.libm2m.R.id.scrollView);
		backgroundLayout = (LinearLayout) getView().findViewById(R.id.background);
		
		previousButton = (LinearLayout) getView().findViewById(R.id.bottom_previous);
		deleteButton = (LinearLayout) getView().findViewById(R.id.bottom_delete);
		titleBarLayout = (LinearLayout) getView().findViewById(R.id.title_bar2);
		
		infoDetail = (LinearLayout) getView().findViewById(R.id.info_detail);

		portraitBar = (LinearLayout) getView().findViewById(R.id.bar);
		landBar = (LinearLayout) getView().findViewById(R.id.bar_land);
		
		previousLandButton = (LinearLayout) getView().findViewById(R.id.bottom_previous_land);
		deleteLandButton = (LinearLayout) getView().findViewById(R.id.bottom_delete_land);
		spinnerLayout = (FrameLayout) getView().findViewById(R.id.spinner_layout);
		previousImage = (ImageView) getView().findViewById(R.id.img_previous);
		deleteImage = (ImageView) getView().findViewById(R.id.img_delete);
		
		previousLandImage = (ImageView) getView().findViewById(R.id.img_previous_land);
		deleteLandImage = (ImageView) getView().findViewById(R.id.img_delete_land);
		
		previousText = (TextView) getView().findViewById(R.id.text_previous);
		deleteText = (TextView) getView().findViewById(R.id.text_delete);
		titleText = (TextView) getView().findViewById(R.id.sensor_title);
		titleBar = (FrameLayout) getView().findViewById(R.id.title_bar);
		statusText = (TextView) getView().findViewById(R.id.status);
		sensorIcon = (ImageView) getView().findViewById(com.zenvivio.libm2m.R.id.icon);

		getSwitchButton = (ImageView) getView().findViewById(R.id.btn_getswich);
		clearButton = (ImageView) getView().findViewById(R.id.btn_clear);
		loggerView = (LoggerListView) getView().findViewById(R.id.listView);

		paramText = (TextView) getView().findViewById(R.id.text_param);
		valueText = (TextView) getView().findViewById(R.id.text_value);
		sizeText = (TextView) getView().findViewById(R.id.text_size);
		
		readButton = (TextView) getView().findViewById(R.id.text_read);
		writeButton = (TextView) getView().findViewById(R.id.text_write);
		cloudText = (TextView) getView().findViewById(R.id.text_cloud);
		
		paramEdit = (EditText) getView().findViewById(R.id.editText_param);
		valueEdit = (EditText) getView().findViewById(R.id.editText_value);
		sizeEdit = (EditText) getView().findViewById(R.id.editText_size);
		// Parameter and size accept unsigned digits only; value also accepts a minus sign.
		paramEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		sizeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		readButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_grey));
		writeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_grey));
		
		ImageView configButton = (ImageView) getView().findViewById(R.id.btn_config);
		manualButton = (ImageView) getView().findViewById(R.id.btn_config_manuel);
		allSwitchLayout = (LinearLayout) getView().findViewById(R.id.layout9);
		chartLayout=(LinearLayout)getView().findViewById(R.id.layout13);
		cloudLayout=(LinearLayout)getView().findViewById(R.id.layout_cloud);
		
		switchModeLayout = (LinearLayout) getView().findViewById(R.id.layout_switch_mode);
		switchModeDetail = (LinearLayout) getView().findViewById(R.id.switch_mode_detail);
		switchModeButton = (ImageView) getView().findViewById(R.id.btn_switch_mode);
		switchModeText = (TextView) getView().findViewById(R.id.text_switch_mode);
		excludeAllOnAllOffBox = (CheckBox) getView().findViewById(R.id.exclude_all_on_all_off);
		excludeAllOnBox = (CheckBox) getView().findViewById(R.id.exclude_all_on);
		excludeAllOffBox = (CheckBox) getView().findViewById(R.id.exclude_all_off);
		includeAllOnAllOffBox = (CheckBox) getView().findViewById(R.id.include_all_on_all_off);
		
		nodeLayout = (LinearLayout) getView().findViewById(R.id.layout5);
		roomSpinner = (Spinner) getView().findViewById(R.id.spinner);
		associateRow = (LinearLayout) getView().findViewById(R.id.layout6);
		multiAssociateRow = (LinearLayout) getView().findViewById(R.id.layout18);
		associateText = (TextView) getView().findViewById(R.id.text_associate);
		multiAssociateText = (TextView) getView().findViewById(R.id.text_multi_associate);
		associateSection = (LinearLayout) getView().findViewById(R.id.layout_associate);
		multiAssociateSection = (LinearLayout) getView().findViewById(R.id.layout_multi_associate);
		associateDetail = (LinearLayout) getView().findViewById(R.id.associate_detail);
		multiAssociateDetail = (LinearLayout) getView().findViewById(R.id.multi_associate_detail);
		associateButton = (ImageView) getView().findViewById(R.id.btn_associate);
		multiAssociateButton = (ImageView) getView().findViewById(R.id.btn_multi_associate);
		cloudButton = (ImageView) getView().findViewById(R.id.btn_cloud);
		
		associateItem1 = (LinearLayout) getView().findViewById(R.id.associate_detail_1_1);
		associateItem2 = (LinearLayout) getView().findViewById(R.id.associate_detail_1_2);
		associateItem3 = (LinearLayout) getView().findViewById(R.id.associate_detail_1_3);
		associateItem4 = (LinearLayout) getView().findViewById(R.id.associate_detail_1_4);
		multiAssociateItem1 = (LinearLayout) getView().findViewById(R.id.multi_associate_detail_1_1);
		multiAssociateItem2 = (LinearLayout) getView().findViewById(R.id.multi_associate_detail_1_2);
		multiAssociateItem3 = (LinearLayout) getView().findViewById(R.id.multi_associate_detail_1_3);
		multiAssociateItem4 = (LinearLayout) getView().findViewById(R.id.multi_associate_detail_1_4);
		
		groupLayout1 = (LinearLayout) getView().findViewById(R.id.layout_group1);
		groupLayout2 = (LinearLayout) getView().findViewById(R.id.layout_group2);
		groupLayout3 = (LinearLayout) getView().findViewById(R.id.layout_group3);
		groupLayout4 = (LinearLayout) getView().findViewById(R.id.layout_group4);
		groupLayout5 = (LinearLayout) getView().findViewById(R.id.layout_group5);
		groupLayout6 = (LinearLayout) getView().findViewById(R.id.layout_group6);
		groupLayout7 = (LinearLayout) getView().findViewById(R.id.layout_group7);
		groupLayout8 = (LinearLayout) getView().findViewById(R.id.layout_group8);
		groupLayout9 = (LinearLayout) getView().findViewById(R.id.layout_group9);
		groupLayout10 = (LinearLayout) getView().findViewById(R.id.layout_group10);
		groupLayout11 = (LinearLayout) getView().findViewById(R.id.layout_group11);
		groupLayout12 = (LinearLayout) getView().findViewById(R.id.layout_group12);
		multiGroupLayout1 = (LinearLayout) getView().findViewById(R.id.layout_multi_group1);
		multiGroupLayout2 = (LinearLayout) getView().findViewById(R.id.layout_multi_group2);
		multiGroupLayout3 = (LinearLayout) getView().findViewById(R.id.layout_multi_group3);
		multiGroupLayout4 = (LinearLayout) getView().findViewById(R.id.layout_multi_group4);
		multiGroupLayout5 = (LinearLayout) getView().findViewById(R.id.layout_multi_group5);
		multiGroupLayout6 = (LinearLayout) getView().findViewById(R.id.layout_multi_group6);
		multiGroupLayout7 = (LinearLayout) getView().findViewById(R.id.layout_multi_group7);
		multiGroupLayout8 = (LinearLayout) getView().findViewById(R.id.layout_multi_group8);
		multiGroupLayout9 = (LinearLayout) getView().findViewById(R.id.layout_multi_group9);
		multiGroupLayout10 = (LinearLayout) getView().findViewById(R.id.layout_multi_group10);
		multiGroupLayout11 = (LinearLayout) getView().findViewById(R.id.layout_multi_group11);
		multiGroupLayout12 = (LinearLayout) getView().findViewById(R.id.layout_multi_group12);
		addDeviceLayout = (LinearLayout) getView().findViewById(R.id.layout_add_device);
		multiAddDeviceLayout = (LinearLayout) getView().findViewById(R.id.layout_multi_add_device);
		addGatewayLayout = (LinearLayout) getView().findViewById(R.id.layout_add_gateway);
		multiAddGatewayLayout = (LinearLayout) getView().findViewById(R.id.layout_multi_add_gateway);
		addDevicePanel = (LinearLayout) getView().findViewById(R.id.add_device_layout);
		multiAddDevicePanel = (LinearLayout) getView().findViewById(R.id.multi_add_device_layout);
		groupText1 = (TextView) getView().findViewById(R.id.text_group1);
		groupText2 = (TextView) getView().findViewById(R.id.text_group2);
		groupText3 = (TextView) getView().findViewById(R.id.text_group3);
		groupText4 = (TextView) getView().findViewById(R.id.text_group4);
		groupText5 = (TextView) getView().findViewById(R.id.text_group5);
		groupText6 = (TextView) getView().findViewById(R.id.text_group6);
		groupText7 = (TextView) getView().findViewById(R.id.text_group7);
		groupText8 = (TextView) getView().findViewById(R.id.text_group8);
		groupText9 = (TextView) getView().findViewById(R.id.text_group9);
		groupText10 = (TextView) getView().findViewById(R.id.text_group10);
		groupText11 = (TextView) getView().findViewById(R.id.text_group11);
		groupText12 = (TextView) getView().findViewById(R.id.text_group12);
		maxNodeText = (TextView) getView().findViewById(R.id.text_maxnode);

		multiGroupText1 = (TextView) getView().findViewById(R.id.text_multi_group1);
		multiGroupText2 = (TextView) getView().findViewById(R.id.text_multi_group2);
		multiGroupText3 = (TextView) getView().findViewById(R.id.text_multi_group3);
		multiGroupText4 = (TextView) getView().findViewById(R.id.text_multi_group4);
		multiGroupText5 = (TextView) getView().findViewById(R.id.text_multi_group5);
		multiGroupText6 = (TextView) getView().findViewById(R.id.text_multi_group6);
		multiGroupText7 = (TextView) getView().findViewById(R.id.text_multi_group7);
		multiGroupText8 = (TextView) getView().findViewById(R.id.text_multi_group8);
		multiGroupText9 = (TextView) getView().findViewById(R.id.text_multi_group9);
		multiGroupText10 = (TextView) getView().findViewById(R.id.text_multi_group10);
		multiGroupText11 = (TextView) getView().findViewById(R.id.text_multi_group11);
		multiGroupText12 = (TextView) getView().findViewById(R.id.text_multi_group12);
		multiMaxNodeText = (TextView) getView().findViewById(R.id.text_multi_maxnode);

		addDeviceText = (TextView) getView().findViewById(R.id.text_add_device);
		multiAddDeviceText = (TextView) getView().findViewById(R.id.text_multi_add_device);
		addGatewayText = (TextView) getView().findViewById(R.id.text_add_gateway);
		multiAddGatewayText = (TextView) getView().findViewById(R.id.text_multi_add_gateway);
		deviceGrid = (GridView) getView().findViewById(R.id.device_grid);
		multiDeviceGrid = (GridView) getView().findViewById(R.id.multi_device_grid);
		addDeviceGrid = (GridView) getView().findViewById(R.id.add_device_grid);
		multiAddDeviceGrid = (GridView) getView().findViewById(R.id.multi_add_device_grid);
	}

	/**
	 * Wires the switch refresh button, log clearing, the bottom bar buttons and the three section
	 * toggles.
	 */
	public void setupClickListeners() {
		Animation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(2000);
		// setRepeatCount(1) plays the 2000 ms spin twice, so one tap animates for about 4 s.
		rotation.setRepeatCount(1);

		getSwitchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DeviceCommands command = null;
				command.requestSwitchState(getActivity(), getCurrentSensor().getDevice().uid);
				getSwitchButton.startAnimation(rotation);
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the stored events, then redraws the list from the now empty log.
				loggerView.clearEvents();
				loggerView.refreshEvents();
			}
		});

		previousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With gEnableLock set to 1 the screen stays open and the locked message shows.
				// Otherwise pending name and room edits are saved before dismiss.
				if (Global_Value.gEnableLock != 1) {
					saveSensorChanges();
					dismiss();
				} else {
					DialogHelper.showLockedMessage(getActivity());
				}
			}
		});

		previousLandButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global_Value.gEnableLock != 1) {
					saveSensorChanges();
					dismiss();
				} else {
					DialogHelper.showLockedMessage(getActivity());
				}
			}
		});

		// Deletion is withheld in these cases: below gateway 2 for functypes 420, 430 and 44 and
		// uid 510, and at any gateway version for functype 1 or interface protocol 4. Those
		// sensors get dimmed delete controls and no click handlers.
		if ((Global_Value.GatewayVersionInt<2&&(getCurrentSensor().getChannel().functype == 420
				|| getCurrentSensor().getChannel().functype == 430
				|| getCurrentSensor().getChannel().functype == 44 
				|| getCurrentSensor().getDevice().uid == 510))
				|| (getCurrentSensor().getChannel().functype == 1)
				|| (getCurrentSensor().getInterface().protocol == 4)) {
			// Image alpha 100 of 255 is about 0.39, which matches the text alpha below, so the
			// icon and the label dim by the same amount.
			deleteImage.setImageAlpha(100);
			deleteLandImage.setImageAlpha(100);
			deleteText.setAlpha(0.39f);
		} else {
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemoveDevice();
				}
			});
			deleteLandButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemoveDevice();
				}
			});
		}

		// The three sections share bindToggle; only the two association toggles also fetch group
		// data when they open.
		bindToggle(switchModeButton, switchModeDetail, allSwitchLayout);
		bindToggle(associateButton, associateDetail, associateRow);
		bindToggle(multiAssociateButton, multiAssociateDetail, multiAssociateRow);

	}

	/**
	 * Removal passes two confirmations, a yes/no dialog and then a password dialog, and is blocked
	 * entirely while gEnableLock is 1.
	 */
	public void confirmRemoveDevice() {

		if (Global_Value.gEnableLock != 1) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.string_builder_remove_device)
					.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							AlertDialog.Builder passwordDialog = new AlertDialog.Builder(getActivity());
							passwordDialog.setTitle(R.string.string_message_error_password);
							final EditText password = new EditText(getActivity());
							password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							passwordDialog.setView(password);
							passwordDialog.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Removal goes ahead only when the entry equals the
									// login's DeviceCommands.password. A mismatch shows an error and
									// keeps the fragment open.
									if (!password.getText().toString().equals(DeviceCommands.password)) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												DialogHelper.showMessage(getActivity(), R.string.string_message_password_not_correct, "", -1, R.string.string_button_ok);
											}
										});
									} else {
										// Below gateway 2, functype 47 is removed directly and the
										// screen closes; other devices go through
										// removeFailedNode, which closes the screen once the
										// removal is reported.
										if(Global_Value.GatewayVersionInt<2){
											if (getCurrentSensor().getChannel().functype == 47) {
												DeviceCommands.removeDevice(getActivity(), getCurrentSensor().getDevice().uid);
												dismiss();
											} else {
												removeFailedNode();
											}

										}else{
											// From gateway 2 up, functype 47 uses removeDevice,
											// protocol 3 functypes 24 and 41 use removeRepeater,
											// and the rest use removeNode.
											if (getCurrentSensor().getChannel().functype == 47) {
												DeviceCommands.removeDevice(getActivity(), getCurrentSensor().getDevice().uid);
											}else if(getCurrentSensor().getInterface().protocol == 3 &&(getCurrentSensor().getChannel().functype == 24 || getCurrentSensor().getChannel().functype == 41)){
												DeviceCommands.removeRepeater(getActivity(), getCurrentSensor().getDevice().uid,getCurrentSensor().getInterface().home_id);

											} else {
												DeviceCommands.removeNode(getActivity(), getCurrentSensor().getDevice().uid,getCurrentSensor().getInterface().home_id);
											}
											// After 1 s the device list is requested again and the
											// screen closes, whatever the outcome of the remove.
											Handler handler = new Handler();
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													DeviceCommands.requestDeviceList(getActivity());
													dismiss();

												}
											}, 1000);

										}

									}
									// The keyboard is hidden on both the match and the mismatch
									// path.
									ViewUtil.hideKeyboard(getActivity(), password.getWindowToken());
								}
							});
							passwordDialog.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							passwordDialog.show();
						}
					}).setNegativeButton(R.string.string_button_cancel, null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			DialogHelper.showLockedMessage(getActivity());
		}
	}

	/**
	 * Flags a removal in progress in Global_Value, asks the gateway to remove the node by uid, and
	 * then watches the flag.
	 */
	public void removeFailedNode() {
		Global_Value.RemoveFailNodeFlag = true;
		DeviceCommands.requestRemoveFailNode(getActivity(), getCurrentSensor().getDevice().uid);
		// Checks the flag once per second for up to 30 s.
		new CountDownTimer(30000, 1000) {
			@SuppressLint("ShowToast")
			public void onTick(long millisUntilFinished) {
				if (Global_Value.RemoveFailNodeFlag) {
					if (removeToast == null) {
						removeToast = Toast.makeText(getActivity(), R.string.string_message_device_removing, Toast.LENGTH_LONG);
					}
					removeToast.setText(R.string.string_message_device_removing);
					removeToast.show();
				} else {
					// The flag is cleared outside this timer when the removal completes. The next
					// tick then closes the screen and cancels the timer, which also keeps onFinish
					// from showing the failure toast.
					dismiss();
					cancel();
				}
			}

			// If the timer runs the full 30 s with no cancel, it reports failure and clears the
			// flag so later removals start clean.
			@SuppressLint("ShowToast")
			public void onFinish() {
				if (removeToast == null) {
					removeToast = Toast.makeText(getActivity(), R.string.string_message_device_remove_fail, Toast.LENGTH_LONG);
				}
				removeToast.setText(R.string.string_message_device_remove_fail);
				removeToast.show();
				Global_Value.RemoveFailNodeFlag = false;
			}
		}.start();
	}

	/**
	 * Runs when the previous button leaves the screen. It writes a changed title through
	 * renameSensor and, if the spinner choice changed, sends room settings, mirrors them in
	 * roomInfos and sensors_not_in_room, and broadcasts ROOM_UPDATE.
	 */
	public void saveSensorChanges() {
		if (!currentSensor.getChannel().name.equals(titleText.getText().toString())) {
			renameSensor(titleText.getText().toString());
		}
		// A room change takes one of three paths: moving to none removes the sensor from the old
		// room, moving from none adds it to the new room, and moving between two rooms sends a
		// remove and then a separate add.
		if (!roomSpinner.getSelectedItem().toString().equals(selectedRoomTitle)) {
			if (roomSpinner.getSelectedItem().toString().equals(getActivity().getString(R.string.string_UI_none))) {
				JSONObject commands = new JSONObject();
				try {
					// Payload shape: {"rooms":[{"title":old
					// title,"targets":[{"dev":uid,"ch":chid,"if" or "home_id":id}]}]}. The
					// interface uid identifies the target below gateway 2, and home_id does from 2
					// up.
					JSONArray targets = new JSONArray();
					final JSONObject target = new JSONObject();
					target.put("dev", currentSensor.getDevice().uid);
					target.put("ch", currentSensor.getChannel().chid);
					if(Global_Value.GatewayVersionInt<2){
						target.put("if", currentSensor.getInterface().uid);
					}else{
						target.put("home_id", currentSensor.getInterface().home_id);
					}
					targets.put(target);
					final JSONObject removeTitle = new JSONObject();
					removeTitle.put("title", selectedRoomTitle);
					final JSONArray removeTitles = new JSONArray();
					removeTitles.put(removeTitle);
					removeTitle.put("targets", targets);
					commands.put("rooms", removeTitles);
					DeviceCommands.removeSettings(getActivity(), commands);
					Global_Value.sensors_not_in_room.add(currentSensor);
					for (RoomInfo room : Global_Value.roomInfos) {
						if (room.title.equals(selectedRoomTitle)) {
							room.sensors.remove(currentSensor);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Coming from none, the sensor leaves sensors_not_in_room and joins every room
				// whose title matches the spinner choice.
				if (selectedRoomTitle.equals(getActivity().getString(R.string.string_UI_none))) {
					JSONObject commands = new JSONObject();
					try {
						JSONArray targets = new JSONArray();
						final JSONObject target = new JSONObject();
						target.put("dev", currentSensor.getDevice().uid);
						target.put("ch", currentSensor.getChannel().chid);
						if(Global_Value.GatewayVersionInt<2){
							target.put("if", currentSensor.getInterface().uid);
						}else{
							target.put("home_id", currentSensor.getInterface().home_id);
						}
						targets.put(target);
						final JSONObject addTitle = new JSONObject();
						addTitle.put("title", roomSpinner.getSelectedItem().toString());
						final JSONArray addTitles = new JSONArray();
						addTitles.put(addTitle);
						addTitle.put("targets", targets);
						commands.put("rooms", addTitles);
						DeviceCommands.saveSettings(getActivity(), commands);
						Global_Value.sensors_not_in_room.remove(currentSensor);
						for (RoomInfo room : Global_Value.roomInfos) {
							if (room.title.equals(roomSpinner.getSelectedItem().toString())) {
								room.sensors.add(currentSensor);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Between rooms, the remove and the add go in two separate commands, each in
					// its own try block, so a failure building one does not stop the other.
					JSONObject commands = new JSONObject();
					try {
						JSONArray targets = new JSONArray();
						final JSONObject target = new JSONObject();
						target.put("dev", currentSensor.getDevice().uid);
						target.put("ch", currentSensor.getChannel().chid);
						if(Global_Value.GatewayVersionInt<2){
							target.put("if", currentSensor.getInterface().uid);
						}else{
							target.put("home_id", currentSensor.getInterface().home_id);
						}
						targets.put(target);
						final JSONObject removeTitle = new JSONObject();
						removeTitle.put("title", selectedRoomTitle);
						final JSONArray removeTitles = new JSONArray();
						removeTitles.put(removeTitle);
						removeTitle.put("targets", targets);
						commands.put("rooms", removeTitles);
						DeviceCommands.removeSettings(getActivity(), commands);
						Global_Value.sensors_not_in_room.remove(currentSensor);
						for (RoomInfo room : Global_Value.roomInfos) {
							if (room.title.equals(selectedRoomTitle)) {
								room.sensors.remove(currentSensor);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					JSONObject commands2 = new JSONObject();
					try {
						JSONArray targets = new JSONArray();
						final JSONObject target = new JSONObject();
						target.put("dev", currentSensor.getDevice().uid);
						target.put("ch", currentSensor.getChannel().chid);
						if(Global_Value.GatewayVersionInt<2){
							target.put("if", currentSensor.getInterface().uid);
						}else{
							target.put("home_id", currentSensor.getInterface().home_id);
						}
						targets.put(target);
						final JSONObject addTitle = new JSONObject();
						addTitle.put("title", roomSpinner.getSelectedItem().toString());
						final JSONArray addTitles = new JSONArray();
						addTitles.put(addTitle);
						addTitle.put("targets", targets);
						commands2.put("rooms", addTitles);
						DeviceCommands.saveSettings(getActivity(), commands2);
						Global_Value.sensors_not_in_room.remove(currentSensor);
						for (RoomInfo room : Global_Value.roomInfos) {
							if (room.title.equals(roomSpinner.getSelectedItem().toString())) {
								room.sensors.add(currentSensor);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Tells ROOM_UPDATE listeners to redraw, with update set to 100. It is sent only when
			// the room changed.
			Bundle bundle = new Bundle();
			bundle.putInt("update", 100);
			
			Intent intent=new Intent(BroadcastActions.ROOM_UPDATE);
			intent.putExtras(bundle);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}

	}

	/**
	 * Appends the device identity rows, and possibly a clear-route button, to infoDetail. Every
	 * call adds new views, so a second call would show a second set.
	 */
	public void showDeviceInfo(){
		final TextView uid = new TextView(getActivity());
		final TextView chid=new TextView(getActivity());
		final TextView homeId=new TextView(getActivity());
		final TextView manufacturer = new TextView(getActivity());
		final TextView product = new TextView(getActivity());
		final TextView type = new TextView(getActivity());
		final TextView zwaveVersion=new TextView(getActivity());
		final TextView responseTime=new TextView(getActivity());
		final TextView subversion=new TextView(getActivity());
		final TextView version=new TextView(getActivity());
		
		ViewUtil.applyTextStyle(getActivity(), uid);
		ViewUtil.applyTextStyle(getActivity(), chid);
		ViewUtil.applyTextStyle(getActivity(), manufacturer);
		ViewUtil.applyTextStyle(getActivity(), product);
		ViewUtil.applyTextStyle(getActivity(), type);
		ViewUtil.applyTextStyle(getActivity(), zwaveVersion);
		ViewUtil.applyTextStyle(getActivity(), homeId);
		ViewUtil.applyTextStyle(getActivity(), responseTime);
		ViewUtil.applyTextStyle(getActivity(), subversion);
		ViewUtil.applyTextStyle(getActivity(), version);
		
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		params.setMargins(20, 0, 0, 0);
		uid.setLayoutParams(params);
		chid.setLayoutParams(params);
		manufacturer.setLayoutParams(params);
		product.setLayoutParams(params);
		type.setLayoutParams(params);
		zwaveVersion.setLayoutParams(params);
		homeId.setLayoutParams(params);
		responseTime.setLayoutParams(params);
		subversion.setLayoutParams(params);
		version.setLayoutParams(params);
		
		// From gateway 2 up, the ids come from zwaveInfo and the version from the device; below 2,
		// they come from the device fields along with response time and subversion.
		if(Global_Value.GatewayVersionInt>=2){
			ZwaveInfo info=getCurrentSensor().getDevice().zwaveInfo;
			uid.setText(String.format("UID: %s", getCurrentSensor().getDevice().uid));
			chid.setText(String.format("CHID: %s", getCurrentSensor().getChannel().chid));
			homeId.setText(String.format("Home ID: %s", getCurrentSensor().getInterface().home_id));
			// Two-byte ids are joined with the high byte first: id1 1 and id2 60 give 1 * 256 + 60
			// = 316.
			manufacturer.setText(String.format("Manufacturer: %s", info.manufacturer_id1*256+info.manufacturer_id2));
			product.setText(String.format("Product: %s", info.product_id1*256+info.product_id2));
			type.setText(String.format("Product Type: %s", info.product_type_id1*256+info.product_type_id2));
			zwaveVersion.setText(String.format("Version: %s", getCurrentSensor().getDevice().version));
			
		}else{
			uid.setText(String.format("UID: %s", getCurrentSensor().getDevice().uid));
			chid.setText(String.format("CHID: %s", getCurrentSensor().getChannel().chid));
			homeId.setText(String.format("Home ID: %s", getCurrentSensor().getInterface().home_id));
			manufacturer.setText(String.format("Manufacturer: %s", getCurrentSensor().getDevice().Manufacture_ID));
			product.setText(String.format("Product: %s", getCurrentSensor().getDevice().Product_ID));
			type.setText(String.format("Product Type: %s", getCurrentSensor().getDevice().Product_type));
			// response_time is in milliseconds: 1234 prints as "1.234" and 5 as "0.005", because
			// %03d pads the remainder to three digits.
			responseTime.setText(String.format("Response Time: %d.%03d %s", getCurrentSensor().getChannel().response_time/1000,getCurrentSensor().getChannel().response_time%1000,getString(R.string.string_UI_sec)));
			subversion.setText(String.format("Subversion: %s", String.valueOf(getCurrentSensor().getDevice().Subversion)));
			version.setText(String.format("Version: %s", String.valueOf(getCurrentSensor().getDevice().Version)));
			
		}
		
		infoDetail.addView(uid);
		infoDetail.addView(chid);
		infoDetail.addView(homeId);
		// Protocol 3 sensors show the version row instead of manufacturer, product and type, and
		// skip even that when forBluguard is set.
		if(getCurrentSensor().getInterface().protocol!=3){
			infoDetail.addView(manufacturer);
			infoDetail.addView(product);
			infoDetail.addView(type);
		}else{
			if(!Global_Value.forBluguard){
				infoDetail.addView(zwaveVersion);
			}
		}
		// Below gateway 2, the response time row appears only for a sensor found in
		// sensors_can_add_to_scene and outside the excluded types. The loop stops at the first
		// such match, so the row is added once.
		if(Global_Value.GatewayVersionInt<2){
			for(Sensor sen:Global_Value.sensors_can_add_to_scene){
				if(sen.isTheSameSensor(getCurrentSensor())){
					if(getCurrentSensor().getDevice().uid != 510&&getCurrentSensor().getChannel().functype != 430 && getCurrentSensor().getChannel().functype != 420 && getCurrentSensor().getChannel().functype != 1&& getCurrentSensor().getChannel().functype != 28){
						infoDetail.addView(responseTime);
						break;
					}
				}
			}
			infoDetail.addView(subversion);
			infoDetail.addView(version);
		}
		
		
		
		// Clear route is offered for functypes in AC_SENSOR and for any isPan26 device, but only
		// on protocol 1 interfaces and for device uids below 505.
		Boolean canClearRoute=false;
		for(Integer ft:Global_Value.AC_SENSOR){
			if(getCurrentSensor().getChannel().functype==ft){
				canClearRoute=true;
				break;
			}
		}
		if(!canClearRoute&&getCurrentSensor().getDevice().isPan26){
			canClearRoute=true;
		}
		
		if(canClearRoute&&getCurrentSensor().getInterface().protocol==1&&getCurrentSensor().getDevice().uid<505){
			Button clearButton=new Button(getActivity());
			clearButton.setText(R.string.sensor_UI_Clear_Route);
			ViewUtil.applyTextStyle(getActivity(), clearButton);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DeviceCommands.clearRoute(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getDevice().home_id);
				}
			});
			infoDetail.addView(clearButton);
		}
		
	}

	/**
	 * Shows the switch-all block and wires its four checkboxes as one choice. This happens when
	 * the channel reports switch_all or the device has an allSwitch mode of 0 or more, except for
	 * uid 510 and functypes 420, 430 and 44.
	 */
	public void setupAllSwitchListeners() {
		if (getCurrentSensor().getChannel().switch_all != 0||getCurrentSensor().getDevice().getZwaveInfo().allSwitch.mode>=0) {
			if (getCurrentSensor().getDevice().uid != 510
					&& getCurrentSensor().getChannel().functype != 420
					&& getCurrentSensor().getChannel().functype != 430
					&& getCurrentSensor().getChannel().functype != 44) {
				allSwitchLayout.setVisibility(View.VISIBLE);
				// The boxes get their initial state before the listeners below exist, so showing
				// the stored state sends nothing.
				if (Global_Value.GatewayVersionInt < 2) {
					updateSwitchAllBoxes(getCurrentSensor().getChannel().switch_all);					
				}else{
					updateSwitchModeBoxes(getCurrentSensor().getDevice().getZwaveInfo().allSwitch.mode);
				}		
				// Each box acts only when checked, so the unchecking done by update*Boxes passes
				// isChecked false and does nothing. Below gateway 2 the sent mode and the stored
				// state differ: sending 0x00 stores 0x10, 0x01 stores 0x11 and 0x02 stores 0x12,
				// while 0xff is the same on both sides.
				excludeAllOnAllOffBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							sendAllSwitchMode(0x00);
							if (Global_Value.GatewayVersionInt < 2) {
								updateSwitchAllBoxes(0x10);
								getCurrentSensor().getChannel().switch_all = 0x10;
							}else{
								updateSwitchModeBoxes(0x00);
								getCurrentSensor().getDevice().getZwaveInfo().allSwitch.mode=0x00;
								}
							
						}

					}
				});

				// Mode 0x01, stored as 0x11 below gateway 2.
				excludeAllOnBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							sendAllSwitchMode(0x01);
							if (Global_Value.GatewayVersionInt < 2) {
								updateSwitchAllBoxes(0x11);
								getCurrentSensor().getChannel().switch_all = 0x11;
							}else{
								updateSwitchModeBoxes(0x01);
								getCurrentSensor().getDevice().getZwaveInfo().allSwitch.mode=0x01;
								}

						}

					}
				});

				// Mode 0x02, stored as 0x12 below gateway 2.
				excludeAllOffBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							sendAllSwitchMode(0x02);
							if (Global_Value.GatewayVersionInt < 2) {
								updateSwitchAllBoxes(0x12);
								getCurrentSensor().getChannel().switch_all = 0x12;
							}else{
								updateSwitchModeBoxes(0x02);
								getCurrentSensor().getDevice().getZwaveInfo().allSwitch.mode=0x02;
								}

						}

					}
				});
				// Mode 0xff, stored unchanged by both gateway generations.
				includeAllOnAllOffBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							sendAllSwitchMode(0xff);
							if (Global_Value.GatewayVersionInt < 2) {
								updateSwitchAllBoxes(0xff);
								getCurrentSensor().getChannel().switch_all = 0xff;
							}else{
								updateSwitchModeBoxes(0xff);
								getCurrentSensor().getDevice().getZwaveInfo().allSwitch.mode=0xff;
								}

						}

					}
				});
			}

		}
	}

	/**
	 * Unchecks all four boxes, then checks the one for a gateway 2 mode; an unlisted mode leaves
	 * all four unchecked. Clearing switchRefreshing at the end closes the window opened by the
	 * command 56 branch.
	 */
	public void updateSwitchModeBoxes(int status) {
		excludeAllOnAllOffBox.setChecked(false);
		excludeAllOnBox.setChecked(false);
		excludeAllOffBox.setChecked(false);
		includeAllOnAllOffBox.setChecked(false);
		switch(status){
		case 0x00:
			excludeAllOnAllOffBox.setChecked(true);
			break;
		case 0x01:
			excludeAllOnBox.setChecked(true);
			break;
		case 0x02:
			excludeAllOffBox.setChecked(true);
			break;
		case 0xff:
			includeAllOnAllOffBox.setChecked(true);
			break;
		}

		switchRefreshing=false;
	}

	/**
	 * Same as updateSwitchModeBoxes for gateways below 2, whose stored states are 0x10, 0x11, 0x12
	 * and 0xff. It leaves switchRefreshing as it is.
	 */
	public void updateSwitchAllBoxes(int state) {
		excludeAllOnAllOffBox.setChecked(false);
		excludeAllOnBox.setChecked(false);
		excludeAllOffBox.setChecked(false);
		includeAllOnAllOffBox.setChecked(false);

		switch (state) {
		case 0x10:
			excludeAllOnAllOffBox.setChecked(true);
			break;
		case 0x11:
			excludeAllOnBox.setChecked(true);
			break;
		case 0x12:
			excludeAllOffBox.setChecked(true);
			break;
		case 0xff:
			includeAllOnAllOffBox.setChecked(true);
			break;
		default:
			break;
		}

	}

	/**
	 * Wires configuration read and write, and the watchers that keep the three number fields in
	 * range.
	 */
	public void setupInputListeners() {
		readButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reading needs a parameter number. Below gateway 2 it goes with functype, uid and
				// chid as strings; from 2 up it goes through sendParameter.
				if (TextUtils.getTrimmedLength(paramEdit.getText()) == 0)
					return;

				ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
				checkBatteryWarning();
				if(Global_Value.GatewayVersionInt<2){
					DeviceCommands.readConfiguration(getActivity(), getCurrentSensor().getChannel().functype, getCurrentSensor().getDevice().uid, getCurrentSensor().getChannel().chid, paramEdit.getText().toString());

				}else{
					sendParameter(paramEdit.getText().toString());
				}
			}
		});

		paramEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				try {
					// Keeps the parameter number in 1..255: 300 becomes 255 and 0 becomes 1.
					// setText runs this watcher again, but the second pass finds the value in
					// range and stops. Text too long for an int also becomes 255.
					if (paramEdit.getText().length() != 0 && Integer.parseInt(paramEdit.getText().toString()) > 255)
						paramEdit.setText("255");
					if (paramEdit.getText().length() != 0 && Integer.parseInt(paramEdit.getText().toString()) <= 0)
						paramEdit.setText("1");
				} catch (NumberFormatException e) {
					paramEdit.setText("255");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		valueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				if (valueEdit.getText().length() != 0) {
					try {
						// BigInteger allows values of any length to be compared, so 99999999999
						// becomes 2147483647. A lone minus sign fails to parse and is only logged,
						// and the write button rejects negatives.
						if (new BigInteger(valueEdit.getText().toString()).compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
							valueEdit.setText("2147483647");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		sizeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				try {
					// Size is forced to 1, 2 or 4: 3 and anything above 4 become 4, and 0 becomes
					// 1. Text too long for an int becomes 4.
					if (sizeEdit.getText().length() != 0 && Integer.parseInt(sizeEdit.getText().toString()) > 4)
						sizeEdit.setText("4");
					if (sizeEdit.getText().length() != 0 && Integer.parseInt(sizeEdit.getText().toString()) == 3)
						sizeEdit.setText("4");
					if (sizeEdit.getText().length() != 0 && Integer.parseInt(sizeEdit.getText().toString()) <= 0)
						sizeEdit.setText("1");
				} catch (NumberFormatException e) {
					sizeEdit.setText("4");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		writeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.getTrimmedLength(paramEdit.getText()) == 0)
					return;
				if (TextUtils.getTrimmedLength(valueEdit.getText()) == 0)
					return;

				// An empty, unparsable or negative value leaves value below 0, and the write is
				// dropped without a message.
				int value = -1;
				if (!valueEdit.getText().toString().isEmpty()) {
					try {
						value = Integer.parseInt(valueEdit.getText().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (value < 0) {
					return;
				}
				ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
				// Below gateway 2 a size is required and all fields go as strings. From 2 up the
				// fields are parsed, and an empty size is sent as -1.
				if(Global_Value.GatewayVersionInt<2){
					if (TextUtils.getTrimmedLength(sizeEdit.getText()) == 0) return;
					checkBatteryWarning();
					DeviceCommands.writeConfiguration(getActivity(), getCurrentSensor(), sizeEdit.getText().toString(), paramEdit.getText().toString(), valueEdit.getText().toString());

				}else{
					try {
						int para = Integer.parseInt(paramEdit.getText().toString());
						int val = Integer.parseInt(valueEdit.getText().toString());
						int size = -1;
						if (TextUtils.getTrimmedLength(sizeEdit.getText()) == 0) {
						} else {
							size = Integer.parseInt(sizeEdit.getText().toString());
						}
						checkBatteryWarning();
						DeviceCommands.writeConfigurationZwave(getActivity(), getCurrentSensor().getDevice(), para, size, val, getCurrentSensor().getInterface().home_id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Sets up the manual button, which opens a device manual whose address is built from the
	 * device's ids.
	 */
	public void setupManualButton() {
		final ZwaveInfo zinfo=getCurrentSensor().getDevice().getZwaveInfo();
			// The manual link exists only for devices whose Manufacture_ID is 316. Other devices
			// get an invisible button that still takes its layout space.
			if(getCurrentSensor().getDevice().Manufacture_ID==316){
				String manu_id=String.valueOf(getCurrentSensor().getDevice().Manufacture_ID);
				String prod_id=String.valueOf(getCurrentSensor().getDevice().Product_ID);
				String prod_type=String.valueOf(getCurrentSensor().getDevice().Product_type);
				String baseUrl;
				if(Global_Value.forAirLive){
					baseUrl="http://tiny.cc/brand_a_manual_";
				}else if(Global_Value.forBluguard){
					baseUrl="http://tiny.cc/brand_b_config_";
				}else{
					baseUrl="http://tiny.cc/brand_c_manual_";
				}
				String url;
				// The file name joins the manufacturer, product and type ids with underscores.
				// From gateway 2 up, each id is rebuilt from its two bytes in zwaveInfo; for
				// example, product_id1 2 and product_id2 1 give 513.
				if(Global_Value.GatewayVersionInt<2){
					url=baseUrl+manu_id+"_"+prod_id+"_"+prod_type;
				}else{
					url=baseUrl+(zinfo.manufacturer_id1*256+zinfo.manufacturer_id2)+"_"+(zinfo.product_id1*256+zinfo.product_id2)+"_"+(zinfo.product_type_id1*256+zinfo.product_type_id2);
				}
				
				// isPar01 devices use a fixed suffix instead of the ids, except when forBluguard
				// is set.
				if(getCurrentSensor().getDevice().isPar01&&!Global_Value.forBluguard){
					url=baseUrl+"par01";
				}
				Log.e("debug", "url: "+url);
				// output wraps the URL in a viewer prefix for the in-app IconAdapter dialog.
				// finalOutput is the bare URL, sent to a browser when forBluguard is set.
				final String output="http://docs.google.com/gview?embedded=true&url="+url;
				final String finalOutput=url;
				manualButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!Global_Value.forBluguard){
							Bundle bundle = new Bundle();
							bundle.putString("url", output);
							DialogFragment newFragment = new IconAdapter();
							newFragment.setArguments(bundle);
							newFragment.show(getFragmentManager(), "web");
						}else{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalOutput));
	                        getActivity().startActivity(browserIntent);
						}
						
					}
				});
				// In DebugMode, a long press shows the wrapped URL as a toast.
				if(Global_Value.DebugMode){
					manualButton.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							Toast.makeText(getActivity(),output,Toast.LENGTH_SHORT).show();
							return true;
						}
					});
				}
				
			}else{
				manualButton.setVisibility(View.INVISIBLE);				
			}
	}
	
	/**
	 * Hides the chart row for gateways below 1.78 or an "iZBModule01" device, and wires the cloud
	 * button to open the sensor's chart in a browser.
	 */
	public void setupChartLink(){
		if((Global_Value.gGatewayVersion<1.78||getCurrentSensor().getDevice().version.equals("iZBModule01"))){
			chartLayout.setVisibility(View.GONE);
		}
		cloudButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a gateway MAC no chart address can be built, so the tap does nothing.
				// The address path is the MAC, the device uid and the chid.
				if(Global_Value.MAC==null){
					return;
				}
				String chartUrl="https://charts.example/gateway/sensorChart/"+Global_Value.MAC+"/"+getCurrentSensor().getDevice().uid+"/"+getCurrentSensor().getChannel().chid;
				Log.e("debug", "chartUrl: "+chartUrl);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(chartUrl));
				startActivity(browserIntent);
			}
		});
	}

	/**
	 * Gateway 2 rebuild of the plain association grid from the cached association data for
	 * associateGroup, followed by the candidate list.
	 */
	public void refreshAssociateList() {
		GroupList grouptemp = new GroupList();
		// Takes the first cached group whose group_id equals associateGroup; with none, an empty
		// GroupList is used.
		for (int i = 0; i < getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.size(); i++) {
			if (getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.get(i).group_id == associateGroup) {
				grouptemp = getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.get(i);
				break;
			}
		}
		int groupCount = grouptemp.max_supported_nodes;
		maxNodeText.setText("Max Node: " + String.valueOf(groupCount));
		associatedSensors.clear();
		
		for (int deviceId : grouptemp.associated_node_id) {
			// Node ids in zwaveInfo are offset by 0x100 to match device uids: node 5 becomes 0x105
			// (261), and node 1 becomes 0x101, which is shown as a functype -2 placeholder.
			int node_id=deviceId + 0x100;

			Sensor addSensor=null;
			if(node_id!=0x101){
				for(Sensor sensor:Global_Value.sensors){
					// Looks only at sensors with the same home_id and takes the first one with
					// that uid, whatever its channel. An unknown node gets a new Sensor carrying
					// only the uid.
					if(sensor.getInterface().home_id.equals(getCurrentSensor().getInterface().home_id)){
						if(sensor.getDevice().uid==node_id){
							addSensor=sensor;
							break;
						}
					}
				}
				if(addSensor==null){
					addSensor=new Sensor(getActivity(), 0);
					addSensor.getDevice().uid=node_id;
				}
				associatedSensors.add(addSensor);
			}else{
				addSensor=new Sensor(getActivity(), new Channel(-2));
				associatedSensors.add(addSensor);
			}
			
		}
		// Candidates are rebuilt after the member list, because they exclude uids that are already
		// associated.
		updateAssociateCandidatesZwave();
		if (candidateAdapter != null) {
			candidateAdapter.updateList(getActivity(), associateCandidates);
		}
		associatedAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Gateway 2 rebuild of the multi-channel grid from the cached group for multiAssociateGroup.
	 */
	public void refreshMultiAssociateList() {
		Group grouptemp=new Group();
		// A device without multi-channel association data leaves the list as it was.
		if(getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation==null){
			return;
		}
		// There is no break here, so the last group with this group_id wins.
		for (int i = 0; i < getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.size(); i++) {
			if (getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.get(i).group_id == multiAssociateGroup) {
				grouptemp = getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.get(i);	
			}
		}
		int groupCount = grouptemp.max_nodes_supported;
		multiMaxNodeText.setText("Max Node: " + String.valueOf(groupCount));
		multiAssociatedSensors.clear();
		for (Endpoint endpoint : grouptemp.endpoints) {
			// Uses the same 0x100 offset as refreshAssociateList, but a match needs both uid and
			// chid, and a placeholder keeps the endpoint as its chid.
			int node_id=endpoint.node_id + 0x100;
			int chid=endpoint.endpoint;
			Sensor addSensor=null;
			if(node_id!=0x101){
				for(Sensor sensor:Global_Value.sensors){
					if(sensor.getInterface().home_id.equals(getCurrentSensor().getInterface().home_id)){
						if(sensor.getDevice().uid==node_id&&sensor.getChannel().chid==chid){
							addSensor=sensor;
							break;
						}
					}
				}
				if(addSensor!=null){
					multiAssociatedSensors.add(addSensor);
				}else{
					addSensor=new Sensor(getActivity(), 0);
					addSensor.getDevice().uid=node_id;
					addSensor.getChannel().chid=chid;
					multiAssociatedSensors.add(addSensor);
				}
			}else{
				Channel rchannel=new Channel(-2);
				rchannel.chid=chid;
				addSensor=new Sensor(getActivity(), rchannel);
				multiAssociatedSensors.add(addSensor);
			}
		}
		updateMultiCandidatesZwave();

		multiAssociatedAdapter.notifyDataSetChanged();
		if(multiCandidateAdapter!=null){
			multiCandidateAdapter.updateList(getActivity(),multiAssociateCandidates);
		}
	}
	
	/**
	 * Candidates below gateway 2 are the sensors on the same home_id, minus uids already
	 * associated, the sensor's own device, functypes 420, 430, 1 and 44, and uid 510. Each sensor
	 * is added and then removed when any rule matches it, and the field gets a new list.
	 */
	public void updateAssociateCandidates(){
		associateCandidates = new ArrayList<Sensor>();
		for (final Sensor sensor : Global_Value.sensors) {
			if (sensor.getInterface().home_id.equals(getCurrentSensor().getInterface().home_id)) {
				associateCandidates.add(sensor);
				for (Sensor sen : associatedSensors) {
					if (sen.getDevice().uid == sensor.getDevice().uid) {
						associateCandidates.remove(sensor);
						break;
					}
				}
				if (sensor.getDevice().uid == getCurrentSensor().getDevice().uid) {
					associateCandidates.remove(sensor);
				}
				if(sensor.getChannel().functype == 420||sensor.getChannel().functype == 430||sensor.getChannel().functype == 1||sensor.getChannel().functype == 44){
					associateCandidates.remove(sensor);
				}
				if(sensor.getDevice().uid == 510){
					associateCandidates.remove(sensor);
				}
			}
		}
	}

	/**
	 * Empty public constructor, which the platform needs to recreate the fragment; the sensor is
	 * supplied through setCurrentSensor.
	 */
	public SensorDetailFragment() {

	}

	// lifecycle
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters here. bindViews must run first because every later step uses its fields.
		// setupListeners fills the group label lists and creates the association adapters before
		// onResume registers the receiver that uses them.
		bindViews();
		ViewUtil.applyBackground(getActivity(), backgroundLayout);
		hideSwitchIfGateway2();

		updateHeader();
		setupRoomSpinner();
		setupManualButton();
		setupChartLink();
		setupAllSwitchListeners();
		setupInputListeners();
		setupClickListeners();
		applyThemeSizes();
		setupListeners();
		showDeviceInfo();
		hideUnsupportedControls();
	}

	/**
	 * Protocol 3 interfaces get no node or association rows. This runs last, so it overrides
	 * visibility set by the earlier steps.
	 */
	public void hideUnsupportedControls() {
		if (getCurrentSensor().getInterface().protocol == 3) {
			nodeLayout.setVisibility(View.GONE);
			associateRow.setVisibility(View.GONE);
			multiAssociateRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Waits 500 ms, then asks for node info. The reply arrives as command 56, which rebuilds both
	 * association lists from zwaveInfo. Gateway 2 changes call this instead of polling.
	 */
	public void scheduleRefresh() {
		new CountDownTimer(500, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				DeviceCommands.requestNodeInfo(getActivity(), getCurrentSensor().getDevice().uid,getCurrentSensor().getInterface().home_id);
			}
		}.start();
	}

	/**
	 * Swaps currentSensor for the first instance in Global_Value.sensors that isTheSameSensor
	 * matches, then points the log list at that sensor's logger. With no match, the old instance
	 * stays.
	 */
	public void refreshSensor() {
		for (Sensor sen : Global_Value.sensors) {
			if (getCurrentSensor().isTheSameSensor(sen)) {
				currentSensor = sen;
				break;
			}
		}
		if (loggerView != null) {
			EventLogger logger = getCurrentSensor().getLogger();
			logger.registerView(loggerView);
			loggerView.bindLogger(logger);
		}
	}

	/**
	 * Gateway 2 candidates: excludes only uids already associated, the sensor's own device and
	 * functype 1. The list is built aside before it is swapped into associateCandidates.
	 */
	public void updateAssociateCandidatesZwave() {
		ArrayList<Sensor> newList = new ArrayList<Sensor>();
		for (final Sensor sensor : Global_Value.sensors) {
			if (sensor.getInterface().home_id.equals(getCurrentSensor().getInterface().home_id)) {
				newList.add(sensor);
				for (Sensor sen : associatedSensors) {
					if (sen.getDevice().uid == sensor.getDevice().uid) {
						newList.remove(sensor);
						break;
					}
				}
				if (sensor.getDevice().uid == getCurrentSensor().getDevice().uid) {
					newList.remove(sensor);
				}
				if(sensor.getChannel().functype == 1){
					newList.remove(sensor);
				}
			}
		}
		associateCandidates = newList;
	}
	
	/**
	 * Multi-channel candidates below gateway 2 are compared per channel with isTheSameSensor.
	 * Placeholder -2 entries are skipped in that comparison, so they hide no candidate.
	 */
	public void updateMultiCandidates(){
		multiAssociateCandidates = new ArrayList<Sensor>();
		for (final Sensor sensor : Global_Value.sensors) {
			if (sensor.getInterface().home_id.equals(getCurrentSensor().getInterface().home_id)) {
				multiAssociateCandidates.add(sensor);
				for (Sensor sen : multiAssociatedSensors) {
					if (sen.getChannel().functype != -2) {
						if (sen.isTheSameSensor(sensor)) {
							multiAssociateCandidates.remove(sensor);
							break;
						}
					}
				}
				// Channels without multi-channel association support are dropped, as are the own
				// device, the listed functypes and uid 510.
				if (sensor.getChannel().mutichannelassociation == 0) {
					multiAssociateCandidates.remove(sensor);
				}
				if (sensor.getDevice().uid == getCurrentSensor().getDevice().uid) {
					multiAssociateCandidates.remove(sensor);
				}
				if(sensor.getChannel().functype == 420 || sensor.getChannel().functype == 430 || sensor.getChannel().functype == 1 || sensor.getChannel().functype == 44){
					multiAssociateCandidates.remove(sensor);
				}
				if(sensor.getDevice().uid == 510){
					multiAssociateCandidates.remove(sensor);
				}
			}
		}
	}
	
	/**
	 * Gateway 2 variant: eligibility comes from the endpoint count in zwaveInfo instead of the
	 * channel flag, and functype 1 is the only type excluded.
	 */
	public void updateMultiCandidatesZwave() {
		multiAssociateCandidates = new ArrayList<Sensor>();
		ArrayList<Sensor> addLater=new ArrayList<Sensor>();
		for (final Sensor sensor : Global_Value.sensors) {
			if (sensor.getInterface().home_id.equals(getCurrentSensor().getInterface().home_id)) {
				addLater.add(sensor);
				for (Sensor sen : multiAssociatedSensors) {
					if (sen.getChannel().functype != -2) {
						if (sen.isTheSameSensor(sensor)) {
							addLater.remove(sensor);
							break;
						}
					}
				}
				// A device reporting zero endpoints loses all its channels from the candidates.
				if (sensor.getDevice().zwaveInfo.multiChannel.num_of_endpoints == 0) {
					addLater.remove(sensor);
				}
				if (sensor.getDevice().uid == getCurrentSensor().getDevice().uid) {
					addLater.remove(sensor);
				}
				if(sensor.getChannel().functype == 1){
					addLater.remove(sensor);
				}
			}
		}
		multiAssociateCandidates = addLater;
	}
		
	
	@Override
	public void onDestroy() {
		// Requests a garbage collection from the VM before the base teardown.
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Unregistered on pause and registered again on resume, so replies that arrive while the
		// screen is paused are not handled.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(responseReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration uses refreshAction, so the receiver hears only broadcasts sent under that
		// action.
		IntentFilter intentFilter = new IntentFilter(refreshAction);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(responseReceiver, intentFilter);
	}

	/**
	 * Sizes the views from ViewUtil.itemHeight: rows are one item tall, the switch-mode detail
	 * three, each association detail seven, and each group row half an item.
	 */
	public void applyThemeSizes(){
		ViewUtil.scaleLayout(getActivity(), titleBarLayout);
		ViewUtil.setFrameHeight(titleBar, ViewUtil.itemHeight);
		ViewUtil.applyTextStyle(getActivity(), titleText);
		ViewUtil.applyTextStyle(getActivity(), previousText);
		ViewUtil.applyTextStyle(getActivity(), statusText);
		ViewUtil.applyTextStyle(getActivity(), deleteText);
		
		ViewUtil.scaleIcon(getActivity(), previousImage);
		ViewUtil.scaleIcon(getActivity(), deleteImage);
		ViewUtil.scaleIcon(getActivity(), sensorIcon);
		ViewUtil.scaleLandIcon(getActivity(), previousLandImage);
		ViewUtil.scaleLandIcon(getActivity(), deleteLandImage);
		
		ViewUtil.scaleLandIcon(getActivity(), getSwitchButton);
		ViewUtil.scaleLandIcon(getActivity(), clearButton);
		
		ViewUtil.scaleView(getActivity(), spinnerLayout);
		ViewUtil.applyTextStyle(getActivity(), paramText);
		ViewUtil.applyTextStyle(getActivity(), valueText);
		ViewUtil.applyTextStyle(getActivity(), sizeText);
		ViewUtil.applyTextStyle(getActivity(), readButton);
		ViewUtil.applyTextStyle(getActivity(), writeButton);
		ViewUtil.applyTextStyle(getActivity(), cloudText);
		ViewUtil.applyTextStyle(getActivity(), (TextView) paramEdit);
		ViewUtil.applyTextStyle(getActivity(), (TextView) valueEdit);
		ViewUtil.applyTextStyle(getActivity(), (TextView) sizeEdit);
		ViewUtil.scaleView(getActivity(), readButton);
		ViewUtil.scaleView(getActivity(), writeButton);
		ViewUtil.scaleView(getActivity(), paramEdit);
		ViewUtil.scaleView(getActivity(), valueEdit);
		ViewUtil.scaleView(getActivity(), sizeEdit);
		ViewUtil.scaleView(getActivity(), allSwitchLayout);
		ViewUtil.scaleView(getActivity(), chartLayout);
		ViewUtil.setHeight(cloudLayout, ViewUtil.itemHeight);
		ViewUtil.setHeight(switchModeLayout, ViewUtil.itemHeight);
		ViewUtil.setHeight(switchModeDetail, ViewUtil.itemHeight*3);
		ViewUtil.scaleView(getActivity(), switchModeButton);
		ViewUtil.applyTextStyle(getActivity(), switchModeText);
		ViewUtil.applyTextStyle(getActivity(), (TextView) excludeAllOnAllOffBox);
		ViewUtil.applyTextStyle(getActivity(), (TextView) excludeAllOnBox);
		ViewUtil.applyTextStyle(getActivity(), (TextView) excludeAllOffBox);
		ViewUtil.applyTextStyle(getActivity(), (TextView) includeAllOnAllOffBox);
		ViewUtil.scaleView(getActivity(), manualButton);
		ViewUtil.scaleView(getActivity(), associateRow);
		ViewUtil.scaleView(getActivity(), multiAssociateRow);
		ViewUtil.setHeight(associateSection, ViewUtil.itemHeight);
		ViewUtil.setHeight(multiAssociateSection, ViewUtil.itemHeight);
		ViewUtil.setHeight(associateDetail, ViewUtil.itemHeight*7);
		ViewUtil.setHeight(multiAssociateDetail, ViewUtil.itemHeight*7);
		
		ViewUtil.applyTextStyle(getActivity(), associateText);
		ViewUtil.applyTextStyle(getActivity(), multiAssociateText);
		ViewUtil.scaleView(getActivity(), associateButton);
		ViewUtil.scaleView(getActivity(), multiAssociateButton);
		ViewUtil.scaleView(getActivity(), cloudButton);
		
		ViewUtil.scaleView(getActivity(), associateItem1);
		ViewUtil.scaleView(getActivity(), associateItem2);
		ViewUtil.scaleView(getActivity(), associateItem3);
		ViewUtil.scaleView(getActivity(), associateItem4);
		ViewUtil.scaleView(getActivity(), multiAssociateItem1);
		ViewUtil.scaleView(getActivity(), multiAssociateItem2);
		ViewUtil.scaleView(getActivity(), multiAssociateItem3);
		ViewUtil.scaleView(getActivity(), multiAssociateItem4);
		
		ViewUtil.scaleView(getActivity(), groupLayout1);
		ViewUtil.scaleView(getActivity(), groupLayout2);
		ViewUtil.scaleView(getActivity(), groupLayout3);
		ViewUtil.scaleView(getActivity(), groupLayout4);
		ViewUtil.scaleView(getActivity(), groupLayout5);
		ViewUtil.scaleView(getActivity(), groupLayout6);
		ViewUtil.scaleView(getActivity(), groupLayout7);
		ViewUtil.scaleView(getActivity(), groupLayout8);
		ViewUtil.scaleView(getActivity(), groupLayout9);
		ViewUtil.scaleView(getActivity(), groupLayout10);
		ViewUtil.scaleView(getActivity(), groupLayout11);
		ViewUtil.scaleView(getActivity(), groupLayout12);
		ViewUtil.scaleView(getActivity(), multiGroupLayout1);
		ViewUtil.scaleView(getActivity(), multiGroupLayout2);
		ViewUtil.scaleView(getActivity(), multiGroupLayout3);
		ViewUtil.scaleView(getActivity(), multiGroupLayout4);
		ViewUtil.scaleView(getActivity(), multiGroupLayout5);
		ViewUtil.scaleView(getActivity(), multiGroupLayout6);
		ViewUtil.scaleView(getActivity(), multiGroupLayout7);
		ViewUtil.scaleView(getActivity(), multiGroupLayout8);
		ViewUtil.scaleView(getActivity(), multiGroupLayout9);
		ViewUtil.scaleView(getActivity(), multiGroupLayout10);
		ViewUtil.scaleView(getActivity(), multiGroupLayout11);
		ViewUtil.scaleView(getActivity(), multiGroupLayout12);
		ViewUtil.scaleView(getActivity(), addDeviceLayout);
		ViewUtil.scaleView(getActivity(), multiAddDeviceLayout);
		ViewUtil.scaleView(getActivity(), addGatewayLayout);
		ViewUtil.scaleView(getActivity(), multiAddGatewayLayout);
		
		ViewUtil.applyTextStyle(getActivity(), groupText1);
		ViewUtil.applyTextStyle(getActivity(), groupText2);
		ViewUtil.applyTextStyle(getActivity(), groupText3);
		ViewUtil.applyTextStyle(getActivity(), groupText4);
		ViewUtil.applyTextStyle(getActivity(), groupText5);
		ViewUtil.applyTextStyle(getActivity(), groupText6);
		ViewUtil.applyTextStyle(getActivity(), groupText7);
		ViewUtil.applyTextStyle(getActivity(), groupText8);
		ViewUtil.applyTextStyle(getActivity(), groupText9);
		ViewUtil.applyTextStyle(getActivity(), groupText10);
		ViewUtil.applyTextStyle(getActivity(), groupText11);
		ViewUtil.applyTextStyle(getActivity(), groupText12);
		ViewUtil.applyTextStyle(getActivity(), maxNodeText);
		ViewUtil.applyTextStyle(getActivity(), addDeviceText);
		// When isJap is set, a text size of 10 sp is applied before the common style call.
		if(Global_Value.isJap){
			addGatewayText.setTextSize(10);
		}
		ViewUtil.applyTextStyle(getActivity(), addGatewayText);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText1);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText2);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText3);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText4);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText5);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText6);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText7);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText8);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText9);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText10);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText11);
		ViewUtil.applyTextStyle(getActivity(), multiGroupText12);
		ViewUtil.applyTextStyle(getActivity(), multiMaxNodeText);
		ViewUtil.applyTextStyle(getActivity(), multiAddDeviceText);
		if(Global_Value.isJap){
			multiAddGatewayText.setTextSize(10);
		}
		ViewUtil.applyTextStyle(getActivity(), multiAddGatewayText);
		
		// Half an item per group row lets the twelve group labels fit in the association detail
		// next to its grids.
		ViewUtil.setHeight(groupLayout1, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout2, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout3, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout4, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout5, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout6, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout7, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout8, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout9, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout10, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout11, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(groupLayout12, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout1, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout2, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout3, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout4, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout5, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout6, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout7, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout8, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout9, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout10, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout11, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiGroupLayout12, ViewUtil.itemHeight/2);
		
		ViewUtil.setHeight(addDeviceLayout, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiAddDeviceLayout, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(addGatewayLayout, ViewUtil.itemHeight/2);
		ViewUtil.setHeight(multiAddGatewayLayout, ViewUtil.itemHeight/2);
		
		ViewUtil.scaleGrid(getActivity(), deviceGrid);
		ViewUtil.scaleGrid(getActivity(), multiDeviceGrid);
		ViewUtil.scaleGrid(getActivity(), addDeviceGrid);
		ViewUtil.scaleGrid(getActivity(), multiAddDeviceGrid);
	}

	/**
	 * Builds the ordered group label lists, creates the two association grids with empty lists,
	 * hides the multi-channel row where it does not apply, and wires the add rows.
	 */
	public void setupListeners(){
		groupTexts.add(groupText1);
		groupTexts.add(groupText2);
		groupTexts.add(groupText3);
		groupTexts.add(groupText4);
		groupTexts.add(groupText5);
		groupTexts.add(groupText6);
		groupTexts.add(groupText7);
		groupTexts.add(groupText8);
		groupTexts.add(groupText9);
		groupTexts.add(groupText10);
		groupTexts.add(groupText11);
		groupTexts.add(groupText12);
		multiGroupTexts.add(multiGroupText1);
		multiGroupTexts.add(multiGroupText2);
		multiGroupTexts.add(multiGroupText3);
		multiGroupTexts.add(multiGroupText4);
		multiGroupTexts.add(multiGroupText5);
		multiGroupTexts.add(multiGroupText6);
		multiGroupTexts.add(multiGroupText7);
		multiGroupTexts.add(multiGroupText8);
		multiGroupTexts.add(multiGroupText9);
		multiGroupTexts.add(multiGroupText10);
		multiGroupTexts.add(multiGroupText11);
		multiGroupTexts.add(multiGroupText12);
		// Landscape uses 3 grid columns, and portrait keeps the default of 2.
		if (Global_Value.landScapeMode) {
			portraitBar.setVisibility(View.GONE);
			landBar.setVisibility(View.VISIBLE);
			columns = 3;
		}
		associatedAdapter = new AssociatedAdapter();
		deviceGrid.setNumColumns(columns);
		deviceGrid.setAdapter(associatedAdapter);
		associatedSensors.clear();

		associatedAdapter.notifyDataSetChanged();
		multiAssociatedAdapter = new MultiAssociatedAdapter();
		multiDeviceGrid.setNumColumns(columns);
		multiDeviceGrid.setAdapter(multiAssociatedAdapter);
				
		multiAssociatedSensors.clear();
		multiAssociatedAdapter.notifyDataSetChanged();
		// The multi-channel row is hidden below gateway 2 when the channel lacks
		// mutichannelassociation 1 or is one of the excluded types, and from gateway 2 up when the
		// device has no multiChannelAssociation data.
		if(Global_Value.GatewayVersionInt<2&&getCurrentSensor().getChannel().mutichannelassociation != 1){
			multiAssociateRow.setVisibility(View.GONE);
		}
		if(Global_Value.GatewayVersionInt>=2&&getCurrentSensor().getDevice().zwaveInfo.multiChannelAssociation==null){
			multiAssociateRow.setVisibility(View.GONE);
		}
		if((Global_Value.GatewayVersionInt<2&&(getCurrentSensor().getChannel().functype == 44 || getCurrentSensor().getChannel().functype == 420 ||getCurrentSensor().getChannel().functype == 430 || getCurrentSensor().getChannel().functype == 1|| getCurrentSensor().getDevice().uid == 510))){
			multiAssociateRow.setVisibility(View.GONE);
		} 
		
		// Opening builds fresh candidates and a new CandidateAdapter each time. Closing hides both
		// panels, because panelOpen is shared.
		addDeviceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panelOpen) {
					addDevicePanel.setVisibility(View.GONE);
					multiAddDevicePanel.setVisibility(View.GONE);
				} else {
					addDevicePanel.setVisibility(View.VISIBLE);
					if(Global_Value.GatewayVersionInt>=2){
						updateAssociateCandidatesZwave();		
					}else{
						updateAssociateCandidates();	
					}
					candidateAdapter=new CandidateAdapter(getActivity(),associateCandidates);
					addDeviceGrid.setNumColumns(columns);
					addDeviceGrid.setAdapter(candidateAdapter);
				}
				panelOpen = !panelOpen;
			}
		});

		// Multi-channel twin; it picks the candidate builder by gateway generation in the opposite
		// test order but with the same result.
		multiAddDeviceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panelOpen) {
					addDevicePanel.setVisibility(View.GONE);
					multiAddDevicePanel.setVisibility(View.GONE);
				} else {
					multiAddDevicePanel.setVisibility(View.VISIBLE);
					if(Global_Value.GatewayVersionInt<2){
						updateMultiCandidates();				
					}else{
						updateMultiCandidatesZwave();
					}
					multiCandidateAdapter = new MultiCandidateAdapter(getActivity(), multiAssociateCandidates);
					multiAddDeviceGrid.setNumColumns(columns);
					multiAddDeviceGrid.setAdapter(multiCandidateAdapter);
				}
				panelOpen = !panelOpen;
			}
		});

		// From gateway 2 up, adding stops if the selected group already holds node 1 (0x101 after
		// the offset). Otherwise it sends the add, shows a chid 0 placeholder at once and asks for
		// node info. Below 2, associateBusy serves as the duplicate guard, and polling confirms
		// the change.
		addGatewayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Global_Value.GatewayVersionInt>=2){
					GroupList grouptemp = new GroupList();
					for (int i = 0; i < getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.size(); i++) {
						if (getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.get(i).group_id == associateGroup) {
							grouptemp = getCurrentSensor().getDevice().getZwaveInfo().association.groupLists.get(i);
							break;
						}
					}
					for(int node_id:grouptemp.associated_node_id){
						if(node_id+0x100==0x101){
							return;
						}
					}
					DeviceCommands.addAssociationZwave(getActivity(), getCurrentSensor().getDevice(), associateGroup, 0x101, getCurrentSensor().getInterface().home_id);
					Channel channel = new Channel(-2);
					channel.chid = 0;
					associatedSensors.add(new Sensor(getActivity(), channel));
					checkBatteryWarning();
					associatedAdapter.notifyDataSetChanged();
					scheduleRefresh();
				}else{
					if (!associateBusy) {
						DeviceCommands.addAssociation(getActivity(), getCurrentSensor().getDevice(), associateGroup, 0x101);
						Channel channel = new Channel(-2);
						channel.chid = 0;
						associatedSensors.add(new Sensor(getActivity(), channel));
						associatedAdapter.notifyDataSetChanged();
						checkBatteryWarning();
						startAssociatePolling(getActivity());
					}
					
				}
				
			}
		});

		// Multi-channel twin: it adds uid 0x101 with endpoint 1, shown as a placeholder of chid 1,
		// and below gateway 2 multiAssociateBusy guards it against duplicates.
		multiAddGatewayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Global_Value.GatewayVersionInt>=2){
					Group grouptemp=new Group();
					for(int i=0;i<getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.size();i++){
						if(getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.get(i).group_id==multiAssociateGroup){
							grouptemp=getCurrentSensor().getDevice().getZwaveInfo().multiChannelAssociation.groups.get(i);
							break;
						}
					}
					for(Endpoint endpoint:grouptemp.endpoints){
						if(endpoint.node_id+0x100==0x101){
							return;
						}
					}
					DeviceCommands.addMultiAssociationZwave(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, 0x101,1, getCurrentSensor().getInterface().home_id);
					Channel channel = new Channel(-2);
					channel.chid = 1;
					multiAssociatedSensors.add(new Sensor(getActivity(), channel));
					multiAssociatedAdapter.notifyDataSetChanged();
					checkBatteryWarning();
					scheduleRefresh();
				}else{
					if (!multiAssociateBusy) {
						DeviceCommands.addMultiAssociation(getActivity(), getCurrentSensor().getDevice(), multiAssociateGroup, 0x101,1);
						Channel channel = new Channel(-2);
						channel.chid = 1;
						multiAssociatedSensors.add(new Sensor(getActivity(), channel));
						multiAssociatedAdapter.notifyDataSetChanged();
						checkBatteryWarning();
						startMultiAssociatePolling(getActivity());
					}
					
				}
				
			}
		});
	}

}
