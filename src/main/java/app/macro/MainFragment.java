/*
 * Runs the main screen: a four-page ViewPager (device, scene, macro and setting pages) driven by
 * two bottom tab bars, one for portrait and one for landscape, whose page tabs are repainted
 * together so both bars show the same selection, plus status icons and extra tabs that hand off to
 * other apps. onCreateView binds views and onActivityCreated styles them and attaches listeners,
 * but the pages themselves are built only when a local broadcast on actionName carries cmd 10, and
 * commandReceiver hears such commands only between onResume and onPause. Tab changes reach the
 * page fragments as local broadcasts carrying an "update" integer, and the fragment reads and
 * writes shared static flags in Global_Value. Several views are public static fields assigned in
 * onCreateView, so they stay null until this fragment's view is inflated.
 */
package app.macro;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.gateway.DeviceCommands;
import app.sensor.detail.CameraFragment;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.MainProgram.MainActivity;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.ScrollingImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Suppresses warnings for the deprecated framework Fragment classes and Resources.getColor(int),
 * which are used throughout.
 */
@SuppressWarnings("deprecation")
public class MainFragment extends Fragment {

    /**
     * Intent action that commandReceiver listens for once onResume registers it; a sender puts an
     * int extra "cmd" in the intent to pick the case handled there.
     */
    public static String actionName = "MainFragment";

    public static boolean firmwareUpdateShown;

    /**
     * Portrait bottom-bar tabs; each page tab has a *Land twin below, and the click handlers of a
     * twin pair make the same selectTab call so either bar reflects the current page.
     */
    private LinearLayout deviceTab;
    private LinearLayout sceneTab;
    private LinearLayout macroTab;
    private LinearLayout settingTab;
    private LinearLayout securityTab;
    private LinearLayout blueCameraTab;

    /**
     * Landscape twins inside pageBarLandLayout; setupState and refreshPageBar decide which of the
     * two bars is visible, with the other set to GONE.
     */
    private LinearLayout deviceTabLand;
    private LinearLayout sceneTabLand;
    private LinearLayout macroTabLand;
    private LinearLayout settingTabLand;
    private LinearLayout securityTabLand;
    private LinearLayout blueCameraTabLand;

    /**
     * Portrait and landscape tab bars; setupState (landscape case only) or refreshPageBar (from
     * Global_Value.landScapeMode) makes one visible and the other GONE. Assigned in onCreateView.
     */
    public static LinearLayout pageBarLayout;
    public static LinearLayout pageBarLandLayout;
    public static LinearLayout mainPageLayout;
    /**
     * Animated background layer; setupBackground stops it and loads either the weather image or an
     * empty name when animation is turned off in preferences.
     */
    public static ScrollingImageView scrollingBackground;
    /**
     * Root background layout; cmd 65 replaces its background with the stored picture, and
     * setupBackground with the preference-chosen one.
     */
    public static LinearLayout bgLayout;

    /**
     * Page fragments, created fresh in initPager when cmd 10 arrives; they stay null before then,
     * and MainPagerAdapter returns these fields for positions 0 to 3.
     */
    private SceneListFragment sceneFragment;
    private DeviceFragment deviceFragment;
    private SettingFragment settingFragment;
    private MacroFragment macroFragment;
    /**
     * Page container; its adapter is set only in initPager, and refreshPageBar reads
     * getCurrentItem to decide which camera update to send.
     */
    private ViewPager pager;

    /**
     * Visible while loading; cmd 69 toggles it and initPager hides it once the pages exist.
     */
    private ProgressBar progressBar;

    private ImageView deviceIcon;
    private ImageView sceneIcon;
    private ImageView macroIcon;
    private ImageView settingIcon;
    private ImageView securityIcon;
    private ImageView blueCameraIcon;

    private ImageView deviceIconLand;
    private ImageView sceneIconLand;
    private ImageView macroIconLand;
    private ImageView settingIconLand;
    private ImageView securityIconLand;
    private ImageView blueCameraIconLand;

    /**
     * Shown only while Global_Value.gEnableLock equals 1, checked in initPager and again on cmd
     * 234.
     */
    public static ImageView lockIcon;
    /**
     * Gateway status light: cmd 100, 101 and 102 swap its image to off, on and booting, and
     * selectTab hides it while the scene page shows cameras.
     */
    public static ImageView lifelightIcon;
    /**
     * Made visible by setupState when two Global_Value flags are both false.
     */
    public static ImageView cloudIcon;

    private TextView deviceText;
    private TextView sceneText;
    private TextView macroText;
    private TextView settingText;
    private TextView securityText;
    private TextView blueCameraText;

    private TextView deviceTextLand;
    private TextView sceneTextLand;
    private TextView macroTextLand;
    private TextView settingTextLand;
    private TextView securityTextLand;
    private TextView blueCameraTextLand;

    // taps on the device tab needed before a long press opens the rename dialog
    private int tapCount = 0;
    /**
     * Only clicks on the portrait device tab raise tapCount; scene, macro and setting clicks in
     * either bar reset it to 0, and a successful long press resets it too.
     */
    private int tapThreshold = 100;

    /**
     * Selected-state icons indexed by page position 0 to 3, matching MainPagerAdapter; selectTab
     * indexes it directly, so an index of 4 or more would throw ArrayIndexOutOfBoundsException.
     */
    private final int[] tabIcons = {
            R.drawable.b_decives, R.drawable.b_scene, R.drawable.b_macro, R.drawable.b_setting
    };

    /**
     * Feeds the pager the four page fragments held in this class's fields. FragmentPagerAdapter
     * calls getItem only when the FragmentManager has no fragment yet for that position, so the
     * fields must be set before setAdapter, which is the order initPager uses.
     */
    private class MainPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed page count; must stay equal to the cases in getItem and the length of
            // tabIcons.
            return 4;
        }
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return deviceFragment;
                case 1:
                    return sceneFragment;
                case 2:
                    return macroFragment;
                case 3:
                    return settingFragment;
            }
            // Not reached for valid positions, since getCount limits them to 0 to 3.
            return null;
        }
    }

    /**
     * Makes one page tab look selected in both bars, moves the pager there, then tells the page
     * fragments about the change through broadcastUpdate. For example, choosing index 1 with
     * SceneListFragment.cameraReady set, two cameras, one ONVIF camera and rtsp off gives count 3,
     * so the status light is hidden and 103 goes to the scene camera action.
     */
    private void selectTab(final int index, ImageView icon, ImageView icon_land, TextView text, TextView text_land) {
        // Clears every page tab to its unselected look first, so only the chosen pair stays
        // highlighted.
        resetTabs();

        icon.setImageResource(tabIcons[index]);
        icon_land.setImageResource(tabIcons[index]);
        // Selected text color depends on a Global_Value flag, unlike selectSceneTab, which uses
        // colorBlue unconditionally.
        text.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_blue : R.color.colorBlue));
        text_land.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_blue : R.color.colorBlue));
        pager.setCurrentItem(index);

        // The device list state decides whether a device update is needed: moving to page 0 sends
        // 101 only if the list is off, and leaving page 0 sends 102 only if it is on, so
        // reselecting the same state broadcasts nothing.
        boolean isDeviceListOn = DeviceFragment.isDeviceListOn;

        if (index == 0) {
            if (!isDeviceListOn)
                broadcastUpdate(DeviceFragment.updateAction, 101);
        } else {
            if (isDeviceListOn)
                broadcastUpdate(DeviceFragment.updateAction, 102);
        }

        String action;
        int update;

        // The scene page's camera area is reported only when the scene page is chosen and cameras
        // are ready; sceneCameraShowing records that choice.
        if (index == 1 && SceneListFragment.cameraReady) {
            Global_Value.sceneCameraShowing = true;
            // Counts regular and ONVIF cameras, adding RTSP cameras only when rtsp is enabled.
            int count = Global_Value.sCameraDevices.size() + Global_Value.sOnvifCameraDevices.size();
            if (Global_Value.rtsp)
                count += Global_Value.sRTSPCameraDevices.size();
            if (count > 0) {
                lifelightIcon.setVisibility(View.INVISIBLE);
                action = SceneListFragment.cameraActionName;
                update = 103;
                broadcastUpdate(action, update);
            } else {
                // No cameras: the status light stays visible and the scene page gets 102 instead
                // of 103.
                lifelightIcon.setVisibility(View.VISIBLE);
                broadcastUpdate(SceneListFragment.cameraActionName, 102);
            }
        } else {
            // Any other page, or cameras not ready, clears the flag and sends 104.
            Global_Value.sceneCameraShowing = false;
            broadcastUpdate(SceneListFragment.cameraActionName, 104);
        }

        // A page with a non-zero moving mode hears 100 whenever another page is chosen.
        if (index != 0 && Global_Value.DeviceMovingMode != 0) {
            broadcastUpdate(DeviceFragment.updateAction, 100);
        }

        if (index != 1 && Global_Value.SceneMovingMode != 0) {
            broadcastUpdate(SceneListFragment.cameraActionName, 100);
        }
    }

    /**
     * Sends value under the "update" key as a local broadcast on action; only receivers registered
     * with LocalBroadcastManager in this process get it. getActivity must be non-null, so this
     * works only while the fragment is attached.
     */
    private void broadcastUpdate(final String action, int value) {
        Bundle data = new Bundle();
        data.putInt("update", value);

        Intent i = new Intent(action);
        i.putExtras(data);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    /**
     * Paints the four page tabs in both bars with their white icons and unselected color; security
     * and camera tabs are not touched here, since their handlers manage their own color filters.
     */
    private void resetTabs() {
        deviceIcon.setImageResource(R.drawable.w_decives);
        deviceText.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_grey : R.color.colorWhite));

        sceneIcon.setImageResource(R.drawable.w_scene);
        sceneText.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_grey : R.color.colorWhite));

        macroIcon.setImageResource(R.drawable.w_macro);
        macroText.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_grey : R.color.colorWhite));

        settingIcon.setImageResource(R.drawable.w_setting);
        settingText.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_grey : R.color.colorWhite));

        deviceIconLand.setImageResource(R.drawable.w_decives);
        deviceTextLand.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_grey : R.color.colorWhite));

        sceneIconLand.setImageResource(R.drawable.w_scene);
        sceneTextLand.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_grey : R.color.colorWhite));

        macroIconLand.setImageResource(R.drawable.w_macro);
        macroTextLand.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_grey : R.color.colorWhite));

        settingIconLand.setImageResource(R.drawable.w_setting);
        settingTextLand.setTextColor(getResources().getColor(Global_Value.forBluguard ? R.color.blu_grey : R.color.colorWhite));
    }

    /**
     * Selects page 1 like selectTab(1, ...) but sends no broadcasts and ignores the Global_Value
     * color flag; initPager uses it to open on the scene page.
     */
    private void selectSceneTab() {
        resetTabs();

        sceneIcon.setImageResource(R.drawable.b_scene);
        sceneIconLand.setImageResource(R.drawable.b_scene);
        sceneText.setTextColor(getResources().getColor(R.color.colorBlue));
        sceneTextLand.setTextColor(getResources().getColor(R.color.colorBlue));
        pager.setCurrentItem(1);
    }

    /**
     * Builds a name for each qualifying sensor and sends the names to the gateway through
     * DeviceCommands.sendTargetNames in JSON batches under "targetNames". A sensor qualifies when
     * its device has isPan26 set, its channel function type is none of three excluded values and
     * its device uid is not 510.
     */
    private void renameSensors() {
        try {
            List<Sensor> sensors = new ArrayList<>();
            for (Sensor sensor : Global_Value.sensors) {
                if (sensor.getDevice().isPan26 && // pan 26
                sensor.getChannel().functype != 0x2c &&
                sensor.getChannel().functype != 420 &&
                sensor.getChannel().functype != 430 &&
                sensor.getDevice().uid != 510)
                    sensors.add(sensor);
            }

            JSONObject targetNames = new JSONObject();
            int deviceUid = 0;
            int count = 0;
            for (Sensor sensor : sensors) {
                // count advances each time the device uid differs from the previous sensor's, so
                // uids 5, 5, 7, 5 produce pan26-1, pan26-1, pan26-2 and pan26-3; a device that
                // reappears later in the list gets a new number.
                if (deviceUid != 0 && sensor.getDevice().uid != deviceUid) {
                    count += 1;
                }
                deviceUid = sensor.getDevice().uid;
                String interFaceId = String.valueOf(sensor.getInterface().uid);
                String deviceId = String.valueOf(sensor.getDevice().uid);
                String channelId = String.valueOf(sensor.getChannel().chid);
                String homeId = String.valueOf(sensor.getInterface().home_id);
                // Below gateway version 2 the key joins interface uid, device uid and channel id
                // with dots; otherwise home id replaces the interface uid, so home 3, device 12,
                // channel 1 gives "3.12.1". JSONObject.put overwrites a repeated key, so
                // duplicates count once toward the batch size.
                String key = Global_Value.GatewayVersionInt < 2? interFaceId + "." + deviceId + "." + channelId:
                                                                 homeId + "." + deviceId + "." + channelId;
                // Device number plus channel id in parentheses: count 1 and channel 4 give
                // "pan26-2(4)".
                String name = "pan26-" + String.valueOf(count+1) + "(" + channelId + ")";
                targetNames.put(key, name);
                // A batch is sent as soon as it holds 10 keys, and a fresh object starts after a
                // 100 ms pause; 23 distinct keys go out as 10, 10 and then 3 from the tail block
                // below.
                if (targetNames.length() >= 10) {
                    JSONObject json = new JSONObject();
                    json.put("targetNames", targetNames);
                    DeviceCommands.sendTargetNames(getActivity(), json);
                    targetNames = new JSONObject();
                    Thread.sleep(100);
                }
            }
            // send the last, incomplete batch
            if (targetNames.length() > 0) {
                JSONObject json = new JSONObject();
                json.put("targetNames", targetNames);
                DeviceCommands.sendTargetNames(getActivity(), json);
            }
            // The toast appears only after every batch is sent; any exception, including a JSON
            // error or an interrupted sleep, skips it and is only printed.
            Toast.makeText(getActivity(), R.string.string_message_done, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the gateway-offline tip only when Global_Value.gatewayOfflineTip is set; called after
     * the pages are built on cmd 10.
     */
    private void showOfflineTip() {
        if (!Global_Value.gatewayOfflineTip)
            return;

        DeviceCommands.showGatewayOfflineTip(getActivity());
    }

    /**
     * Sets the flag before requesting, so the first settings-tab click asks for a firmware update
     * and later clicks send nothing while the flag remains true.
     */
    private void updateFirmware() {
        if (!Global_Value.updateFirmwareByClick) {
            Global_Value.updateFirmwareByClick = true;
            DeviceCommands.requestFirmwareUpdate(getActivity());
        }
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Opens the camera chosen during the setup wizard, once: the flag is cleared before
     * scheduling, so a second cmd 10 does not reopen it. After 1000 ms it scans sCameraDevices for
     * the first uid equal to the wizard camera's and shows a CameraFragment at that index; with no
     * match nothing opens. The no-argument Handler binds to the calling thread's looper.
     */
    private void openWizardCamera() {
        if (!Global_Value.loginFromWizard)
            return;

        Global_Value.loginFromWizard = false;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int x = 0; x < Global_Value.sCameraDevices.size(); x++){
                    if (Global_Value.sCameraDevices.get(x).uid.equals(Global_Value.currentWizardCameraDevice.uid)) {
                        final int position = x;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CameraFragment fragment = new CameraFragment();
                                showDetailFragment(fragment, position, Global_Value.currentWizardCameraDevice.name);
                            }
                        });
                        break;
                    }
                }
            }
        }, 1000);
    }

    /**
     * Creates the four page fragments, installs the adapter and opens on the scene page.
     * setOffscreenPageLimit(4) exceeds the three neighbours a four-page pager can have, so every
     * page stays created while switching tabs. Each call builds new fragment instances.
     */
    private void initPager() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("robin", "initUI");

                sceneFragment = new SceneListFragment();
                deviceFragment = new DeviceFragment();
                macroFragment = new MacroFragment();
                settingFragment = new SettingFragment();
                MainPagerAdapter adapter = new MainPagerAdapter(getFragmentManager());
                pager.setOffscreenPageLimit(4);
                pager.setAdapter(adapter);
                selectSceneTab();

                progressBar.setVisibility(View.INVISIBLE);
                // Lock icon visibility is first set here; cmd 234 updates it later.
                lockIcon.setVisibility(Global_Value.gEnableLock == 1? View.VISIBLE : View.INVISIBLE);

                Log.e("robin", "initUI done");
            }
        });
    }

    /**
     * Asks the receiver on action "MainActivity" to run cmd 94, using the same Bundle-with-"cmd"
     * shape that commandReceiver expects.
     */
    private void requestStatus() {
        Bundle data = new Bundle();
        data.putInt("cmd", 94);

        Intent i = new Intent("MainActivity");
        i.putExtras(data);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    /**
     * Stops cameras, releases MainActivity resources and finishes the activity before launching
     * the other app by package name; finish does not detach the fragment at once, so getActivity
     * still returns the finishing activity. If any step throws, it opens a store listing for the
     * same package instead.
     */
    private void openSecurityApp() {
        try {
            MainActivity.stopCameras();
            MainActivity.releaseResources();
            getActivity().finish();
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.example.securityp2p");
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.example.securityp2p"));
            startActivity(intent);
        }
    }

    /**
     * Same sequence as openSecurityApp for a different package: tear down cameras and the
     * activity, launch the app, and fall back to its store listing if that throws.
     */
    private void openCameraApp() {
        try {
            MainActivity.stopCameras();
            MainActivity.releaseResources();
            getActivity().finish();
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.example.cameraapp");
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.example.cameraapp"));
            startActivity(intent);
        }
    }

    /**
     * Fills the speed-test dialog with durations in seconds; each row divides a millisecond
     * difference by 1000f, so start 1000 and end 3500 show "2.5s". The built-in siren row is
     * filled only for gateway version 2 or above and its layout is hidden otherwise. p2pType 1, 2
     * or 3 colors the first, second or third row blue; any other value colors none.
     */
    private void showConnectTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connect_time_test, null);
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text2 = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.text2);
        TextView text3 = (TextView) view.findViewById(R.id.text3);
        TextView text4 = (TextView) view.findViewById(R.id.text4);
        TextView text5 = (TextView) view.findViewById(R.id.text5);
        TextView text6 = (TextView) view.findViewById(R.id.text6);
        TextView text7 = (TextView) view.findViewById(R.id.text7);
        TextView text8 = (TextView) view.findViewById(R.id.text8);
        TextView text9 = (TextView) view.findViewById(R.id.text9);
        TextView text10 = (TextView) view.findViewById(R.id.text10);
        TextView text11 = (TextView) view.findViewById(R.id.text11);
        TextView text12 = (TextView) view.findViewById(R.id.text12);
        TextView text13 = (TextView) view.findViewById(R.id.text13);
        TextView text14 = (TextView) view.findViewById(R.id.text14);
        TextView text15 = (TextView) view.findViewById(R.id.text15);
        LinearLayout layout7 = (LinearLayout) view.findViewById(R.id.layout7);

        text1.setText(String.format("%ss", String.valueOf(Global_Value.tutkTime / 1000f)));
        text2.setText(String.format("%ss", String.valueOf(Global_Value.orbLanTime / 1000f)));
        text3.setText(String.format("%ss", String.valueOf(Global_Value.orbOidTime / 1000f)));
        text4.setText(String.format("%ss", String.valueOf((Global_Value.getdataTime_end - Global_Value.getdataTime_start) / 1000f)));
        text5.setText(String.format("%ss", String.valueOf((Global_Value.endTime - Global_Value.startTime) / 1000f)));
        if (Global_Value.GatewayVersionInt >= 2) {
            text7.setText(String.format("%ss", String.valueOf((Global_Value.getsBuildinSirenRequestTime_end - Global_Value.getBuildinSirenRequestTime_start) / 1000f)));
        } else {
            layout7.setVisibility(View.GONE);
        }
        text6.setText(String.format("%ss", String.valueOf((Global_Value.getswversionRequestTime_end - Global_Value.getswversionRequestTime_start) / 1000f)));
        text8.setText(String.format("%ss", String.valueOf((Global_Value.getInterfaceRequestTime_end - Global_Value.getInterfaceRequestTime_start) / 1000f)));
        text9.setText(String.format("%ss", String.valueOf((Global_Value.getInterfaceSolveTime_end - Global_Value.getInterfaceSolveTime_start) / 1000f)));
        text10.setText(String.format("%ss", String.valueOf((Global_Value.getDeviceRequestTime_end - Global_Value.getDeviceRequestTime_start)/1000f)));
        text11.setText(String.format("%ss", String.valueOf((Global_Value.getDeviceSolveTime_end - Global_Value.getDeviceSolveTime_start)/1000f)));
        text12.setText(String.format("%ss", String.valueOf((Global_Value.jsongetallRequestTime_end - Global_Value.jsongetallRequestTime_start)/1000f)));
        text13.setText(String.format("%ss", String.valueOf((Global_Value.jsongetallSolveTime_end - Global_Value.jsongetallSolveTime_start)/1000f)));
        text14.setText(String.format("%ss", String.valueOf((Global_Value.eventRequestTime_end - Global_Value.eventRequestTime_start)/1000f)));
        text15.setText(String.format("%ss", String.valueOf((Global_Value.eventSolveTime_end - Global_Value.eventSolveTime_start)/1000f)));

        switch (Global_Value.p2pType) {
            case 1:
                text1.setTextColor(Color.BLUE);
                break;
            case 2:
                text2.setTextColor(Color.BLUE);
                break;
            case 3:
                text3.setTextColor(Color.BLUE);
                break;
        }

        builder.setView(view);
        builder.setNegativeButton(R.string.string_button_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation with a hardcoded title and message; only the positive button runs
     * renameSensors, on the thread that delivers the dialog click.
     */
    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Alex你看看你");
        builder.setMessage("確定重新命名全部的pan26嗎?");
        builder.setNegativeButton(R.string.string_button_cancel, null);
        builder.setPositiveButton("重新命名",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        renameSensors();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends cmd 10 on to the receiver on action "MainActivity" when this fragment's own cmd 10
     * arrives, before the pages are built.
     */
    private void requestInitialView() {
        Bundle data = new Bundle();
        data.putInt("cmd", 10);

        Intent i = new Intent("MainActivity");
        i.putExtras(data);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    /**
     * Dispatches commands sent on actionName by the int extra "cmd". Registered in onResume and
     * unregistered in onPause, so commands sent while the fragment is paused are dropped, not
     * queued. Unknown commands fall through the switch, and a missing "cmd" reads as 0.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handle commands sent to this fragment
            Bundle data = intent.getExtras();
            final int key = data.getInt("cmd");

            switch (key) {
                case 10: // InitialView
                    Log.e("robin", "INITIAL VIEW");
                    requestInitialView();
                    // Proceeds when user functions are off, or when they are on and the user is
                    // logged in: (userFunc && userlogin) || !userFunc reduces to !userFunc ||
                    // userlogin.
                    if ( (Global_Value.userFunc && Global_Value.userlogin) || !Global_Value.userFunc) {
                        if (Global_Value.forUrmet)
                            AppPreferences.setDirLogin(getActivity(), true);

                        // Both end stamps are taken now, so the dialog's total and data rows
                        // measure up to this moment.
                        if (Global_Value.connectSpeedTest) {
                            Global_Value.endTime = System.currentTimeMillis();
                            Global_Value.getdataTime_end = System.currentTimeMillis();
                            showConnectTimeDialog();
                        }

                        // From here Back acts (MainActivity.onKeyDown): on the pages it asks before leaving.
                        Global_Value.backFromWeb = Global_Value.backFromFullScreenFragment = true;
                        // Order: pages first, then the status request, the one-time wizard camera
                        // (delayed 1000 ms) and the offline tip.
                        initPager();
                        requestStatus();
                        openWizardCamera();
                        showOfflineTip();
                    }
                    break;
                case 69: // show or hide progress bar
                    boolean show = data.getBoolean("show");
                    if (show) { // show progress bar
                        progressBar.setVisibility(View.VISIBLE);
                    } else { // hide progress bar
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Status-light images for off, on and booting; setupState also sets the on image
                // for websocket gateways of version 2 or above.
                case 100:
                    lifelightIcon.setImageResource(R.drawable.lifelight_off);
                    break;
                case 101:
                    lifelightIcon.setImageResource(R.drawable.lifelight_on);
                    break;
                case 102:
                    lifelightIcon.setImageResource(R.drawable.lifelight_booting);
                    break;
                // Loads the picture whose path is stored under "IMG_URI" and sets it as the
                // background only if that file exists; otherwise the background is left as is.
                case 65:
                    String path = AppPreferences.getStoredText(getActivity(), "IMG_URI");
                    File imgFile = new  File(path);
                    if(imgFile.exists()){
                        Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        BitmapDrawable bg = new BitmapDrawable(getResources(), bmp);
                        bgLayout.setBackground(bg);
                    }
                    break;
                // Re-shows the bar for the current orientation and resends the camera update.
                case 78:
                    refreshPageBar();
                    break;
                case 103:
                    // Returns from onReceive rather than breaking, with the same effect since
                    // nothing follows the switch.
                    if (!Global_Value.forBluguard)
                        return;

                    updateSecurityTabs();
                    break;
                case 234:
                    // Refreshes the lock icon after gEnableLock changes.
                    lockIcon.setVisibility(Global_Value.gEnableLock == 1? View.VISIBLE : View.INVISIBLE);
                    break;
            }
        }
    };

    /**
     * Shows the bar matching Global_Value.landScapeMode and hides the other, then sends the scene
     * camera update that selectTab would for the current page, without touching the status light
     * or moving modes. Page 1 with cameras ready but none listed sends 102; any other page sends
     * 104.
     */
    public void refreshPageBar() {
        if (Global_Value.landScapeMode) {
            pageBarLayout.setVisibility(View.GONE);
            pageBarLandLayout.setVisibility(View.VISIBLE);
        } else {
            pageBarLayout.setVisibility(View.VISIBLE);
            pageBarLandLayout.setVisibility(View.GONE);
        }

        String action;
        int update;

        if (pager.getCurrentItem() == 1 && SceneListFragment.cameraReady) {
            int count = Global_Value.sCameraDevices.size() + Global_Value.sOnvifCameraDevices.size();
            if (Global_Value.rtsp)
                count += Global_Value.sRTSPCameraDevices.size();
            if (count > 0) {
                action = SceneListFragment.cameraActionName;
                update = 103;
            } else {
                action = SceneListFragment.cameraActionName;
                update = 102;
            }
        } else {
            action = SceneListFragment.cameraActionName;
            update = 104;
        }

        broadcastUpdate(action, update);
    }

    /**
     * Shows a camera page full screen: the fragment is stored in
     * DeviceFragment.pendingDetailFragment, receives position and title arguments, and is added to
     * android.R.id.content while MainActivity.contentFragment is hidden. The transaction is on the
     * back stack under "TAG", so popping it removes the camera page and shows the content fragment
     * again. A null fragment does nothing.
     */
    public void showDetailFragment(CameraFragment fragment, int position, String name) {
        if (fragment != null) {
            DeviceFragment.pendingDetailFragment = fragment;

            Bundle data = new Bundle();
            data.putInt("position", position);
            data.putString("title", name);
            fragment.setArguments(data);

            getFragmentManager().beginTransaction().addToBackStack("TAG").hide(MainActivity.contentFragment).add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and binds views; theme, state and listeners are applied in
        // onActivityCreated, which runs after this, and the pager gets no adapter until cmd 10.
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        bgLayout = (LinearLayout) v.findViewById(R.id.background);
        deviceTab = (LinearLayout) v.findViewById(R.id.bottom_device);
        sceneTab = (LinearLayout) v.findViewById(R.id.bottom_scene);
        macroTab = (LinearLayout) v.findViewById(R.id.bottom_macro);
        settingTab = (LinearLayout) v.findViewById(R.id.bottom_setting);
        securityTab = (LinearLayout) v.findViewById(R.id.bottom_security);
        blueCameraTab = (LinearLayout) v.findViewById(R.id.bottom_blu_camera);

        deviceTabLand = (LinearLayout) v.findViewById(R.id.bottom_device_land);
        sceneTabLand = (LinearLayout) v.findViewById(R.id.bottom_scene_land);
        macroTabLand = (LinearLayout) v.findViewById(R.id.bottom_macro_land);
        settingTabLand = (LinearLayout) v.findViewById(R.id.bottom_setting_land);
        securityTabLand = (LinearLayout) v.findViewById(R.id.bottom_security_land);
        blueCameraTabLand = (LinearLayout) v.findViewById(R.id.bottom_blu_camera_land);

        pageBarLayout = (LinearLayout) v.findViewById(R.id.page_bar);
        pageBarLandLayout = (LinearLayout) v.findViewById(R.id.page_bar_land);
        mainPageLayout = (LinearLayout) v.findViewById(R.id.mainpage);

        deviceIcon = (ImageView) v.findViewById(R.id.img_device);
        sceneIcon = (ImageView) v.findViewById(R.id.img_scene);
        macroIcon = (ImageView) v.findViewById(R.id.img_macro);
        settingIcon = (ImageView) v.findViewById(R.id.img_setting);
        securityIcon = (ImageView) v.findViewById(R.id.img_security);
        blueCameraIcon = (ImageView) v.findViewById(R.id.img_blu_camera);

        deviceIconLand = (ImageView) v.findViewById(R.id.img_device_land);
        sceneIconLand = (ImageView) v.findViewById(R.id.img_scene_land);
        macroIconLand = (ImageView) v.findViewById(R.id.img_macro_land);
        settingIconLand = (ImageView) v.findViewById(R.id.img_setting_land);
        securityIconLand = (ImageView) v.findViewById(R.id.img_security_land);
        blueCameraIconLand = (ImageView) v.findViewById(R.id.img_blu_camera_land);

        lockIcon = (ImageView) v.findViewById(R.id.lock);
        cloudIcon = (ImageView) v.findViewById(R.id.cloud);
        lifelightIcon = (ImageView) v.findViewById(R.id.lifelight);

        deviceText = (TextView) v.findViewById(R.id.text_device);
        sceneText = (TextView) v.findViewById(R.id.text_scene);
        macroText = (TextView) v.findViewById(R.id.text_macro);
        settingText = (TextView) v.findViewById(R.id.text_setting);
        securityText = (TextView) v.findViewById(R.id.text_security);
        blueCameraText = (TextView) v.findViewById(R.id.text_blu_camera);

        deviceTextLand = (TextView) v.findViewById(R.id.text_device_land);
        sceneTextLand = (TextView) v.findViewById(R.id.text_scene_land);
        macroTextLand = (TextView) v.findViewById(R.id.text_macro_land);
        settingTextLand = (TextView) v.findViewById(R.id.text_setting_land);
        securityTextLand = (TextView) v.findViewById(R.id.text_security_land);
        blueCameraTextLand = (TextView) v.findViewById(R.id.text_blu_camera_land);

        pager = (ViewPager) v.findViewById(R.id.page);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        scrollingBackground = (ScrollingImageView) v.findViewById(R.id.scrollingImageView);

        return v;
    }

    /**
     * Chooses between the security and camera tabs from two preferences, only when the
     * Global_Value flag that picks tab colors is set. Security on and camera off shows only
     * security; camera on and security off shows only camera; both off hides both; both on shows
     * camera and hides security. The bars then get the white background.
     */
    public void updateSecurityTabs() {
        if (!Global_Value.forBluguard)
            return;

        boolean showSecurity = AppPreferences.isSecurity(getActivity());
        boolean showBluCamera = AppPreferences.isBluCamera(getActivity());

        if (!showSecurity || !showBluCamera) {
            if (showSecurity) {
                blueCameraTab.setVisibility(View.GONE);
                blueCameraTabLand.setVisibility(View.GONE);
                securityTab.setVisibility(View.VISIBLE);
                securityTabLand.setVisibility(View.VISIBLE);
            } else {
                if (!showBluCamera) {
                    blueCameraTab.setVisibility(View.GONE);
                    blueCameraTabLand.setVisibility(View.GONE);
                } else {
                    blueCameraTab.setVisibility(View.VISIBLE);
                    blueCameraTabLand.setVisibility(View.VISIBLE);
                }
                securityTab.setVisibility(View.GONE);
                securityTabLand.setVisibility(View.GONE);
            }
        } else {
            blueCameraTab.setVisibility(View.VISIBLE);
            blueCameraTabLand.setVisibility(View.VISIBLE);
            securityTab.setVisibility(View.GONE);
            securityTabLand.setVisibility(View.GONE);
        }
        pageBarLayout.setBackgroundResource(R.drawable.bg_bar_white);
        pageBarLandLayout.setBackgroundResource(R.drawable.bg_bar_white);
    }

    /**
     * Passes the progress bar, tab labels and status icons to ViewUtil for styling, then styles
     * the status icons and the four page-tab icons of each bar as icons.
     */
    public void applyTheme() {
        ViewUtil.styleView(getActivity(), progressBar);
        ViewUtil.styleText(getActivity(), deviceText);
        ViewUtil.styleText(getActivity(), sceneText);
        ViewUtil.styleText(getActivity(), macroText);
        ViewUtil.styleText(getActivity(), settingText);
        ViewUtil.styleText(getActivity(), securityText);
        ViewUtil.styleText(getActivity(), blueCameraText);
        ViewUtil.styleText(getActivity(), deviceTextLand);
        ViewUtil.styleText(getActivity(), sceneTextLand);
        ViewUtil.styleText(getActivity(), macroTextLand);
        ViewUtil.styleText(getActivity(), settingTextLand);
        ViewUtil.styleText(getActivity(), securityTextLand);
        ViewUtil.styleText(getActivity(), blueCameraTextLand);
        ViewUtil.styleView(getActivity(), lifelightIcon);
        ViewUtil.styleView(getActivity(), lockIcon);
        ViewUtil.styleView(getActivity(), cloudIcon);

        ViewUtil.styleIcon(getActivity(), lifelightIcon);
        ViewUtil.styleIcon(getActivity(), lockIcon);
        ViewUtil.styleIcon(getActivity(), cloudIcon);
        ViewUtil.styleIcon(getActivity(), deviceIcon);
        ViewUtil.styleIcon(getActivity(), sceneIcon);
        ViewUtil.styleIcon(getActivity(), macroIcon);
        ViewUtil.styleIcon(getActivity(), settingIcon);
        ViewUtil.styleIcon(getActivity(), deviceIconLand);
        ViewUtil.styleIcon(getActivity(), sceneIconLand);
        ViewUtil.styleIcon(getActivity(), macroIconLand);
        ViewUtil.styleIcon(getActivity(), settingIconLand);
    }

    /**
     * Applies the stored background, then adjusts the animated layer: weather mode loads the
     * "clear1" image, and animation turned off stops it, clears its image and sets a static
     * drawable. Any background name other than "bg_pic_0" is applied again last, after that static
     * drawable.
     */
    public void setupBackground() {
        ViewUtil.applyBackground(getActivity(), bgLayout, true);

        if (Global_Value.UseWeather) {
            scrollingBackground.stop();
            scrollingBackground.loadImage(getActivity(), "clear1");
        }

        if (!AppPreferences.isBackgroundAnimation(getActivity())) {
            scrollingBackground.stop();
            scrollingBackground.loadImage(getActivity(), "");
            bgLayout.setBackgroundResource(R.drawable.clear1_stop);
        }

        if (!AppPreferences.getBackgroundName(getActivity()).equals("bg_pic_0")) {
            ViewUtil.applyBackground(getActivity(), bgLayout, true);
        }
    }

    /**
     * Landscape switches to the landscape bar and sets Global_Value.landScapeMode; portrait leaves
     * that flag as it was. Websocket gateways of version 2 or above start with the status light
     * on. macroTab is hidden when userFunc is set, and the security and camera tabs are resolved
     * last.
     */
    public void setupState() {
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            Global_Value.landScapeMode = true;
            pageBarLayout.setVisibility(View.GONE);
            pageBarLandLayout.setVisibility(View.VISIBLE);
        }

        if (Global_Value.GatewayVersionInt >= 2 && Global_Value.IsUsingWebSocket) {
            lifelightIcon.setImageResource(R.drawable.lifelight_on);
        }

        if (!Global_Value.forAirLive && !Global_Value.userFunc)
            cloudIcon.setVisibility(View.VISIBLE);

        macroTab.setVisibility(Global_Value.userFunc? View.GONE : View.VISIBLE);

        updateSecurityTabs();
    }

    /**
     * Attaches tab handlers. Portrait device-tab clicks count up tapCount while the other page
     * tabs reset it, and a long press on the portrait device tab opens the rename dialog once the
     * count reaches tapThreshold. Security and camera tabs flash blue for 200 ms, then leave for
     * another app.
     */
    public void setupListeners() {
        deviceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount += 1;
                selectTab(0, deviceIcon, deviceIconLand, deviceText, deviceTextLand);
            }
        });

        deviceTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Below the threshold it returns false, leaving the press unconsumed, so releasing
                // it also performs a normal click and adds one more tap.
                if (tapCount >= tapThreshold) {
                    tapCount = 0;
                    showRenameDialog();
                    return true;
                }
                return false;
            }
        });

        deviceTabLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount = 0;
                selectTab(0, deviceIcon, deviceIconLand, deviceText, deviceTextLand);
            }
        });

        sceneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount = 0;
                selectTab(1, sceneIcon, sceneIconLand, sceneText, sceneTextLand);
            }
        });

        sceneTabLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount = 0;
                selectTab(1, sceneIcon, sceneIconLand, sceneText, sceneTextLand);
            }
        });

        macroTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount = 0;
                selectTab(2, macroIcon, macroIconLand, macroText, macroTextLand);
            }
        });

        macroTabLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount = 0;
                selectTab(2, macroIcon, macroIconLand, macroText, macroTextLand);
            }
        });

        settingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount = 0;
                // updateFirmware runs before selectTab, so the first settings click also requests
                // a firmware update.
                updateFirmware();
                selectTab(3, settingIcon, settingIconLand, settingText, settingTextLand);
            }
        });

        settingTabLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount = 0;
                updateFirmware();
                selectTab(3, settingIcon, settingIconLand, settingText, settingTextLand);
            }
        });

        securityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabs();
                securityIcon.setColorFilter(getResources().getColor(R.color.colorBlue));
                securityText.setTextColor(getResources().getColor(R.color.colorBlue));
                // CountDownTimer(200, 100) serves only as a delay: onTick does nothing and
                // onFinish runs about 200 ms later on the thread that created it, so the blue
                // highlight shows before the activity finishes.
                CountDownTimer timer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        securityIcon.setColorFilter(getResources().getColor(R.color.blu_grey));
                        securityText.setTextColor(getResources().getColor(R.color.blu_grey));
                        openSecurityApp();
                    }
                };
                timer.start();
            }
        });

        blueCameraTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabs();
                blueCameraIcon.setColorFilter(getResources().getColor(R.color.colorBlue));
                blueCameraText.setTextColor(getResources().getColor(R.color.colorBlue));
                // Same 200 ms flash as the security tab, ending in openCameraApp.
                CountDownTimer timer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        blueCameraIcon.setColorFilter(getResources().getColor(R.color.blu_grey));
                        blueCameraText.setTextColor(getResources().getColor(R.color.blu_grey));
                        openCameraApp();
                    }
                };
                timer.start();
            }
        });

        securityTabLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabs();
                securityIconLand.setColorFilter(getResources().getColor(R.color.colorBlue));
                securityTextLand.setTextColor(getResources().getColor(R.color.colorBlue));
                // Landscape version of the security flash, using the landscape icon and label.
                CountDownTimer timer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        securityIconLand.setColorFilter(getResources().getColor(R.color.blu_grey));
                        securityTextLand.setTextColor(getResources().getColor(R.color.blu_grey));
                        openSecurityApp();
                    }
                };
                timer.start();
            }
        });

        blueCameraTabLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabs();
                blueCameraIconLand.setColorFilter(getResources().getColor(R.color.colorBlue));
                blueCameraTextLand.setTextColor(getResources().getColor(R.color.colorBlue));
                // Landscape version of the camera flash, using the landscape icon and label.
                CountDownTimer timer = new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        blueCameraIconLand.setColorFilter(getResources().getColor(R.color.blu_grey));
                        blueCameraTextLand.setTextColor(getResources().getColor(R.color.blu_grey));
                        openCameraApp();
                    }
                };
                timer.start();
            }
        });

        cloudIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the bound fields are set: styling, unselected tabs,
        // orientation and gateway state, listeners, then background. Pages still wait for cmd 10.
        applyTheme();
        resetTabs();
        setupState();
        setupListeners();
        setupBackground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A camera view hides these pages while it shows full-screen (showDetailFragment): Back then
     * closes it (MainActivity.onKeyDown, from the back stack); shown again, Back asks before leaving.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Global_Value.backFromFullScreenFragment = !hidden;
    }

    @Override
    public void onPause() {
        // Unregistering before super stops commandReceiver from running while paused; paired with
        // the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter i = new IntentFilter(actionName);
        // Registers the single commandReceiver instance for actionName on each resume, so it stays
        // paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, i);
    }
}
