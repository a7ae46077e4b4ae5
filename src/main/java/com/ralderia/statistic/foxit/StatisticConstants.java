package com.ralderia.statistic.foxit;

/** Ids of the account screen's built-in entries. */
public class StatisticConstants {
    public static final int SETTING_ID = 1;
    public static final int HELP_ID = 2;
    public static final int MANAGER_ID = 3;
    public static final int TRANSFER_HISTORY_ID = 4;
    public static final int VIP_ID = 5;
}
