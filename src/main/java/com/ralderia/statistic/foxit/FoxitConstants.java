package com.ralderia.statistic.foxit;

/** Names the statistics and ad settings use. */
public class FoxitConstants {
    /** The ad source of the Tencent ad network. */
    public static final String AD_SOURCE_GDT = "gdt";
}
