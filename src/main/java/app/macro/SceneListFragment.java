package app.macro;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.CameraDevice;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.OnvifCameraModel;
import alnenix.com.Main.Defined.RTSPCameraDevice;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Util.ViewUtil;

import app.gateway.DeviceCommands;

import java.util.ArrayList;
import java.util.List;

/**
 * The scenes page, page 1 of MainFragment's pager (the code also knows it as ResultCodes): the
 * gateway's scenes from Global_Value.sceneInfos as tiles, plus an add tile unless pro_scene
 * protects them. Tapping a tile's name runs its scene on the gateway; tapping its icon opens
 * SceneDetailFragment on it ("position"), the add tile on a new scene (-1). Above the tiles sits
 * the camera part, a pager of the cameras (TUTK, then ONVIF, then RTSP when enabled) whose page
 * is Global_Value.currentSceneCameraPosition. The page has one action, under every name callers
 * use, and listens on it between onResume and onPause: 1 and 100 redraw the tiles, 60 sets the
 * clock text, 78 re-applies the orientation, and MainFragment's camera updates 103 (show the
 * cameras), 102 (none to show) and 104 (another page shown) drive the camera part.
 */
public class SceneListFragment extends Fragment {
    public static String TAG = "SceneListFragment";
    public static String actionName = TAG;
    public static String ACTION_RESULT = TAG;
    public static String cameraActionName = TAG;
    // True while the page's views exist, so MainFragment sends camera updates only then.
    public static boolean cameraReady = false;

    private GridView sceneGrid;
    private TextView timeText;
    private FrameLayout cameraLayout;
    private ViewPager cameraPager;
    private SceneAdapter sceneAdapter;
    private List<View> cameraPages = new ArrayList<>();

    // MainActivity's cmd 77: the gateway has taken a scene change, so the page redraws.
    public static void handleResult(Activity activity) {
        ViewUtil.broadcastResult(activity, 100, actionName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene_list, container, false);
        sceneGrid = (GridView) view.findViewById(R.id.scene_grid);
        timeText = (TextView) view.findViewById(R.id.time_text);
        cameraLayout = (FrameLayout) view.findViewById(R.id.camera_layout);
        cameraPager = (ViewPager) view.findViewById(R.id.camera_pager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtil.applyTextStyle(getActivity(), timeText);
        sceneGrid.setHorizontalSpacing(ViewUtil.gridSpacing);
        sceneGrid.setVerticalSpacing(ViewUtil.gridSpacing);
        sceneAdapter = new SceneAdapter();
        sceneGrid.setAdapter(sceneAdapter);
        applyOrientation();
        cameraPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Global_Value.currentSceneCameraPosition = position;
                playCurrentCamera();
            }
        });
        cameraReady = true;
    }

    @Override
    public void onDestroyView() {
        cameraReady = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(actionName));
        sceneAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    private void applyOrientation() {
        sceneGrid.setNumColumns(Global_Value.landScapeMode ? 5 : 3);
        sceneAdapter.notifyDataSetChanged();
    }

    // Opens the scene editor on Global_Value.sceneInfos[position], or on a new scene for -1.
    private void openEditor(int position) {
        SceneDetailFragment fragment = new SceneDetailFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        fragment.show(getFragmentManager(), SceneDetailFragment.TAG);
    }

    // The scene tiles, then the add tile unless pro_scene is 1.
    private class SceneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int size = Global_Value.sceneInfos.size();
            return Global_Value.checkBoxInfo.pro_scene == 1 ? size : size + 1;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (position == Global_Value.sceneInfos.size()) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_sensor_add, parent, false);
                ViewUtil.applyTextStyle(getActivity(), (TextView) view.findViewById(R.id.plus));
                ViewUtil.setViewHeight(view, ViewUtil.itemHeight);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openEditor(-1);
                    }
                });
                return view;
            }

            final SceneInfo scene = Global_Value.sceneInfos.get(position);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_scene, parent, false);
            ImageView icon = (ImageView) view.findViewById(R.id.scene_icon);
            TextView name = (TextView) view.findViewById(R.id.scene_name);
            icon.setImageResource(ViewUtil.getDrawableId(getActivity(), scene.iconName, "scene"));
            name.setText(scene.title);
            ViewUtil.applyIconStyle(getActivity(), icon);
            ViewUtil.applyTextStyle(getActivity(), name);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With pro_scene at 1, scenes cannot be edited from here.
                    if (Global_Value.checkBoxInfo.pro_scene != 1) {
                        openEditor(position);
                    }
                }
            });
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceCommands.runScene(getActivity(), scene.title);
                }
            });
            return view;
        }
    }

    // Builds the camera pages again when the number of cameras has changed or the pager is new, then shows them.
    private void showCameras() {
        List<View> pages = new ArrayList<>();
        int count = Global_Value.sCameraDevices.size() + Global_Value.sOnvifCameraDevices.size()
                + (Global_Value.rtsp ? Global_Value.sRTSPCameraDevices.size() : 0);
        if (count != cameraPages.size() || cameraPager.getAdapter() == null) {
            for (CameraDevice camera : Global_Value.sCameraDevices) {
                pages.add(camera.createCameraSensorView(getActivity()));
            }
            for (OnvifCameraModel onvif : Global_Value.sOnvifCameraDevices) {
                onvif.monitor_view = new ImageView(getActivity());
                onvif.setPosition(pages.size());
                onvif.onvifSnapshotStart(getActivity());
                pages.add(onvif.monitor_view);
            }
            for (int i = 0; Global_Value.rtsp && i < Global_Value.sRTSPCameraDevices.size(); i++) {
                pages.add(Global_Value.sRTSPCameraDevices.get(i).createRTSPCameraView(getActivity()));
            }
            cameraPages = pages;
            cameraPager.setAdapter(new CameraPagerAdapter());
        }
        cameraLayout.setVisibility(View.VISIBLE);
        cameraPager.setCurrentItem(Global_Value.currentSceneCameraPosition);
        playCurrentCamera();
    }

    // The current page plays live; the other TUTK and RTSP cameras stop.
    private void playCurrentCamera() {
        for (int i = 0; i < cameraPages.size(); i++) {
            View page = cameraPages.get(i);
            boolean current = i == Global_Value.currentSceneCameraPosition && Global_Value.sceneCameraShowing;
            if (page instanceof CameraDevice.CameraSensorView) {
                if (current) {
                    ((CameraDevice.CameraSensorView) page).changeToMonitor();
                } else {
                    ((CameraDevice.CameraSensorView) page).changeToSnapshot();
                }
            } else if (page instanceof RTSPCameraDevice.RTSPCameraView) {
                if (current) {
                    ((RTSPCameraDevice.RTSPCameraView) page).startPlay();
                } else {
                    ((RTSPCameraDevice.RTSPCameraView) page).stopPlay();
                }
            }
        }
    }

    private class CameraPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return cameraPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(cameraPages.get(position));
            return cameraPages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            switch (extras.getInt("update")) {
                case 1:
                case 100:
                    sceneAdapter.notifyDataSetChanged();
                    break;
                case 60:
                    timeText.setText(extras.getString("TimeString"));
                    break;
                case 78:
                    applyOrientation();
                    break;
                case 103:
                    showCameras();
                    break;
                case 102:
                    cameraLayout.setVisibility(View.GONE);
                    break;
                case 104:
                    playCurrentCamera();
                    break;
            }
        }
    };
}
