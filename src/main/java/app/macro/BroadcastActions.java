package app.macro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.RoomInfo;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import app.gateway.DeviceCommands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room editor, opened from the devices page's room strip with int argument "position": -1
 * makes a new room, else it edits Global_Value.roomInfos at that index. It names the room, picks
 * its icon (ic_room_1 .. ic_room_32) and deletes it. Save and delete go to the gateway (a room
 * is a "rooms" item keyed by its title; a new title is a rename), change Global_Value.roomInfos
 * and tell the devices page (ROOM_UPDATE, update 100), which rebuilds its strip.
 */
public class BroadcastActions extends BaseFragment {

	/** Where room changes are announced: the devices page's action. */
	public static String ROOM_UPDATE = DeviceFragment.updateAction;
	/** The editor's own action: update 78 (orientation) sets the icon grid's columns again. */
	public static String ACTION_BROADCAST = "BroadcastActions";

	private static final int ICON_COUNT = 32;

	private RoomInfo room;
	private String iconName;
	private EditText nameEdit;
	private ImageView iconView;
	private GridView iconGrid;

	private BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("update", 0) == 78) {
				setColumns();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_room_edit, container, false);
		int position = getArguments().getInt("position", -1);
		room = position >= 0 && position < Global_Value.roomInfos.size() ? Global_Value.roomInfos.get(position) : null;
		iconName = room != null ? room.iconName : new RoomInfo().iconName;
		nameEdit = (EditText) view.findViewById(R.id.room_name_edit);
		iconView = (ImageView) view.findViewById(R.id.room_icon);
		iconGrid = (GridView) view.findViewById(R.id.icon_grid);
		if (room != null) {
			nameEdit.setText(room.title);
		}
		showIcon();
		final ArrayList<String> icons = new ArrayList<>();
		for (int i = 1; i <= ICON_COUNT; i++) {
			icons.add("ic_room_" + i);
		}
		iconGrid.setAdapter(new ArrayAdapter<String>(getActivity(), 0, icons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView icon = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
				icon.setImageResource(ViewUtil.getIconResId(getContext(), getItem(position), "room"));
				return icon;
			}
		});
		iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				iconName = icons.get(position);
				showIcon();
			}
		});
		setColumns();
		View delete = view.findViewById(R.id.room_delete);
		delete.setVisibility(room == null ? View.GONE : View.VISIBLE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		view.findViewById(R.id.room_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.room_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		ViewUtil.applyTextStyle(getActivity(), (TextView) view.findViewById(R.id.room_title));
		return view;
	}

	private void showIcon() {
		iconView.setImageResource(ViewUtil.getIconResId(getActivity(), iconName, "room"));
	}

	private void setColumns() {
		iconGrid.setNumColumns(Global_Value.landScapeMode ? 8 : 4);
	}

	/**
	 * A title is needed and must name no other room (rooms are known by their titles). A new room
	 * is added with no devices; an edited one is renamed when its title changed, and its icon saved
	 * when that changed.
	 */
	private void save() {
		String title = nameEdit.getText().toString().trim();
		if (title.isEmpty()) {
			DialogHelper.showMessage(getActivity(), R.string.string_message_room_name_empty, "", -1, R.string.string_button_ok);
			return;
		}
		for (RoomInfo other : Global_Value.roomInfos) {
			if (other != room && other.title.equals(title)) {
				DialogHelper.showMessage(getActivity(), R.string.string_message_room_name_used, "", -1, R.string.string_button_ok);
				return;
			}
		}
		try {
			if (room == null) {
				JSONObject item = new JSONObject().put("title", title).put("icon_name", iconName).put("targets", new JSONArray());
				DeviceCommands.saveSettings(getActivity(), new JSONObject().put("rooms", new JSONArray().put(item)));
				Global_Value.roomInfos.add(new RoomInfo(title, "", iconName, null));
			} else {
				if (!title.equals(room.title)) {
					DeviceCommands.renameItem(getActivity(), new JSONArray().put("rooms").put(room.title).put(title));
					room.title = title;
				}
				if (!iconName.equals(room.iconName)) {
					JSONObject item = new JSONObject().put("title", title).put("icon_name", iconName);
					DeviceCommands.saveSettings(getActivity(), new JSONObject().put("rooms", new JSONArray().put(item)));
					room.iconName = iconName;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		announce();
		dismiss();
	}

	private void confirmDelete() {
		new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.string_message_room_delete, room.title))
				.setNegativeButton(R.string.string_button_cancel, null)
				.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject item = new JSONObject().put("title", room.title);
							DeviceCommands.removeSettings(getActivity(), new JSONObject().put("rooms", new JSONArray().put(item)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Global_Value.roomInfos.remove(room);
						announce();
						dismiss();
					}
				})
				.show();
	}

	private void announce() {
		Intent intent = new Intent(ROOM_UPDATE);
		intent.putExtra("update", 100);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(orientationReceiver, new IntentFilter(ACTION_BROADCAST));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(orientationReceiver);
		super.onPause();
	}
}
