/*
 * Shows the home's devices and rooms as two swipeable pages of tile grids, toggles controllable
 * sensors when their tiles are tapped, and lets the user reorder sensors in a two-step move mode.
 * DevicePagerAdapter builds the list of sensors to show and gives each page its own
 * DeviceGridAdapter, which maps a page position to a sensor, camera, RTSP camera or "add" tile.
 * RoomPagerAdapter does the same for rooms through RoomGridAdapter. Picking a room rebuilds the
 * device pager from that room's sensors. Shared state includes Global_Value.DeviceMovingMode (0
 * normal, 1 picking sensors, 2 picking a destination), selectedSensors, moveTargetIndex and
 * channelStates, which holds the collapsed or expanded state of grouped channels. onCreateView
 * must bind the views, and refreshChannelStates must seed channelStates, before initPagers builds
 * the adapters; a local broadcast receiver registered only while the fragment is resumed drives
 * later refreshes.
 */
package app.macro;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import app.gateway.DeviceCommands;
import app.sensor.detail.ActionKeysMisc;
import app.sensor.detail.CameraFragment;
import app.sensor.detail.SensorDetailFragment;

import alnenix.com.Main.Defined.CameraDevice;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.RTSPCameraDevice;
import alnenix.com.Main.Defined.RoomInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.TargetUser;
import alnenix.com.Main.MainProgram.MainActivity;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.CirclePageIndicator;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceFragment extends Fragment {
	/**
	 * Static, so the value outlives fragment instances. Broadcast 101 sets it true and 102 sets it
	 * false, and getView reads it so camera previews bound later start in the matching mode.
	 */
	public static Boolean isDeviceListOn = false;
	/**
	 * Holds the last CameraFragment opened through showDetailFragment; it is static so code
	 * outside this instance can reach it.
	 */
	public static CameraFragment pendingDetailFragment;
	/**
	 * The only action the receiver is registered for in onResume; senders must use it and put an
	 * int "update" extra in the intent.
	 */
	public static String updateAction = "DeviceFragment";

	/**
	 * One adapter exists per device page. Items sit in one flat index space: sensors first, then
	 * cameras, then RTSP cameras, then a single "add" tile. Position k on page p is flat index p *
	 * devicesPerPage + k.
	 */
	private class DeviceGridAdapter extends BaseAdapter {
		/**
		 * Keeps the last view returned for each position, overwriting the entry when the same
		 * position is bound again.
		 */
		private ArrayList<View> itemViews = new ArrayList();
		private List<CameraDevice> cameraDevices;
		private ArrayList<RTSPCameraDevice> rtspCameraDevices;
		private ArrayList<Sensor> sensors;
		/**
		 * Holds at most one preview per camera, so the monitor and snapshot switches reach only
		 * the views currently shown. Tiles bound with previews turned off never add an entry here.
		 */
		private ArrayList<CameraDevice.CameraSensorView> cameraViews = new ArrayList<>();
		int pageIndex;

		private DeviceGridAdapter(int pageIndex, ArrayList<Sensor> sensors, List<CameraDevice> cameraDevices, ArrayList<RTSPCameraDevice> rtspCameraDevices) {
			this.pageIndex = pageIndex;
			this.sensors = sensors;
			this.cameraDevices = cameraDevices;
			this.rtspCameraDevices = rtspCameraDevices;
		}

		private void changeAllToMonitor() {
			for (CameraDevice.CameraSensorView cameraSensorView : this.cameraViews) {
				cameraSensorView.changeToMonitor();
			}
		}

		private void changeAllToSnapshot() {
			for (CameraDevice.CameraSensorView cameraSensorView : this.cameraViews) {
				cameraSensorView.changeToSnapshot();
			}
		}

		private DeviceFragment outerFragment() {
			return DeviceFragment.this;
		}

		@Override
		public int getCount() {
			// On the last page (pageIndex == size / devicesPerPage) the count is the remainder,
			// plus one for the add tile unless a room is selected or userFunc is set. For example,
			// 23 items at 10 per page gives 10, 10 and then 3 + 1 = 4. With exactly 20 items, page
			// 2 holds only the add tile.
			int size = this.sensors.size() + this.cameraDevices.size() + this.rtspCameraDevices.size();
			return this.pageIndex == size / DeviceFragment.this.devicesPerPage ? (DeviceFragment.this.roomSelected.booleanValue() || Global_Value.userFunc.booleanValue()) ? size - (DeviceFragment.this.devicesPerPage * this.pageIndex) : (size - (DeviceFragment.this.devicesPerPage * this.pageIndex)) + 1 : DeviceFragment.this.devicesPerPage;
		}

		@Override
		public Object getItem(int position) {
			// Items are never fetched through getItem; getView reads the lists directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			View itemView;
			int index = 0;
			// This picks the add tile: the last page, at the position just past the last real
			// item. For example, with 12 items at 10 per page, page 1 position 2 gives 12 - 10 =
			// 2, so that slot is the add tile.
			if (this.pageIndex == (this.sensors.size() + this.cameraDevices.size() + this.rtspCameraDevices.size()) / DeviceFragment.this.devicesPerPage && position == (this.sensors.size() + this.cameraDevices.size() + this.rtspCameraDevices.size()) - (this.pageIndex * DeviceFragment.this.devicesPerPage)) {
				itemView = LayoutInflater.from(DeviceFragment.this.getActivity()).inflate(R.layout.item_sensor_add, viewGroup, false);
				ViewUtil.applyViewStyle(DeviceFragment.this.getActivity(), (TextView) itemView.findViewById(R.id.plus));
				ViewUtil.applyItemSize(itemView, ViewUtil.itemSize);
				itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Adding is allowed only in normal mode and not when userFunc is
								// set.
								if (Global_Value.DeviceMovingMode == 0 && !Global_Value.userFunc) {
									ArrayList<String> items = new ArrayList<>();
									items.add(DeviceFragment.this.getActivity().getString(R.string.string_message_include_device));
									items.add(DeviceFragment.this.getActivity().getString(R.string.string_UI_add_camera));
									// List indexes depend on the flags. With rtsp off and Onvif
									// on, the Onvif entry sits at index 2, so whatever reacts to
									// "add_sensor_chose" must match the labels, not fixed indexes.
									if (Global_Value.rtsp) {
										items.add(DeviceFragment.this.getActivity().getString(R.string.string_UI_add_rtsp_camera));
									}
									if (Global_Value.Onvif) {
										items.add(DeviceFragment.this.getActivity().getString(R.string.string_UI_add_onvif_camera));
									}
									DialogHelper.showListDialog(DeviceFragment.this.getActivity(), items, 0, "add_sensor_chose", 0, R.string.string_button_cancel);
								}
							}
						});
			} else if ((DeviceFragment.this.devicesPerPage * this.pageIndex) + position > this.sensors.size() + this.cameraDevices.size() - 1) {
				final int rtspIndex = ((this.pageIndex * DeviceFragment.this.devicesPerPage) + position) - (this.sensors.size() + this.cameraDevices.size());
				itemView = LayoutInflater.from(DeviceFragment.this.getActivity()).inflate(R.layout.item_camera, viewGroup, false);
				LinearLayout background = (LinearLayout) itemView.findViewById(R.id.background);
				FrameLayout previewLayout = (FrameLayout) itemView.findViewById(R.id.preview_layout);
				FrameLayout iconLayout = (FrameLayout) itemView.findViewById(R.id.icon_layout);
				ImageView deviceIcon = (ImageView) itemView.findViewById(R.id.device_icon);
				final TextView deviceName = (TextView) itemView.findViewById(R.id.device_name);
				deviceIcon.setImageResource(R.drawable.g_camera);
				deviceName.setText(this.rtspCameraDevices.get(rtspIndex).name);
				ViewUtil.applyViewStyle(DeviceFragment.this.getActivity(), deviceIcon);
				ViewUtil.applyItemSize(background, ViewUtil.itemSize);
				ViewUtil.applyViewStyle(DeviceFragment.this.getActivity(), deviceName);
				deviceIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (Global_Value.DeviceMovingMode == 0 && !Global_Value.userFunc) {
							// The position argument passed to the dialog is the index into the
							// RTSP list, not the flat grid index.
							DeviceFragment.this.showTitledDialog(new ActionKeysMisc(), rtspIndex, deviceName.getText().toString());
						}
					}
				});
			} else if ((DeviceFragment.this.devicesPerPage * this.pageIndex) + position > this.sensors.size() - 1) {
				final int cameraIndex = ((this.pageIndex * DeviceFragment.this.devicesPerPage) + position) - this.sensors.size();
				itemView = LayoutInflater.from(DeviceFragment.this.getActivity()).inflate(R.layout.item_camera, viewGroup, false);
				LinearLayout background = (LinearLayout) itemView.findViewById(R.id.background);
				FrameLayout previewLayout = (FrameLayout) itemView.findViewById(R.id.preview_layout);
				FrameLayout iconLayout = (FrameLayout) itemView.findViewById(R.id.icon_layout);
				ImageView deviceIcon = (ImageView) itemView.findViewById(R.id.device_icon);
				final TextView deviceName = (TextView) itemView.findViewById(R.id.device_name);
				deviceIcon.setImageResource(R.drawable.g_camera);
				deviceName.setText(this.cameraDevices.get(cameraIndex).name);
				ViewUtil.applyViewStyle(DeviceFragment.this.getActivity(), deviceIcon);
				ViewUtil.applyItemSize(background, ViewUtil.itemSize);
				ViewUtil.applyViewStyle(DeviceFragment.this.getActivity(), deviceName);
				// A live preview is built only when the camera-preview preference is nonzero;
				// otherwise the else branch gives the icon the whole tile.
				if (0 != AppPreferences.getCameraPreview(DeviceFragment.this.getActivity())) {
					CameraDevice cameraDevice = this.cameraDevices.get(cameraIndex);
					CameraDevice.CameraSensorView cameraSensorView = cameraDevice.createCameraSensorView(DeviceFragment.this.getActivity());
					cameraDevice.start(null);
					previewLayout.addView(cameraSensorView);
					boolean found = false;
					// Replace the stored view of the same camera, else keep the new one
					for (; index < this.cameraViews.size(); index++) {
						if (cameraSensorView.IsSameCamera(this.cameraViews.get(index).getCameraDevice())) {
							found = true;
							this.cameraViews.set(index, cameraSensorView);
							break;
						}
					}
					if (!found) {
						this.cameraViews.add(cameraSensorView);
					}
					// New previews follow the last 101 or 102 broadcast.
					if (DeviceFragment.isDeviceListOn.booleanValue()) {
						cameraSensorView.changeToMonitor();
					} else {
						cameraSensorView.changeToSnapshot();
					}
				} else {
					previewLayout.setVisibility(View.GONE);
					// -1 is MATCH_PARENT for both width and height, and the 2.5 weight lets the
					// icon area fill the space the hidden preview would have used.
					iconLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 2.5f));
				}
				deviceIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (Global_Value.DeviceMovingMode == 0 && !Global_Value.userFunc) {
							// CameraFragment receives the index into cameraDevices, which is why
							// cameraIndex subtracts the sensor count.
							DeviceFragment.this.showDetailFragment(new CameraFragment(), cameraIndex, deviceName.getText().toString());
						}
					}
				});
			} else {
				// This is a sensor tile. The view is the sensor's own view, not a newly inflated
				// one, so anything set on it carries over to the next bind unless it is set again
				// here.
				final Sensor sensor = this.sensors.get((DeviceFragment.this.devicesPerPage * this.pageIndex) + position);
				itemView = sensor.getSensorView();
				final LinearLayout background = (LinearLayout) itemView.findViewById(R.id.background);
				final ImageView deviceIcon = (ImageView) itemView.findViewById(R.id.device_icon);
				ImageView interfaceImage = (ImageView) itemView.findViewById(R.id.interface_img);
				final TextView deviceStatus = (TextView) itemView.findViewById(R.id.device_status);
				TextView orderText = (TextView) itemView.findViewById(R.id.num);
				ViewUtil.applyItemSize(background, ViewUtil.itemSize);
				boolean isSelected = false;
				int selectedOrder = 0;
				// Shows the sensor's 1-based place in the selection order. The loop does not stop
				// at a match, so a sensor listed twice shows its later place. index is still 0
				// here because only one branch of getView runs.
				while (index < DeviceFragment.this.selectedSensors.size()) {
					if (((Sensor) DeviceFragment.this.selectedSensors.get(index)).isTheSameSensor(sensor)) {
						isSelected = true;
						selectedOrder = index + 1;
					}
					index++;
				}
				if (isSelected) {
					orderText.setVisibility(View.VISIBLE);
					orderText.setText(String.valueOf(selectedOrder));
				} else {
					orderText.setVisibility(View.GONE);
				}
				// The move destination is highlighted first. Otherwise the listed function types
				// show bg_item when basicvalue is 0 and bg_item_w when it is not. Other types keep
				// whatever background the reused view already has.
				if ((this.pageIndex * DeviceFragment.this.devicesPerPage) + position == DeviceFragment.this.moveTargetIndex) {
					background.setBackgroundResource(R.drawable.bg_halfblue);
				} else if (sensor.getChannel().functype == 29 || sensor.getChannel().functype == 22 || sensor.getChannel().functype == 24 || sensor.getChannel().functype == 41 || sensor.getChannel().functype == 26 || sensor.getChannel().functype == 23 || sensor.getChannel().functype == 36 || sensor.getChannel().functype == 25 || sensor.getChannel().functype == 1 || sensor.getChannel().functype == -4) {
					if (sensor.getChannel().basicvalue == 0) {
						background.setBackgroundResource(R.drawable.bg_item);
					} else {
						background.setBackgroundResource(R.drawable.bg_item_w);
					}
				} else if (sensor.getChannel().functype == 31) {
					// For functype 31 the rule is reversed: 255 shows bg_item, and any other value
					// shows bg_item_w.
					if (sensor.getChannel().basicvalue == 255) {
						background.setBackgroundResource(R.drawable.bg_item);
					} else {
						background.setBackgroundResource(R.drawable.bg_item_w);
					}
				}
				background.getLayoutParams().height = ViewUtil.itemSize;
				final boolean isPan26 = sensor.getDevice().isPan26;
				// This is the head tile of a Pan26 group (functype 28, chid 0). Its key
				// "home_id.uid.0" matches the key that refreshChannelStates seeds.
				if (isPan26 && sensor.getChannel().functype == 28 && sensor.getChannel().chid == 0) {
					String uid = String.valueOf(sensor.getDevice().uid);
					String key = sensor.getInterface().home_id + "." + uid + "." + "0";
					Boolean collapsed = DeviceFragment.this.channelStates.get(key);
					// A missing key counts as collapsed, the same default that
					// refreshChannelStates uses.
					if (collapsed == null) {
						collapsed = true;
					}
					if (Global_Value.DeviceMovingMode == 0) {
						// The stacked background marks a collapsed group. It is not drawn in move
						// mode, so the move highlights stay visible.
						background.setBackgroundResource(collapsed.booleanValue() ? R.drawable.bg_stack_test : R.drawable.bg_item);
					}
					// 4 is View.INVISIBLE and 0 is View.VISIBLE, so the interface image shows only
					// while the group is expanded.
					interfaceImage.setVisibility(collapsed.booleanValue() ? 4 : 0);
				}
				deviceIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (Global_Value.DeviceMovingMode == 0 && !Global_Value.userFunc) {
							// The detail dialog receives this grid's page index along with the
							// sensor.
							DeviceGridAdapter.this.outerFragment().showSensorDialog(Sensor.getSensorFragment(sensor, DeviceGridAdapter.this.pageIndex));
						}
					}
				});
				deviceIcon.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// Shows identifiers only in debug mode. The method returns true either
						// way, so the long press on the icon is always consumed.
						if (Global_Value.DebugMode) {
							Activity activity = DeviceFragment.this.getActivity();
							StringBuilder sb = new StringBuilder();
							sb.append("lastbeattime: ");
							sb.append(sensor.getChannel().lastbeattime_utc);
							sb.append(" home_id:");
							sb.append(sensor.getInterface().home_id);
							sb.append(" uid:");
							sb.append(sensor.getDevice().uid);
							sb.append(" chid:");
							sb.append(sensor.getChannel().chid);
							sb.append(" node: ");
							sb.append(sensor.getDevice().uid - 256);
							Toast.makeText(activity, sb.toString(), Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});
				// Fixed when the tile is bound. It stays correct because every selection change
				// calls notifyDataSetChanged, and POSITION_NONE makes the pager rebuild pages and
				// bind the tiles again.
				final boolean wasSelected = isSelected;
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Moving mode 1 picks the sensors to move, mode 2 picks their destination
						if (Global_Value.DeviceMovingMode != 0) {
							if (Global_Value.DeviceMovingMode == 1) {
								// Tiles with functype 1 cannot be selected for moving; they also
								// do not shake in move mode.
								if (sensor.getChannel().functype != 1) {
									if (wasSelected) {
										Iterator it = DeviceFragment.this.selectedSensors.iterator();
										while (true) {
											if (!it.hasNext()) {
												break;
											}
											Sensor selected = (Sensor) it.next();
											if (selected.isTheSameSensor(sensor)) {
												DeviceFragment.this.selectedSensors.remove(selected);
												// The break right after remove is needed, because
												// advancing the iterator after ArrayList.remove
												// would throw ConcurrentModificationException.
												break;
											}
										}
									} else {
										DeviceFragment.this.selectedSensors.add(sensor);
									}
								}
							} else {
								// Stores the flat grid index of the destination. commitSensorOrder
								// later maps it to a position in Global_Value.sensors.
								DeviceGridAdapter.this.outerFragment().moveTargetIndex = (DeviceGridAdapter.this.pageIndex * DeviceFragment.this.devicesPerPage) + position;
							}
							DeviceFragment.this.devicePagerAdapter.notifyDataSetChanged();
							return;
						}
						// A tap on a group head tile flips its collapsed state and rebuilds the
						// device pager, because DevicePagerAdapter includes or leaves out the
						// group's other channels based on that state.
						if (isPan26 && sensor.getChannel().functype == 28 && sensor.getChannel().chid == 0) {
							String uid = String.valueOf(sensor.getDevice().uid);
							String key = sensor.getInterface().home_id + "." + uid + "." + "0";
							Boolean collapsed = DeviceFragment.this.channelStates.get(key);
							if (collapsed == null) {
								collapsed = true;
							}
							DeviceFragment.this.channelStates.put(key, !collapsed.booleanValue());
							if (DeviceFragment.this.roomSelected.booleanValue()) {
								ArrayList cameras = new ArrayList();
								if (DeviceFragment.this.selectedRoom.cameraDevice != null) {
									cameras.add(DeviceFragment.this.selectedRoom.cameraDevice);
								}
								// A new adapter also clears gridAdapters, so only the grids of the
								// rebuilt pages remain registered.
								DeviceFragment.this.devicePagerAdapter = DeviceFragment.this.new DevicePagerAdapter(DeviceFragment.this.getActivity(), DeviceFragment.this.selectedRoom.sensors, cameras);
								DeviceFragment.this.devicePager.setAdapter(DeviceFragment.this.devicePagerAdapter);
								DeviceFragment.this.deviceIndicator.setViewPager(DeviceFragment.this.devicePager);
							} else {
								if (DeviceFragment.this.devicePager != null) {
									// Saves the current page, because setAdapter returns the pager
									// to the first page.
									DeviceFragment.this.devicePageIndex = DeviceFragment.this.devicePager.getCurrentItem();
								}
								DeviceFragment.this.devicePagerAdapter = DeviceFragment.this.new DevicePagerAdapter(DeviceFragment.this.getActivity());
								DeviceFragment.this.devicePager.setAdapter(DeviceFragment.this.devicePagerAdapter);
								try {
									DeviceFragment.this.devicePager.setCurrentItem(DeviceFragment.this.devicePageIndex);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// -2 is WRAP_CONTENT. The indicator is resized and refreshed because
							// the page count may have changed.
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
							DeviceFragment.this.deviceIndicator.setLayoutParams(layoutParams);
							DeviceFragment.this.deviceIndicator.refresh();
						} else {
							// Each entry in CONTROLABLE_SENSOR that matches the functype runs the
							// toggle below once. Devices flagged isPsk01 never toggle from a tap.
							Iterator<Integer> controllableTypes = Global_Value.CONTROLABLE_SENSOR.iterator();
							while (controllableTypes.hasNext()) {
								int controllableType = controllableTypes.next().intValue();
								if (sensor.getChannel().functype == controllableType && !sensor.getDevice().isPsk01) {
									// For these lock channels the tap changes nothing: the generic
									// branch is skipped, and no command is sent further down.
									boolean isZbModuleLock = sensor.getDevice().version.equals("iZBModule01") && sensor.getChannel().functype == 31;
									int value = sensor.getChannel().basicvalue;
									// True only for a Pac01 lock outside IP mode with remote
									// unlock turned off, and only when the current value is 255,
									// which the status text below labels as locked. In that case
									// the tap neither changes the tile nor sends a command.
									boolean remoteUnlockBlocked = sensor.getDevice().isPac01_lock && !Global_Value.IPmode && Global_Value.checkBoxInfo2.sisolar_remote_unlock == 0 && value == 255;
									// Functype 25 turns off any nonzero value and turns on to
									// Dim_ON_Value, where 0 and 99 both become 1. For example,
									// with Dim_ON_Value 99 and a current value of 0, the new value
									// is 1.
									if (sensor.getChannel().functype == 25) {
										int onValue = sensor.getChannel().Dim_ON_Value;
										if (onValue == 0 || onValue == 99) {
											onValue = 1;
										}
										if (value != 0) {
											value = 0;
										} else {
											value = onValue;
										}
										sensor.setSirenAnimation(DeviceFragment.this.getActivity(), value, false);
									} else if (sensor.getChannel().functype != 1) {
										// Functype 26 toggles between 0 and Dim_ON_Value, which
										// defaults to 99 when it is 0.
										if (sensor.getChannel().functype == 26) {
											int onValue = sensor.getChannel().Dim_ON_Value;
											if (onValue == 0) {
												onValue = 99;
											}
											if (value == 0) {
												value = onValue;
											} else {
												value = 0;
											}
											sensor.responseCheck(DeviceFragment.this.getActivity(), value > 0, false, false);
										} else if (sensor.getChannel().functype != 24) {
											if (sensor.getChannel().functype == 23) {
												// Functype 23 toggles between 0 and 255. Any nonzero
												// value counts as on.
												if (value == 0) {
													value = 255;
												} else {
													value = 0;
												}
												sensor.setFanAnimation(DeviceFragment.this.getActivity(), value > 0, false);
											} else if (sensor.getChannel().functype != 22) {
												if (sensor.getChannel().functype == 41) {
													int onValue = sensor.getChannel().Dim_ON_Value;
													if (onValue == 0) {
														onValue = 99;
													}
													if (value == 0) {
														value = onValue;
													} else {
														value = 0;
													}
													// The "03" icon appears only when the new value is
													// exactly 255. With the default on-value of 99, a
													// toggle shows the "01" icon.
													deviceIcon.setImageResource(value == 255 ? R.drawable.g_lighting_rgbw03 : R.drawable.g_lighting_rgbw01);
													sensor.responseCheck(DeviceFragment.this.getActivity(), value > 0, false, false);
												} else if (sensor.getChannel().functype == 36) {
													// Functype 36 toggles 255 to 0 and any other value
													// to 255, so values such as 99 turn on.
													if (value == 255) {
														value = 0;
													} else {
														value = 255;
													}
													deviceIcon.setImageResource(value == 255 ? R.drawable.g_valveswitchon : R.drawable.g_valveswitchoff);
													deviceStatus.setText(value == 255 ? R.string.sensor_status_on : R.string.sensor_status_off);
												} else if (!isZbModuleLock && !remoteUnlockBlocked) {
													if (value == 255) {
														value = 0;
													} else {
														value = 255;
													}
													deviceIcon.setImageResource(sensor.getSensorView().getCustomIcon(value == 255 ? "on" : "off", "icon_meter"));
													if (sensor.getChannel().functype == 31) {
														// For a lock, a new value of 99 or less shows as
														// unlocked, and 255 shows as locked.
														deviceStatus.setText(value <= 99 ? R.string.sensor_status_doorlock_unlock : R.string.sensor_status_doorlock_lock);
													}
												}
											} else {
												// Functype 22 is handled here, with the same 0/255
												// toggle and fan animation as functype 23.
												if (value == 255) {
													value = 0;
												} else {
													value = 255;
												}
												sensor.setFanAnimation(DeviceFragment.this.getActivity(), value > 0, false);
											}
										} else {
											// Functype 24 works like 26 and also swaps the dimmer
											// icon.
											int onValue = sensor.getChannel().Dim_ON_Value;
											if (onValue == 0) {
												onValue = 99;
											}
											if (value == 0) {
												value = onValue;
											} else {
												value = 0;
											}
											deviceIcon.setImageResource(value == 255 ? R.drawable.g_lighting_dimmer03 : R.drawable.g_lighting_dimmer01);
											sensor.responseCheck(DeviceFragment.this.getActivity(), value > 0, false, false);
										}
									} else {
										// For functype 1 the on-value is the current value, so the
										// result is always 0 ↔ 1: a current value of 0 becomes 1,
										// and any nonzero value becomes 0.
										int onValue = sensor.getChannel().basicvalue;
										if (onValue == 0) {
											onValue = 1;
										}
										if (value != 0) {
											value = 0;
										} else {
											value = onValue;
										}
										sensor.setSirenAnimation(DeviceFragment.this.getActivity(), value, false);
									}
									if (!isZbModuleLock) {
										// A blocked remote unlock returns here, before
										// lostCountDown and before any command, so nothing is
										// sent.
										if (remoteUnlockBlocked) {
											return;
										}
										sensor.lostCountDown(DeviceFragment.this.getActivity());
										if (sensor.getChannel().functype == 1) {
											// A functype 1 tile addresses the gateway by home_id
											// alone; all other types address a specific device and
											// channel.
											DeviceCommands.sendGatewayCommand(DeviceFragment.this.getActivity(), sensor.getDevice().home_id, value);
										} else {
											DeviceCommands.sendChannelCommand(DeviceFragment.this.getActivity(), sensor.getDevice(), sensor.getChannel(), value, sensor.getDevice().home_id);
										}
										boolean isOn;
										if (sensor.getChannel().functype == 31) {
											// Locks count as on for any value except 255, matching
											// the reversed background rule used when the tile is
											// bound.
											isOn = value != 255;
										} else {
											isOn = value > 0;
										}
										if (isOn) {
											background.setBackgroundResource(R.drawable.bg_item_w);
										} else {
											background.setBackgroundResource(R.drawable.bg_item);
										}
									}
								}
							}
						}
					}
				};
				background.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// With userFunc set, the long press is consumed and nothing happens.
						if (Global_Value.userFunc) {
							return true;
						}
						// startMoveMode does nothing when already in move mode or while a room is
						// selected. Returning false leaves the long press unconsumed.
						DeviceFragment.this.startMoveMode();
						return false;
					}
				});
				background.setOnClickListener(clickListener);
				// Only tiles that can be selected shake, and only while sensors are being picked
				// (mode 1).
				if (Global_Value.DeviceMovingMode != 1 || sensor.getChannel().functype == 1) {
					itemView.clearAnimation();
				} else {
					itemView.startAnimation(DeviceFragment.this.shakeAnimation);
				}
			}
			// Positions are stored in the order they are bound; a position bound for the first
			// time is appended at the end.
			if (position < this.itemViews.size()) {
				this.itemViews.set(position, itemView);
			} else {
				this.itemViews.add(itemView);
			}
			return itemView;
		}
	}

	/**
	 * Builds the filtered device list once, when it is constructed. Each page instantiated later
	 * gets its own grid adapter over those same lists.
	 */
	private class DevicePagerAdapter extends PagerAdapter {
		private List<CameraDevice> cameraDevices = new ArrayList<>();
		private ArrayList<Sensor> devices = new ArrayList<>();
		private ArrayList<RTSPCameraDevice> rtspCameraDevices = new ArrayList<>();

		DevicePagerAdapter(Context context) {
			// Each new pager adapter starts a fresh registry, so broadcasts 101 and 102 reach only
			// the grids built after this point.
			DeviceFragment.this.gridAdapters.clear();
			this.devices.clear();
			Iterator<Sensor> it = Global_Value.sensors.iterator();
			while (it.hasNext()) {
				Sensor sensor = it.next();
				// A Pan26 functype 28 channel other than chid 0 is shown only while its group is
				// expanded. Every other sensor passes this check, and functype 44 then also needs
				// gDoSceneMode == 1.
				if (!sensor.getDevice().isPan26 || sensor.getChannel().functype != 28 || sensor.getChannel().chid == 0) {
					if (sensor.getChannel().functype != 44 || Global_Value.gDoSceneMode == 1) {
						this.devices.add(sensor);
					}
				} else {
					String uid = String.valueOf(sensor.getDevice().uid);
					String key = sensor.getInterface().home_id + "." + uid + "." + "0";
					// Expects refreshChannelStates to have seeded this group's key; a value of
					// false (expanded) shows the channel.
					if (!DeviceFragment.this.channelStates.get(key).booleanValue()) {
						this.devices.add(sensor);
					}
				}
			}
			// The adapter keeps the global lists themselves rather than copies, so later changes
			// to those lists are visible to it.
			this.cameraDevices = Global_Value.sCameraDevices;
			this.rtspCameraDevices = Global_Value.sRTSPCameraDevices;
		}

		/**
		 * The room variant applies the group collapse filter but not the functype 44 rule, uses
		 * the room's cameras, and never shows RTSP cameras.
		 */
		DevicePagerAdapter(Context context, ArrayList<Sensor> sensors, List<CameraDevice> cameras) {
			DeviceFragment.this.gridAdapters.clear();
			this.devices.clear();
			Iterator<Sensor> it = sensors.iterator();
			while (it.hasNext()) {
				Sensor sensor = it.next();
				if (sensor.getDevice().isPan26 && sensor.getChannel().functype == 28 && sensor.getChannel().chid != 0) {
					String uid = String.valueOf(sensor.getDevice().uid);
					String key = sensor.getInterface().home_id + "." + uid + "." + "0";
					if (DeviceFragment.this.channelStates.get(key).booleanValue()) {
						continue;
					}
				}
				this.devices.add(sensor);
			}
			this.cameraDevices = cameras;
			this.rtspCameraDevices = new ArrayList<>();
		}

		private void bindDeviceGrid(View view, int position) {
			GridView gridView = (GridView) view.findViewById(R.id.device_grid);
			gridView.setNumColumns(DeviceFragment.this.devicesPerRow);
			ViewUtil.applyViewStyle(DeviceFragment.this.getActivity(), gridView);
			// All page grids share the same three lists; only the page index differs.
			DeviceGridAdapter deviceGridAdapter = new DeviceGridAdapter(position, this.devices, this.cameraDevices, this.rtspCameraDevices);
			gridView.setAdapter(deviceGridAdapter);
			DeviceFragment.this.gridAdapters.add(deviceGridAdapter);
		}

		@Override
		public int getCount() {
			int size = this.devices.size() + this.cameraDevices.size() + this.rtspCameraDevices.size();
			// In the full view there is always a page for the add tile: 20 items at 10 per page
			// gives 20/10 + 1 = 3 pages. In room view there is no add tile, so the count is
			// rounded up: 20 gives 2 and 23 gives 3. With no items there is one page.
			return !DeviceFragment.this.roomSelected.booleanValue() ? (size < DeviceFragment.this.devicesPerPage ? 1 : (size / DeviceFragment.this.devicesPerPage) + 1) : size <= DeviceFragment.this.devicesPerPage ? 1 : (size + DeviceFragment.this.devicesPerPage - 1) / DeviceFragment.this.devicesPerPage;
		}

		@Override
		public int getItemPosition(Object obj) {
			// -2 is PagerAdapter.POSITION_NONE. It makes every notifyDataSetChanged destroy and
			// rebuild all pages, which is how selection, highlight and size changes reach the
			// grids.
			return -2;
		}

		public View createDevicePage(int position, View view, ViewGroup viewGroup) {
			View inflate = LayoutInflater.from(DeviceFragment.this.getActivity()).inflate(R.layout.view_info_device, (ViewGroup) null);
			// Returning false lets touches pass on to the grid and the pager.
			inflate.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return false;
				}
			});
			bindDeviceGrid(inflate, position);
			return inflate;
		}

		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) {
			View devicePage = createDevicePage(position, (View) null, viewGroup);
			viewGroup.addView(devicePage);
			return devicePage;
		}

		@Override
		public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
			viewGroup.removeView((View) obj);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	/**
	 * Lays out one page of room tiles. The last page ends with an add tile unless pro_room is 1.
	 */
	private class RoomGridAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<RoomInfo> rooms = new ArrayList<>();
		private int pageIndex;

		RoomGridAdapter(Context context, int pageIndex, ArrayList<RoomInfo> rooms) {
			this.context = context;
			this.pageIndex = pageIndex;
			this.rooms = rooms;
		}

		private DeviceFragment outerFragment() {
			return DeviceFragment.this;
		}

		@Override
		public int getCount() {
			// Works like the device grid. With 5 rooms at 3 per page, page 1 (5/3 = 1) gets 5 - 3
			// + 1 = 3 items: two rooms and the add tile.
			if (this.pageIndex == this.rooms.size() / DeviceFragment.this.roomsPerRow) {
				return Global_Value.checkBoxInfo.pro_room == 1 ? this.rooms.size() - (DeviceFragment.this.roomsPerRow * this.pageIndex) : (this.rooms.size() - (DeviceFragment.this.roomsPerRow * this.pageIndex)) + 1;
			}
			return DeviceFragment.this.roomsPerRow;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			int layoutId;
			if (this.pageIndex == this.rooms.size() / DeviceFragment.this.roomsPerRow && position == this.rooms.size() - (this.pageIndex * DeviceFragment.this.roomsPerRow)) {
				view = LayoutInflater.from(DeviceFragment.this.getActivity()).inflate(R.layout.item_sensor_add, viewGroup, false);
				ViewUtil.applyViewStyle(DeviceFragment.this.getActivity(), (TextView) view.findViewById(R.id.plus));
				// Room tiles are addIconSpan item sizes wide: 2 in portrait and 1 in landscape.
				ViewUtil.applyItemSize(view, DeviceFragment.this.addIconSpan * ViewUtil.itemSize);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// -1 tells BroadcastActions that no room is chosen. Any move mode in
						// progress is also ended.
						DeviceFragment.this.showDialog(new BroadcastActions(), -1);
						DeviceFragment.this.resetToNormalMode();
					}
				});
			} else {
				final int roomIndex = (this.pageIndex * DeviceFragment.this.roomsPerRow) + position;
				final RoomInfo roomInfo = this.rooms.get(roomIndex);
				if (Global_Value.landScapeMode) {
					layoutId = R.layout.item_room_land;
				} else {
					layoutId = R.layout.item_room;
				}
				View inflate = LayoutInflater.from(DeviceFragment.this.getActivity()).inflate(layoutId, viewGroup, false);
				// A Background value of 1 marks the selected room and draws it with bg_item_w.
				inflate.setBackgroundResource(roomInfo.Background == 1 ? R.drawable.bg_item_w : R.drawable.bg_item);
				ImageView imageView = (ImageView) inflate.findViewById(R.id.room_icon);
				if (Global_Value.landScapeMode) {
					ViewUtil.applyIconStyle(DeviceFragment.this.getActivity(), imageView);
				}
				imageView.setImageResource(ViewUtil.getIconResId(this.context, roomInfo.iconName, "room"));
				TextView textView = (TextView) inflate.findViewById(R.id.room_name);
				textView.setText(roomInfo.title);
				ViewUtil.applyViewStyle(DeviceFragment.this.getActivity(), imageView);
				// Converts the inflated text size to scaled pixels, then divides by the app's
				// scale factor so names follow the same sizing as the rest of the UI.
				textView.setTextSize(((float) ViewUtil.toScaledPx(this.context, (int) textView.getTextSize())) / ViewUtil.getScale(DeviceFragment.this.getActivity()));
				view = inflate;
				ViewUtil.applyItemSize(view, DeviceFragment.this.addIconSpan * ViewUtil.itemSize);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With pro_room set to 1, the room icon does nothing when tapped.
						if (Global_Value.checkBoxInfo.pro_room != 1) {
							DeviceFragment.this.showDialog(new BroadcastActions(), roomIndex);
							DeviceFragment.this.resetToNormalMode();
						}
					}
				});
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tapping the name of an unselected room selects it and shows only its
						// devices. Tapping the selected room's name returns to the full list.
						if (roomInfo.Background == 0) {
							DeviceFragment.this.resetToNormalMode();
							DeviceFragment.this.roomSelected = true;
							DeviceFragment.this.selectedRoom = roomInfo;
							// Only one room can be selected, so every other room's flag is cleared
							// first.
							for (int i = 0; i < RoomGridAdapter.this.rooms.size(); i++) {
								((RoomInfo) RoomGridAdapter.this.rooms.get(i)).Background = 0;
							}
							((RoomInfo) RoomGridAdapter.this.rooms.get(roomIndex)).Background = 1;
							ArrayList cameras = new ArrayList();
							if (roomInfo.cameraDevice != null) {
								cameras.add(roomInfo.cameraDevice);
							}
							RoomGridAdapter.this.outerFragment().devicePagerAdapter = DeviceFragment.this.new DevicePagerAdapter(RoomGridAdapter.this.context, roomInfo.sensors, cameras);
						} else {
							DeviceFragment.this.roomSelected = false;
							((RoomInfo) RoomGridAdapter.this.rooms.get(roomIndex)).Background = 0;
							RoomGridAdapter.this.outerFragment().devicePagerAdapter = DeviceFragment.this.new DevicePagerAdapter(DeviceFragment.this.getActivity());
						}
						DeviceFragment.this.devicePager.setAdapter(DeviceFragment.this.devicePagerAdapter);
						DeviceFragment.this.deviceIndicator.setViewPager(DeviceFragment.this.devicePager);
						// Refreshes the room pages so the selection backgrounds are redrawn.
						DeviceFragment.this.roomPagerAdapter.notifyDataSetChanged();
					}
				});
			}
			return view;
		}
	}

	private class RoomPagerAdapter extends PagerAdapter {
		/**
		 * The room list is the global list as it was when this adapter was built; refreshPagers
		 * builds a new adapter to pick up changes.
		 */
		private ArrayList<RoomInfo> rooms = Global_Value.roomInfos;

		RoomPagerAdapter(Context context) {
		}

		private void bindRoomGrid(View view, int position) {
			GridView gridView = (GridView) view.findViewById(R.id.room_grid);
			gridView.setNumColumns(DeviceFragment.this.roomColumns);
			gridView.setHorizontalSpacing(ViewUtil.horizontalSpacing);
			gridView.setAdapter(DeviceFragment.this.new RoomGridAdapter(DeviceFragment.this.getActivity(), position, this.rooms));
		}

		@Override
		public int getCount() {
			int size;
			if (Global_Value.checkBoxInfo.pro_room == 1) {
				size = this.rooms.size();
			} else {
				size = this.rooms.size() + 1;
			}
			int pages = size / DeviceFragment.this.roomsPerRow;
			// The page count is rounded up, with the add tile counted as an item unless pro_room
			// is 1. For example, 6 rooms at 3 per page make 7 items, so 3 pages; the last page
			// holds only the add tile.
			return size % DeviceFragment.this.roomsPerRow != 0 ? pages + 1 : pages;
		}

		@Override
		public int getItemPosition(Object obj) {
			return -2;
		}

		public View createRoomPage(int position, View view, ViewGroup viewGroup) {
			View inflate = LayoutInflater.from(DeviceFragment.this.getActivity()).inflate(R.layout.view_info_room, (ViewGroup) null);
			inflate.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return false;
				}
			});
			bindRoomGrid(inflate, position);
			return inflate;
		}

		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) {
			View roomPage = createRoomPage(position, (View) null, viewGroup);
			viewGroup.addView(roomPage);
			return roomPage;
		}

		@Override
		public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
			viewGroup.removeView((View) obj);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	/**
	 * Multiplier applied to ViewUtil.itemSize for room tiles.
	 */
	private int addIconSpan = 2;
	private Animation shakeAnimation;
	/**
	 * Maps "home_id.uid.0" for each Pan26 group to true (collapsed) or false (expanded). It is
	 * public so it can be read outside this class.
	 */
	public Map<String, Boolean> channelStates = new HashMap();
	private CirclePageIndicator deviceIndicator;
	/**
	 * Saved before an adapter swap and restored afterwards, because setAdapter returns the pager
	 * to its first page.
	 */
	private int devicePageIndex = 0;
	private MyViewPager devicePager;
	private DevicePagerAdapter devicePagerAdapter;
	/**
	 * Read live by both device adapters when pages are rebuilt, so a change takes effect at the
	 * next notifyDataSetChanged.
	 */
	private int devicesPerPage = 10;
	private int devicesPerRow = 2;
	/**
	 * Grid adapters of the current device pager; the monitor and snapshot broadcasts walk this
	 * list.
	 */
	private ArrayList<DeviceGridAdapter> gridAdapters = new ArrayList<>();
	/**
	 * True while a finger moves over either pager; refreshPagers defers while it is set.
	 */
	public Boolean isTouching = false;
	private LinearLayout moveButtonLayout;
	private Button moveCancelButton;
	private Button moveOkButton;
	/**
	 * -1 means no destination yet. During move mode it holds a flat grid index; inside
	 * commitSensorOrder it is converted to a list position.
	 */
	private int moveTargetIndex = -1;
	/**
	 * Set when a refresh was skipped. It is run on the next touch release or when move mode ends.
	 */
	public Boolean pendingRefresh = false;
	private CirclePageIndicator roomIndicator;
	private int roomPageIndex = 0;
	private MyViewPager roomPager;
	private RoomPagerAdapter roomPagerAdapter;
	private int roomsPerRow = 3;
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// The receiver expects every intent to carry extras with an int "update" code; unknown
			// codes are ignored.
			switch (extras.getInt("update")) {
				case 1:
					DeviceFragment.this.roomPagerAdapter.notifyDataSetChanged();
					return;
				case 60:
					String string = extras.getString("TimeString");
					// The time is not updated during move mode, when the move buttons take the
					// title area.
					if (Global_Value.DeviceMovingMode == 0) {
						DeviceFragment.this.timeText.setText(string);
						return;
					}
					return;
				case 78:
					DeviceFragment.this.applyOrientationLayout();
					return;
				case 100:
					// A full rebuild, which may itself be deferred; the indicators are reset to
					// WRAP_CONTENT and redrawn either way.
					DeviceFragment.this.refreshPagers();
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
					DeviceFragment.this.deviceIndicator.setLayoutParams(layoutParams);
					DeviceFragment.this.deviceIndicator.refresh();
					DeviceFragment.this.roomIndicator.setLayoutParams(layoutParams);
					DeviceFragment.this.roomIndicator.refresh();
					return;
				case 101:
					// Switches every registered camera preview to live monitoring and records the
					// mode for previews bound later.
					DeviceFragment.isDeviceListOn = true;
					for (int i = 0; i < DeviceFragment.this.gridAdapters.size(); i++) {
						((DeviceGridAdapter) DeviceFragment.this.gridAdapters.get(i)).changeAllToMonitor();
					}
					return;
				case 102:
					DeviceFragment.isDeviceListOn = false;
					for (int i = 0; i < DeviceFragment.this.gridAdapters.size(); i++) {
						((DeviceGridAdapter) DeviceFragment.this.gridAdapters.get(i)).changeAllToSnapshot();
					}
					return;
				default:
					return;
			}
		}
	};
	private int roomColumns = 3;
	private ArrayList<Sensor> selectedSensors = new ArrayList<>();
	private RoomInfo selectedRoom;
	private TextView subTitleDevices;
	private TextView subTitleRooms;
	private TextView timeText;
	private TextView titleText;
	private FrameLayout titleBarLayout;
	private Boolean roomSelected = false;

	private void applyOrientationLayout() {
		// Ends any move mode first, so a selection or destination index made under the old page
		// size cannot survive the change.
		resetToNormalMode();
		if (Global_Value.landScapeMode) {
			// Landscape shows 9 devices per page in 3 columns; portrait shows 10 in 2 columns.
			this.devicesPerPage = 9;
			this.roomsPerRow = 3;
			this.devicesPerRow = 3;
			this.roomColumns = 3;
			this.addIconSpan = 1;
			this.titleText.setTextSize(35.0f / ViewUtil.getScale(getActivity()));
			ViewUtil.applyViewStyle(getActivity(), this.titleText);
			this.timeText.setTextSize(12.0f / ViewUtil.getScale(getActivity()));
			ViewUtil.applyViewStyle(getActivity(), this.timeText);
		} else {
			this.devicesPerPage = 10;
			this.roomsPerRow = 3;
			this.devicesPerRow = 2;
			this.roomColumns = 3;
			this.addIconSpan = 2;
			this.titleText.setTextSize(40.0f / ViewUtil.getScale(getActivity()));
			ViewUtil.applyViewStyle(getActivity(), this.titleText);
			this.timeText.setTextSize(14.0f / ViewUtil.getScale(getActivity()));
			ViewUtil.applyViewStyle(getActivity(), this.timeText);
		}
		// POSITION_NONE makes both pagers rebuild their pages using the new sizes.
		this.devicePagerAdapter.notifyDataSetChanged();
		this.roomPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Moves the selected sensors, in the order they were selected, to just before the destination
	 * sensor, then sends the new order to the gateway. For example, with [A,B,C,D,E], selection
	 * [D,B] and destination C, the remaining list is [A,C,E], one selected sensor comes before C,
	 * so the insert point is 1 and the result is [A,D,B,C,E].
	 */
	private void commitSensorOrder() {
		ArrayList newOrder = new ArrayList();
		ArrayList remaining = new ArrayList();
		// Copies the global list but leaves out every selected sensor.
		for (int i = 0; i < Global_Value.sensors.size(); i++) {
			remaining.add(Global_Value.sensors.get(i));
			for (Sensor selected : this.selectedSensors) {
				if (Global_Value.sensors.get(i).isTheSameSensor(selected)) {
					remaining.remove(Global_Value.sensors.get(i));
					break;
				}
			}
		}
		// The grid index counts only listed sensors, so it is mapped to the global list first.
		Sensor moveTarget = this.devicePagerAdapter.devices.get(this.moveTargetIndex);
		for (int i = 0; i < Global_Value.sensors.size(); i++) {
			if (Global_Value.sensors.get(i).isTheSameSensor(moveTarget)) {
				this.moveTargetIndex = i;
				break;
			}
		}
		int movedBefore = 0;
		// Counts selected sensors in front of the destination; each one shifts the destination's
		// index in the remaining list down by one.
		for (int i = 0; i < this.moveTargetIndex; i++) {
			Iterator<Sensor> it = this.selectedSensors.iterator();
			while (true) {
				if (!it.hasNext()) {
					break;
				} else if (Global_Value.sensors.get(i).isTheSameSensor(it.next())) {
					movedBefore++;
					break;
				}
			}
		}
		this.moveTargetIndex -= movedBefore;
		for (int i = 0; i < this.moveTargetIndex; i++) {
			newOrder.add(remaining.get(i));
		}
		for (Sensor selected : this.selectedSensors) {
			newOrder.add(selected);
		}
		for (int i = this.moveTargetIndex; i < remaining.size(); i++) {
			newOrder.add(remaining.get(i));
		}
		// The global list is replaced before the config is built, so the JSON reflects the new
		// order.
		Global_Value.sensors = newOrder;
		Global_Value.DeviceMovingMode = 0;
		this.moveTargetIndex = -1;
		this.selectedSensors.clear();
		// The new adapter re-reads Global_Value.sensors to show the new order.
		this.devicePagerAdapter = new DevicePagerAdapter(getActivity());
		this.devicePager.setAdapter(this.devicePagerAdapter);
		try {
			JSONObject config = new JSONObject();
			JSONArray targetDatas = new JSONArray();
			for (int i = 0; i < Global_Value.sensors.size(); i++) {
				// Functype 1 entries are left out of targetDatas.
				if (Global_Value.sensors.get(i).getChannel().functype != 1) {
					JSONObject targetData = new JSONObject();
					Sensor sensor = Global_Value.sensors.get(i);
					targetData.put("key", sensor.getTargetData().key);
					String iconName = "";
					// Keeps the first three underscore-separated parts plus a trailing underscore,
					// so "a_b_c_on" becomes "a_b_c_". A name with fewer than three parts keeps the
					// parts it has.
					if (!sensor.getTargetData().icon_name.equals(iconName)) {
						String[] parts = sensor.getTargetData().icon_name.split("_");
						for (int j = 0; j < parts.length && j < 3; j++)
							iconName += parts[j] + "_";
					}
					targetData.put("icon_name", iconName);
					targetDatas.put(targetData);
				}
			}
			config.put("targetDatas", targetDatas);
			JSONArray targetScenes = new JSONArray();
			for (int i = 0; i < Global_Value.sceneInfos.size(); i++) {
				JSONObject scene = new JSONObject();
				scene.put("title", Global_Value.sceneInfos.get(i).title);
				targetScenes.put(scene);
			}
			config.put("targetScenes", targetScenes);
			// targetTypes is sent only when GatewayVersionInt is 2 or higher.
			if (Global_Value.GatewayVersionInt >= 2) {
				JSONArray targetTypes = new JSONArray();
				for (int i = 0; i < Global_Value.targetTypes.size(); i++) {
					JSONObject targetType = new JSONObject();
					targetType.put("key", Global_Value.targetTypes.get(i).key);
					targetType.put("type", Global_Value.targetTypes.get(i).type);
					targetTypes.put(targetType);
				}
				config.put("targetTypes", targetTypes);
			}
			// The config carries every user's account, password, and room, scene and macro lists,
			// not just the sensor order.
			JSONArray targetUsers = new JSONArray();
			for (int i = 0; i < Global_Value.targetUsers.size(); i++) {
				TargetUser targetUser = Global_Value.targetUsers.get(i);
				JSONObject user = new JSONObject();
				user.put("account", targetUser.account);
				user.put("password", targetUser.password);
				JSONArray rooms = new JSONArray();
				for (String room : targetUser.rooms) {
					rooms.put(room);
				}
				user.put("rooms", rooms);
				JSONArray scenes = new JSONArray();
				for (String scene : targetUser.scenes) {
					scenes.put(scene);
				}
				user.put("scenes", scenes);
				JSONArray macros = new JSONArray();
				for (String macro : targetUser.macros) {
					macros.put(macro);
				}
				user.put("macros", macros);
				targetUsers.put(user);
			}
			config.put("targetUsers", targetUsers);
			DeviceCommands.sendDeviceConfig(getActivity(), config);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enters picking mode (1) from normal mode, but never while a room is selected.
	 */
	private void startMoveMode() {
		if (Global_Value.DeviceMovingMode == 0 && !roomSelected.booleanValue()) {
			Global_Value.DeviceMovingMode = 1;
			this.moveTargetIndex = -1;
			this.selectedSensors.clear();
			this.devicePagerAdapter.notifyDataSetChanged();
			this.titleText.setText(getString(R.string.string_message_device_move));
			TextView textView = this.titleText;
			// Converts the text size in pixels to density units, halves it and applies the app
			// scale, making the title smaller so the longer move prompt fits.
			textView.setTextSize(textView.getTextSize() / ViewUtil.getDensity(getActivity()) / 2.0f / ViewUtil.getScale(getActivity()));
			this.moveButtonLayout.setVisibility(View.VISIBLE);
			this.timeText.setVisibility(View.INVISIBLE);
			this.moveCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DeviceFragment.this.flashButton(DeviceFragment.this.moveCancelButton);
					DeviceFragment.this.resetToNormalMode();
				}
			});
			this.moveOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DeviceFragment.this.flashButton(DeviceFragment.this.moveOkButton);
					// OK with nothing selected flashes the title red instead of moving on.
					if (DeviceFragment.this.selectedSensors.size() == 0) {
						DeviceFragment.this.flashTitleError();
					} else {
						DeviceFragment.this.selectDestinationMode();
					}
				}
			});
		}
	}

	/**
	 * Step two of move mode. The buttons are rebound so OK now commits the move instead of
	 * advancing.
	 */
	private void selectDestinationMode() {
		this.devicePagerAdapter.notifyDataSetChanged();
		Global_Value.DeviceMovingMode = 2;
		this.titleText.setText(getString(R.string.string_message_device_destination));
		this.moveCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DeviceFragment.this.flashButton(DeviceFragment.this.moveCancelButton);
				DeviceFragment.this.resetToNormalMode();
			}
		});
		this.moveOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DeviceFragment.this.flashButton(DeviceFragment.this.moveOkButton);
				// OK with no destination tapped flashes the title red.
				if (DeviceFragment.this.moveTargetIndex < 0) {
					DeviceFragment.this.flashTitleError();
				} else {
					DeviceFragment.this.commitSensorOrder();
					// commitSensorOrder already clears the move state; this call also restores the
					// title and buttons and runs any deferred refresh.
					DeviceFragment.this.resetToNormalMode();
				}
			}
		});
	}

	/**
	 * Returns everything to normal mode: clears the selection and destination, restores the title
	 * and size, hides the move buttons and shows the time.
	 */
	private void resetToNormalMode() {
		Global_Value.DeviceMovingMode = 0;
		this.moveTargetIndex = -1;
		this.selectedSensors.clear();
		if (Global_Value.forGERiOTX) {
			this.titleText.setText("Partner-Hub");
		} else {
			this.titleText.setText(getString(R.string.main_bottom_devices));
		}
		if (Global_Value.landScapeMode) {
			this.titleText.setTextSize(35.0f / ViewUtil.getScale(getActivity()));
		} else {
			this.titleText.setTextSize(40.0f / ViewUtil.getScale(getActivity()));
		}
		ViewUtil.applyViewStyle(getActivity(), this.titleText);
		this.devicePagerAdapter.notifyDataSetChanged();
		this.moveButtonLayout.setVisibility(View.GONE);
		this.timeText.setVisibility(View.VISIBLE);
		if (this.pendingRefresh.booleanValue()) {
			// refreshPagers clears pendingRefresh before it calls this method, so the two methods
			// do not recurse.
			refreshPagers();
		}
	}

	/**
	 * Only landscape needs changes here; portrait uses the values the fields start with. The
	 * adapters are not notified here.
	 */
	private void applyLandscapeSizes() {
		if (Global_Value.landScapeMode) {
			this.devicesPerPage = 9;
			this.roomsPerRow = 3;
			this.devicesPerRow = 3;
			this.roomColumns = 3;
			this.addIconSpan = 1;
			this.titleText.setTextSize(35.0f / ViewUtil.getScale(getActivity()));
			ViewUtil.applyViewStyle(getActivity(), this.titleText);
			this.timeText.setTextSize(11.0f / ViewUtil.getScale(getActivity()));
			ViewUtil.applyViewStyle(getActivity(), this.timeText);
		}
	}

	/**
	 * Styles the title bar, subtitles and move buttons. The last statement sets the title's bottom
	 * margin from a scaled 24 multiplied by the screen density squared and divided by 3.
	 */
	private void applyTextSizes() {
		ViewUtil.applyViewStyle(getActivity(), this.timeText);
		ViewUtil.applyIconStyle(getActivity(), this.moveCancelButton);
		ViewUtil.applyIconStyle(getActivity(), this.moveOkButton);
		ViewUtil.applyViewStyle(getActivity(), this.subTitleDevices);
		ViewUtil.applyViewStyle(getActivity(), this.subTitleRooms);
		this.moveCancelButton.setTextSize(12.0f / ViewUtil.getScale(getActivity()));
		ViewUtil.applyViewStyle(getActivity(), this.moveCancelButton);
		this.moveOkButton.setTextSize(12.0f / ViewUtil.getScale(getActivity()));
		ViewUtil.applyViewStyle(getActivity(), this.moveOkButton);
		ViewUtil.applyTitleBarStyle(getActivity(), this.titleBarLayout);
		((FrameLayout.LayoutParams) this.titleText.getLayoutParams()).setMargins(0, 0, 0, (int) (((((float) ViewUtil.toScaledPx(getActivity(), 24)) * ViewUtil.getDensity(getActivity())) * ViewUtil.getDensity(getActivity())) / 3.0f));
	}

	/**
	 * Needs the views from onCreateView and the seeded channelStates, because the
	 * DevicePagerAdapter constructor reads both.
	 */
	private void initPagers() {
		this.devicePagerAdapter = new DevicePagerAdapter(getActivity());
		this.roomPagerAdapter = new RoomPagerAdapter(getActivity());
		this.devicePager.setAdapter(this.devicePagerAdapter);
		this.roomPager.setAdapter(this.roomPagerAdapter);
		this.deviceIndicator.setViewPager(this.devicePager);
		this.roomIndicator.setViewPager(this.roomPager);
		this.shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		if (Global_Value.forGERiOTX) {
			this.titleText.setText("Partner-Hub");
		}
	}

	private void setupTouchListeners() {
		this.devicePager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// 2 is MotionEvent.ACTION_MOVE and 1 is ACTION_UP. A deferred refresh runs when
				// the finger lifts, and returning false leaves swiping to the pager.
				if (motionEvent.getAction() == 2) {
					DeviceFragment.this.isTouching = true;
				}
				if (motionEvent.getAction() == 1) {
					DeviceFragment.this.isTouching = false;
					if (DeviceFragment.this.pendingRefresh.booleanValue()) {
						DeviceFragment.this.refreshPagers();
					}
				}
				return false;
			}
		});
		this.roomPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == 2) {
					DeviceFragment.this.isTouching = true;
				}
				if (motionEvent.getAction() == 1) {
					DeviceFragment.this.isTouching = false;
					if (DeviceFragment.this.pendingRefresh.booleanValue()) {
						DeviceFragment.this.refreshPagers();
					}
				}
				return false;
			}
		});
		// Setting a listener makes the title clickable, so taps on it stop there and do nothing.
		this.titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	/**
	 * Seeds true (collapsed) for each Pan26 chid-0 channel that has no entry yet and keeps
	 * existing entries, so the groups the user expanded stay expanded across refreshes.
	 */
	private void refreshChannelStates() {
		for (Sensor sensor : Global_Value.sensors) {
			if (sensor.getDevice().isPan26 && sensor.getChannel().chid == 0) {
				String uid = String.valueOf(sensor.getDevice().uid);
				String chid = String.valueOf(sensor.getChannel().chid);
				String key = sensor.getInterface().home_id + "." + uid + "." + chid;
				this.channelStates.put(key, this.channelStates.get(key) == null ? true : this.channelStates.get(key));
			}
		}
	}

	private void refreshPagers() {
		// Cleared even when the refresh is deferred, so any refresh returns to the full device
		// list.
		this.roomSelected = false;
		// Defer the refresh while a pager is touched or devices are being moved
		if (this.isTouching.booleanValue() || Global_Value.DeviceMovingMode != 0) {
			this.pendingRefresh = true;
			return;
		}
		this.pendingRefresh = false;
		resetToNormalMode();
		refreshChannelStates();
		if (!(this.devicePager == null || this.roomPager == null)) {
			// Saves both pages so the rebuilt pagers return to them; the try block below covers a
			// saved page that no longer exists.
			this.devicePageIndex = this.devicePager.getCurrentItem();
			this.roomPageIndex = this.roomPager.getCurrentItem();
		}
		this.devicePagerAdapter = new DevicePagerAdapter(getActivity());
		this.roomPagerAdapter = new RoomPagerAdapter(getActivity());
		this.devicePager.setAdapter(this.devicePagerAdapter);
		this.roomPager.setAdapter(this.roomPagerAdapter);
		this.deviceIndicator.setViewPager(this.devicePager);
		this.roomIndicator.setViewPager(this.roomPager);
		try {
			this.devicePager.setCurrentItem(this.devicePageIndex);
			this.roomPager.setCurrentItem(this.roomPageIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the title red, then white again after one second.
	 */
	public void flashTitleError() {
		this.titleText.setTextColor(Color.parseColor("#ff0000"));
		new CountDownTimer(1000, 1000) {
			@Override
			public void onFinish() {
				DeviceFragment.this.titleText.setTextColor(Color.parseColor("#ffffff"));
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}

	/**
	 * The dialog receives the position under "position"; room dialogs use -1 for "no room".
	 */
	public void showDialog(DialogFragment dialogFragment, int position) {
		if (dialogFragment != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			dialogFragment.setArguments(bundle);
			dialogFragment.show(getFragmentManager(), "");
		}
	}

	/**
	 * Like showDialog, but also passes the tile's current name under "title".
	 */
	public void showTitledDialog(DialogFragment dialogFragment, int position, String title) {
		if (dialogFragment != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putString("title", title);
			dialogFragment.setArguments(bundle);
			dialogFragment.show(getFragmentManager(), "");
		}
	}

	public void flashButton(final Button button) {
		button.setBackgroundResource(R.drawable.bg_item_w);
		// The button turns back to bg_item after about 50 ms.
		new CountDownTimer(50, 100) {
			@Override
			public void onFinish() {
				button.setBackgroundResource(R.drawable.bg_item);
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}

	public void showSensorDialog(SensorDetailFragment sensorDetailFragment) {
		// The "sensor" tag stops a second detail dialog from opening while one is already shown.
		if (sensorDetailFragment != null && getFragmentManager().findFragmentByTag("sensor") == null) {
			sensorDetailFragment.show(getFragmentManager(), "sensor");
		}
	}

	public void showDetailFragment(CameraFragment cameraFragment, int position, String title) {
		if (cameraFragment != null) {
			pendingDetailFragment = cameraFragment;
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putString("title", title);
			cameraFragment.setArguments(bundle);
			// Hides the main content fragment and adds the camera view over the activity content.
			// Adding to the back stack lets Back undo both steps.
			getFragmentManager().beginTransaction().addToBackStack("TAG").hide(MainActivity.contentFragment).add(android.R.id.content, cameraFragment).commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Order matters: sizes first, then text styles, then channelStates, which must be seeded
		// before initPagers builds the adapters, then the touch handlers, which use the pagers.
		applyLandscapeSizes();
		applyTextSizes();
		refreshChannelStates();
		initPagers();
		setupTouchListeners();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View inflate = layoutInflater.inflate(R.layout.fragment_device, viewGroup, false);
		this.moveButtonLayout = (LinearLayout) inflate.findViewById(R.id.move_deivce_button_layout);
		this.devicePager = (MyViewPager) inflate.findViewById(R.id.device_viewpager);
		this.roomPager = (MyViewPager) inflate.findViewById(R.id.room_viewpager);
		// The title view's id comes from another library's R class, not the app's.
		this.titleText = (TextView) inflate.findViewById(com.zenvivio.libm2m.R.id.title);
		this.timeText = (TextView) inflate.findViewById(R.id.title2);
		this.subTitleDevices = (TextView) inflate.findViewById(R.id.sub_title_devices);
		this.subTitleRooms = (TextView) inflate.findViewById(R.id.sub_title_rooms);
		this.titleBarLayout = (FrameLayout) inflate.findViewById(R.id.title_bar_layout);
		this.moveCancelButton = (Button) inflate.findViewById(R.id.move_device_cancel);
		this.moveOkButton = (Button) inflate.findViewById(R.id.move_device_ok);
		this.deviceIndicator = (CirclePageIndicator) inflate.findViewById(R.id.device_indicator);
		this.roomIndicator = (CirclePageIndicator) inflate.findViewById(R.id.room_indicator);
		return inflate;
	}

	@Override
	public void onPause() {
		// Updates are received only while the fragment is resumed; broadcasts sent while it is
		// paused are not delivered here.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.updateReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(updateAction);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.updateReceiver, intentFilter);
		// Re-applies the landscape sizes on each resume; the adapters pick them up at their next
		// rebuild.
		applyLandscapeSizes();
	}
}
