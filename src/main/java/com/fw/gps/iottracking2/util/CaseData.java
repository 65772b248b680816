/*
 * Maps a device course and status to a car icon and a direction name resource. Both public methods
 * share direction(), which rounds the course to the nearest of eight 45-degree sectors, so the
 * icon and the text always agree.
 */
package com.fw.gps.iottracking2.util;

import com.fw.gps.iottracking2.R;

public class CaseData {

    // 状态 0 未启用, 1 运动, 2 静止, 3 离线, 4 欠费; 方向 北, 东北, 东, 东南, 南, 西南, 西, 西北
    private static final int[][] ICONS = {
            {R.drawable.car_notenabled_n, R.drawable.car_notenabled_ne, R.drawable.car_notenabled_e, R.drawable.car_notenabled_se,
                    R.drawable.car_notenabled_s, R.drawable.car_notenabled_sw, R.drawable.car_notenabled_w, R.drawable.car_notenabled_nw},
            {R.drawable.car_moving_n, R.drawable.car_moving_ne, R.drawable.car_moving_e, R.drawable.car_moving_se,
                    R.drawable.car_moving_s, R.drawable.car_moving_sw, R.drawable.car_moving_w, R.drawable.car_moving_nw},
            {R.drawable.car_stationary_n, R.drawable.car_stationary_ne, R.drawable.car_stationary_e, R.drawable.car_stationary_se,
                    R.drawable.car_stationary_s, R.drawable.car_stationary_sw, R.drawable.car_stationary_w, R.drawable.car_stationary_nw},
            {R.drawable.car_offline_n, R.drawable.car_offline_ne, R.drawable.car_offline_e, R.drawable.car_offline_se,
                    R.drawable.car_offline_s, R.drawable.car_offline_sw, R.drawable.car_offline_w, R.drawable.car_offline_nw},
            {R.drawable.car_arrears_n, R.drawable.car_arrears_ne, R.drawable.car_arrears_e, R.drawable.car_arrears_se,
                    R.drawable.car_arrears_s, R.drawable.car_arrears_sw, R.drawable.car_arrears_w, R.drawable.car_arrears_nw}};

    private static final int[] COURSES = {R.string.north, R.string.northeast, R.string.east, R.string.southeast,
            R.string.south, R.string.southwest, R.string.west, R.string.northwest};

    // 最近的八个方向之一
    private static int direction(int course) {
        // First normalises negatives: -90 becomes 270. Then (c*2+45)/90 rounds c/45 to the nearest
        // whole number. 270 gives (540+45)/90 = 6 (west); 350 gives 745/90 = 8, and % 8 makes it 0
        // (north); 22 gives 0 and 23 gives 1 (northeast).
        return ((course % 360 + 360) % 360 * 2 + 45) / 90 % 8;
    }

    public static int returnIconInt(int course, int status) {
        // A status outside 0 to 4 falls back to row 3, the offline icons.
        if (status < 0 || status >= ICONS.length) {
            status = 3;
        }
        return ICONS[status][direction(course)];
    }

    public static int returnCourse(int course) {
        return COURSES[direction(course)];
    }
}
