package app.macro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {

    private ViewPager macroPager;
    private GridView ifGrid;
    private GridView extraGrid;

    private List<Sensor> availableSensors = new ArrayList<>();

    private MacroInfo macro;

    private PagerAdapter addThenAdapter;
    private Boolean readOnly;

    private int currentPage;

    private MacroAdapter adapter;
    private TriggerAdapter ifAdapter;

    private GridView sceneGrid;

    private Boolean ifVisible;
    private ViewPager addPanel;
    private TextView durationView;
    private LinearLayout optionLayout;
    public LinearLayout containerLayout;
    private LinearLayout detialLayout;
    private LinearLayout addLayout;
    private ImageView notifySwitch;
    private LinearLayout alarmRow;
    private ImageView invisibleSwitch;
    private ImageView durationSwitch;

    private int columnCount;
    private LinearLayout buttonLayout;
    public LinearLayout dateLayout;
    public ScheduleInfo ifSchedule;
    public ScheduleInfo thenSchedule;
    private LinearLayout headerLayout;
    private LinearLayout bottomPreviousLandLayout;
    private Boolean editMode;

    //for IF
    private List<Sensor> availableSensors2 = new ArrayList<>();
    private SensorAdapter extraAdapter;

    /**
     * 三個頁面: IF、THEN、選項
     */
    private class MacroPagerAdapter extends PagerAdapter {
        private Context context;
        private MacroInfo macroInfo;

        MacroPagerAdapter(Context context, MacroInfo macroInfo) {
            this.context = context;

            this.macroInfo = macroInfo;
        }

        @Override
        public int getCount() {
            // The count is fixed at 3 to match the positions handled in createPageView and
            // setupPage. A larger count would build null views.
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page on each
            // notifyDataSetChanged, so setupPage runs again and the fragment fields below (grids,
            // panels, switches) are reassigned to the new views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself is used as the key object. isViewFromObject compares by
            // identity, and destroyItem casts it back to a View.
            View v = createPageView(position);

            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * 依據頁面序號建立各個 tab 頁面相對應的畫面
         * @param position 頁面序號
         * @return 頁面 view
         */
        @SuppressLint("InflateParams")
        View createPageView(int position) {
            View v = null;

            if (position == 0) {
                v = LayoutInflater.from(context).inflate(R.layout.view_info_macro_if, null);
            } else if (position == 1) {
                v = LayoutInflater.from(context).inflate(R.layout.view_info_macro_then, null);
            } else if (position == 2) {
                v = LayoutInflater.from(context).inflate(R.layout.view_info_macro_option, null);
            }

            // A null view only arises for positions outside 0 to 2, which getCount never allows.
            if (v != null) {
                // 不攔截 touch 事件
                v.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false leaves the touch unconsumed, so child views and the
                        // ViewPager swipe still receive it.
                        return false;
                    }
                });
            }

            setupPage(v, position);

            return v;
        }

        /**
         * 設定頁面的畫面元件
         * @param v 頁面 view
         * @param position 頁面序號
         */
        @SuppressLint("SetTextI18n")
        private void setupPage(View v, int position) {

            if (position == 0) {
                ifGrid = (GridView) v.findViewById(R.id.grid);
                extraGrid = (GridView) v.findViewById(R.id.grid1);

                TextView ifTitle = (TextView) v.findViewById(R.id.text_if);
                TextView thenTextView = (TextView) v.findViewById(R.id.text_then);
                ImageView titleIcon = (ImageView) v.findViewById(com.zenvivio.libm2m.R.id.image);

                LinearLayout center = (LinearLayout) v.findViewById(R.id.layout_center_background);

                // The landscape and portrait sizes differ only in these constants. With a scale
                // factor of 2, the title becomes 14.5 in landscape and 20 in portrait. The bar is
                // 35 unit sizes high in landscape and 46 in portrait.
                if (Global_Value.landScapeMode) {
                    ifTitle.setTextSize(29/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (35 * ViewUtil.getUnitSize
                            (getActivity()));
                } else {
                    ifTitle.setTextSize(40/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (46 * ViewUtil.getUnitSize
                            (getActivity()));
                }

                ViewUtil.applyStyle(context, ifTitle);
                ViewUtil.applyStyle(context, thenTextView);
                ViewUtil.applyStyle(context, ifGrid);
                ViewUtil.applyStyle(context, extraGrid);

                ViewUtil.applyImageStyle(context, titleIcon);
                ViewUtil.applyStyle(context, titleIcon);

                bindTabSwitch(thenTextView, 1);
                ViewUtil.applyStyle(context, (View) center);

                ifAdapter = new TriggerAdapter(context, macroInfo);
                ifGrid.setAdapter(ifAdapter);

                // The SensorAdapter wraps the same list instance that initSensorStates prepares,
                // so that call has to come first.
                initSensorStates(availableSensors2);
                extraAdapter = new SensorAdapter(context, availableSensors2);
                extraGrid.setAdapter(extraAdapter);
                // ifVisible is a Boolean that gets unboxed here, so it must be non-null before
                // page 0 is built.
                extraGrid.setVisibility(ifVisible ? View.VISIBLE : View.GONE);

                // A one-element array lets the anonymous click listener change this flag, which
                // must be effectively final. 0 means collapsed and 1 means expanded. The state
                // starts collapsed every time page 0 is rebuilt.
                final int[] isContainerLayoutExpanded = {0};
                final Animation animationExpansion = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
                final Animation animationContraction = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

                dateLayout = (LinearLayout) v.findViewById(R.id.layout_date);
                final LinearLayout background = (LinearLayout) v.findViewById(R.id.background);
                LinearLayout background2 = (LinearLayout) v.findViewById(R.id.background2);
                LinearLayout deleteImgLayout = (LinearLayout) v.findViewById(R.id.delete_img_layout);
                containerLayout = (LinearLayout) v.findViewById(R.id.layout_date_detail);
                ImageView dateIcon = (ImageView) v.findViewById(R.id.date_icon);
                final ImageView btn1 = (ImageView) v.findViewById(R.id.btn1);
                ImageView deleteImg = (ImageView) v.findViewById(R.id.delete_img);
                TextView dateText = (TextView) v.findViewById(R.id.date_text);

                ViewUtil.setSpacing(background2, ViewUtil.spacing);
                ViewUtil.setSpacing(containerLayout, ViewUtil.spacing*3);
                ViewUtil.applyDateStyle(context, dateLayout);

                ViewUtil.applyStyle(context, dateIcon);
                ViewUtil.applyStyle(context, btn1);
                ViewUtil.applyImageStyle(getActivity(), deleteImg);
                ViewUtil.applyStyle(context, dateText);

                // The date row appears only when at least one schedule exists. The detail view is
                // added to the freshly inflated container, so a rebuild does not stack copies.
                if (ifSchedule != null || thenSchedule!= null) {
                    dateLayout.setVisibility(View.VISIBLE);

                    View contentView = createDateDetailView();
                    containerLayout.addView(contentView);

                }

                deleteImgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage(getActivity().getString(R.string.string_builder_title_confirm_delete));

                        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming clears both the IF and THEN schedules together, then
                                // refreshes the trigger row so it no longer reflects them. Cancel
                                // only closes the dialog.
                                dateLayout.setVisibility(View.GONE);

                                ifSchedule = null;
                                thenSchedule = null;

                                updateTriggerRow();

                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(R.string.string_button_cancel, null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isContainerLayoutExpanded[0] == 1) {
                            isContainerLayoutExpanded[0] = 0; /*0 is collapsed*/
                            // On collapse the background is cleared at once. The layout is set to
                            // GONE only after the shrink animation ends, so it stays visible while
                            // animating.
                            containerLayout.startAnimation(animationContraction);
                            background.setBackgroundResource(R.drawable.bg_none);
                            // Each click sets a new listener on the shared Animation object,
                            // replacing the one from the previous click.
                            animationContraction.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    containerLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                        else {
                            isContainerLayoutExpanded[0] = 1;
                            // The view is made INVISIBLE rather than VISIBLE while the expand
                            // animation runs, and becomes VISIBLE only in onAnimationEnd. The
                            // white background is also applied only once it has finished.
                            containerLayout.setVisibility(View.INVISIBLE);
                            containerLayout.startAnimation(animationExpansion);
                            animationExpansion.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    containerLayout.setVisibility(View.VISIBLE);
                                    background.setBackgroundResource(R.drawable.bg_item_w);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }

                        //refreshing the image
                        btn1.setImageResource((isContainerLayoutExpanded[0] == 0) ? R.drawable.g_listr : R.drawable.g_listd);

                        // Toggling the date detail also hides the extra sensor grid and records
                        // that it is hidden, so a rebuild of page 0 keeps it hidden.
                        extraGrid.setVisibility(View.GONE);
                        ifVisible = false;
                    }
                });
            } else if (position == 1) {
                sceneGrid = v.findViewById(R.id.grid);
                addPanel = (ViewPager) v.findViewById(R.id.add_then_viewpager);

                TextView addTitle = (TextView) v.findViewById(R.id.text_then);
                TextView ifTitle = (TextView) v.findViewById(R.id.text_if);
                TextView optionTitle = (TextView) v.findViewById(R.id.text_option);

                ImageView addIcon = (ImageView) v.findViewById(com.zenvivio.libm2m.R.id.image);
                ImageView addOpIcon = (ImageView) v.findViewById(R.id.image1);

                LinearLayout center = (LinearLayout) v.findViewById(R.id.layout_center_background);
                buttonLayout =  (LinearLayout) v.findViewById(R.id.then_layout);

                if (Global_Value.landScapeMode) {
                    addTitle.setTextSize(29/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (35 * ViewUtil.getUnitSize
                            (getActivity()));
                } else {
                    addTitle.setTextSize(40/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (46 * ViewUtil.getUnitSize
                            (getActivity()));
                }

                // The column count must be set before the adapter is attached below, so the grid
                // lays out items with it.
                sceneGrid.setNumColumns(columnCount);

                // Called after sceneGrid is assigned for this rebuilt page, so the refresh targets
                // the new view.
                updateTriggerRow();

                ViewUtil.applyStyle(context, sceneGrid);

                ViewUtil.applyImageStyle(context, addIcon);
                ViewUtil.applyImageStyle(context, addOpIcon);
                ViewUtil.applyStyle(context, addIcon);
                ViewUtil.applyStyle(context, addOpIcon);

                ViewUtil.applyStyle(context, addTitle);
                ViewUtil.applyStyle(context, ifTitle);
                ViewUtil.applyStyle(context, optionTitle);

                bindTabSwitch(ifTitle, 0);
                bindTabSwitch(optionTitle, 2);

                ViewUtil.applyStyle(context, (View) center);

                adapter = new MacroAdapter(context, macroInfo);
                sceneGrid.setAdapter(adapter);

                addThenAdapter = new ScenePagerAdapter(context, availableSensors);

                addPanel.setAdapter(addThenAdapter);
                addPanel.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // While dragging, position is the page at the left edge, so currentPage
                        // ends on the page that was settled or scrolled to. It is reused when page
                        // 1 is rebuilt.
                        currentPage = position;
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                try {
                    // Restores the add panel to the page that was showing before this page was
                    // recreated. Any exception is printed and ignored, so the panel stays on its
                    // first page.
                    addPanel.setCurrentItem(currentPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // editMode is unboxed here, so it must be non-null. The add panel is shown only in
                // edit mode.
                addPanel.setVisibility(!editMode ? View.GONE : View.VISIBLE);


            } else if (position == 2) {
                LinearLayout optionBackground = (LinearLayout) v.findViewById(R.id.detail_layout);

                LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.layout1);
                LinearLayout layout2 = (LinearLayout) v.findViewById(R.id.layout2);
                LinearLayout layout3 = (LinearLayout) v.findViewById(R.id.layout3);
                LinearLayout layout4 = (LinearLayout) v.findViewById(R.id.layout4);

                TextView optionText = (TextView) v.findViewById(R.id.text_then);
                TextView optionText2 = (TextView) v.findViewById(R.id.text_option);
                TextView optionText3 = (TextView) v.findViewById(R.id.text_duration);
                TextView optionText4 = (TextView) v.findViewById(R.id.text_notification);
                TextView optionText5 = (TextView) v.findViewById(R.id.text_hide);
                TextView optionText6 = (TextView) v.findViewById(R.id.text_off_mode);

                durationView = (TextView) v.findViewById(R.id.text_status);

                ImageView optionIcon = (ImageView) v.findViewById(com.zenvivio.libm2m.R.id.image);

                notifySwitch = (ImageView) v.findViewById(R.id.switch1);
                invisibleSwitch = (ImageView) v.findViewById(R.id.switch2);
                durationSwitch =(ImageView) v.findViewById(R.id.switch3);

                LinearLayout center = (LinearLayout) v.findViewById(R.id.layout_center_background);
                if (Global_Value.landScapeMode) {
                    optionText2.setTextSize(29/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (35 * ViewUtil.getUnitSize
                            (getActivity()));
                } else {
                    optionText2.setTextSize(40/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (46 * ViewUtil.getUnitSize
                            (getActivity()));
                }

                // Notifications count as on only when the list holds exactly one entry equal to
                // "pns". A null list, an empty list or any other content shows as off.
                notifySwitch.setImageResource(macroInfo.enabled_notifications != null && (macroInfo.enabled_notifications.size() == 1 && macroInfo.enabled_notifications.get(0).equals("pns")) ? R.drawable.g_enable01 : R.drawable.g_disable01);
                invisibleSwitch.setImageResource(macroInfo.invisible == 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                durationSwitch.setImageResource(macroInfo.duration_type == 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);

                int durationValue = macroInfo.duration;
                // Shows seconds up to 60, then whole minutes up to 3600, then whole hours. Integer
                // division truncates, so 90 shows "1" minute, 3600 shows "60" minutes and 5400
                // shows "1" hour.
                if (durationValue <= 60) {
                    durationView.setText(durationValue + " " + getString(R.string.string_UI_sec));
                }
                else if (durationValue <= 3600) {
                    durationView.setText(durationValue/60 + " " + getString(R.string.string_UI_minute));
                }
                else {
                    durationView.setText(durationValue/3600 + " " + getString(R.string.string_UI_hour));
                }

                ViewUtil.applyStyle(getActivity(), optionBackground);
                ViewUtil.applyBackground(getActivity(), layout1);
                ViewUtil.applyBackground(getActivity(), layout2);
                ViewUtil.applyBackground(getActivity(), layout3);
                ViewUtil.applyBackground(getActivity(), layout4);
                ViewUtil.setSpacing(layout1, ViewUtil.spacing);
                ViewUtil.setSpacing(layout2, ViewUtil.spacing);
                ViewUtil.setSpacing(layout3, ViewUtil.spacing);
                ViewUtil.setSpacing(layout4, ViewUtil.spacing);

                ViewUtil.applyImageStyle(context, optionIcon);
                ViewUtil.applyStyle(context, optionIcon);
                ViewUtil.applyStyle(context, notifySwitch);
                ViewUtil.applyStyle(context, invisibleSwitch);
                ViewUtil.applyStyle(context, durationSwitch);


                ViewUtil.applyStyle(context, optionText);
                ViewUtil.applyStyle(context, optionText2);
                ViewUtil.applyStyle(context, optionText3);
                ViewUtil.applyStyle(context, optionText4);
                ViewUtil.applyStyle(context, optionText5);
                ViewUtil.applyStyle(context, optionText6);
                ViewUtil.applyStyle(context, durationView);

                bindTabSwitch(optionText, 1);
                ViewUtil.applyStyle(context, (View) center);

                durationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In read-only mode the duration text does not open the picker dialog.
                        if (readOnly) {
                            return;
                        }
                        DialogHelper.showDurationDialog(context, durationView);
                    }
                });

                notifySwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String target;
                        if(macroInfo.enabled_notifications != null && (macroInfo.enabled_notifications.size() == 1 && macroInfo.enabled_notifications.get(0).equals("pns"))){
                            notifySwitch.setImageResource(R.drawable.g_disable01);
                            // The list is cleared and then one entry is added, so after a click it
                            // always holds exactly one element. That element is "pns" when on, or
                            // an empty string when off, which the check above reads as off.
                            macroInfo.enabled_notifications.clear();
                            target = "";
                        }
                        else {
                            notifySwitch.setImageResource(R.drawable.g_enable01);
                            macroInfo.enabled_notifications.clear();
                            target = "pns";
                        }
                        macroInfo.enabled_notifications.add(target);
                    }
                });

                invisibleSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This toggles between 0 and 1. Any stored value other than 0 becomes 0,
                        // so 2 turns into 0, not 1.
                        macroInfo.invisible = (macroInfo.invisible == 0) ? 1:0;
                        invisibleSwitch.setImageResource(macroInfo.invisible == 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                    }
                });

                durationSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same toggle as for invisible: 0 becomes 1, and everything else
                        // becomes 0.
                        macroInfo.duration_type = (macroInfo.duration_type == 0) ? 1:0;
                        durationSwitch.setImageResource(macroInfo.duration_type== 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                    }
                });
            }
        }

        /**
         * 各個 tab 文字內容的 touch 事件要切換到相對應的 tab
         * @param v tab 文字介面
         * @param position tab 序號
         */
        private void bindTabSwitch(View v, final int position) {
            // Switching tabs always leaves edit mode and hides the extra grid and the add panel.
            // Because the flags are cleared too, rebuilt pages keep them hidden. This relies on
            // extraGrid and addPanel having been assigned by pages 0 and 1.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    macroPager.setCurrentItem(position);
                    extraGrid.setVisibility(View.GONE);
                    addPanel.setVisibility(View.GONE);
                    ifVisible = false;
                    editMode = false;
                }
            });
        }

    }
}
