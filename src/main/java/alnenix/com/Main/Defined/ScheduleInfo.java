/*
 * Models a timed schedule with start and end fields for month, day, hour and minute, a weekday
 * bitmask and a MacroInfo. New schedules start at the current local time and end one day and one
 * minute later. WeekDaysToBoolean and calculateWeekDays convert between the bitmask, where bit i
 * marks day i, and a Boolean array whose extra last slot flags all days.
 */
package alnenix.com.Main.Defined;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ScheduleInfo implements Cloneable {

    public String title ;
    public String icon ;
    public String iconName;
    public int start_month;
    public int start_day;
    public int start_hour;
    public int start_minute;
    public int end_month;
    public int end_day;
    public int end_hour;
    public int end_minute;
    public int enabled;
    public int weekdays;
    public int repeat_type = 2;
    public int home_security_alarm = 0;
    public MacroInfo macroInfo;
    public boolean isIncludeFormScene = false;
    public boolean isInclude = false;

    public ScheduleInfo(){
        this("Schedule");
    }

    public ScheduleInfo(String title){

        this.title = title;
        icon = "";
        iconName = "ic_room_57";
        // Calendar.MONTH counts from 0, hence the +1 to give 1 to 12.
        Calendar startDate = getDate(0);
        start_month = startDate.get(Calendar.MONTH) + 1;
        start_day = startDate.get(Calendar.DAY_OF_MONTH);
        start_hour = startDate.get(Calendar.HOUR_OF_DAY);
        start_minute = startDate.get(Calendar.MINUTE);
        // End is tomorrow at the same time plus one minute; day 31 of a 31-day month at 23:59
        // gives day 1 of the next month at 23:59, then day 2 at 00:00.
        Calendar endDate = getDate(1);
        endDate.add(Calendar.MINUTE, 1);
        end_month = endDate.get(Calendar.MONTH) + 1;
        end_day = endDate.get(Calendar.DAY_OF_MONTH);
        end_hour = endDate.get(Calendar.HOUR_OF_DAY);
        end_minute = endDate.get(Calendar.MINUTE);
        // 127 sets bits 0 to 6, selecting all seven days.
        weekdays = 127;
        macroInfo = new MacroInfo();
    }

    private static Calendar getDate(int dayOffset){
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTimeZone(TimeZone.getDefault());
        // Setting a day past the month's end works because Calendar is lenient by default and
        // carries the excess into the next month.
        dateTime.set(Calendar.DAY_OF_MONTH, dateTime.get(Calendar.DAY_OF_MONTH) + dayOffset);
        return dateTime;
    }

    public static boolean isScheduleExisted(List<ScheduleInfo> schedules, ScheduleInfo schedule){
        return isScheduleExisted(schedules, schedule.title);
    }

    public static boolean isScheduleExisted(List<ScheduleInfo> schedules, String title){
        for (ScheduleInfo schedule : schedules) {
            if (schedule.title.equals(title))
                return true;
        }
        return false;
    }

    /**
     * isWeekDays needs at least 8 slots. Bits are taken from the highest down, e.g. weekdays 5
     * sets index 2 (5 ≥ 4, leaving 1) and then index 0. Index 7 is only ever set to true here and
     * otherwise keeps the caller's value.
     */
    public void WeekDaysToBoolean(Boolean[] isWeekDays) {
        Boolean[] arrayBool = new Boolean[7];
        arrayBool[0] = false;
        arrayBool[1] = false;
        arrayBool[2] = false;
        arrayBool[3] = false;
        arrayBool[4] = false;
        arrayBool[5] = false;
        arrayBool[6] = false;

        int temp = weekdays;
        for (int i = arrayBool.length - 1; i > -1; i--) {
            if (temp >= Math.pow(2, i)) {
                arrayBool[i] = true;
                temp -= ((int) Math.pow(2, i));
            }
        }

        for( int i = 0; i < arrayBool.length ; i++ ) {
            isWeekDays[i] = arrayBool[i];

        }

        // Index 7 marks that every day of the week is selected
        if (isWeekDays[0] && isWeekDays[1] && isWeekDays[2] && isWeekDays[3] && isWeekDays[4] && isWeekDays[5] && isWeekDays[6]) {
            isWeekDays[7] = true;
        }
    }

    public void calculateWeekDays(Boolean[] isWeekDays){
        int selectedWeekDays = 0;
        // Stops before the last slot, which holds the all-days flag; for example, indexes 0 and 2
        // set to true give 1 + 4 = 5.
        for (int i = 0 ;i < isWeekDays.length - 1; i++){
            if (isWeekDays[i]){
                selectedWeekDays += (int) Math.pow(2, i);
            }
        }
        weekdays = selectedWeekDays;
    }

    public String getStartDate(){
        // The hour is printed in 24-hour form after the AM/PM prefix, e.g. 13:05 gives PM 13:05.
        return String.format("%s %02d:%02d", ((start_hour >= 12) ? "PM" : "AM"), start_hour, start_minute);
    }

    public String getEndDate(){
        if (end_hour < 0 || end_minute < 0){
            return "--:--";
        }
        return String.format("%s %02d:%02d", ((end_hour >= 12) ? "PM" : "AM"), end_hour, end_minute);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ScheduleInfo scheduleInfo = (ScheduleInfo) super.clone();
        // Deep-copies macroInfo so the copy's macro can change on its own; a null macroInfo throws
        // NullPointerException here.
        scheduleInfo.macroInfo = (MacroInfo) macroInfo.clone();
        return scheduleInfo;
    }

    /**
     * 禁止直接赋值，需要clone
     */
    public void setMacroInfo(MacroInfo macroInfo) {
        try {
            // If cloning fails, the exception is only printed and the previous macroInfo stays in
            // place.
            this.macroInfo = (MacroInfo) macroInfo.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }
}
