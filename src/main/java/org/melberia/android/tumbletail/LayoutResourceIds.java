/*
 * Holds layout resource ids as static int fields for inflating views. Each field copies one
 * R.layout value, and because the fields are not final they cannot be used as switch case labels.
 */
package org.melberia.android.tumbletail;

public abstract class LayoutResourceIds {

    public static int layoutActivityMain = R.layout.activity_main;
    public static int layoutActivityMainHeader = R.layout.activity_main_header;
    public static int layoutActivityMainFooter = R.layout.activity_main_footer;
    public static int layoutActivityMainEmpty = R.layout.activity_main_empty;
    public static int layoutActivitySettings = R.layout.activity_settings;
    public static int layoutDrawerDividerView = R.layout.drawer_divider_view;
    public static int layoutDrawerHeaderView = R.layout.drawer_header_view;
    public static int layoutFragmentDetail = R.layout.fragment_detail;
    public static int layoutFragmentSubTimeline = R.layout.fragment_sub_timeline;
    public static int layoutItemGeneral = R.layout.item_general;
    public static int layoutSubTimelineAvatarView = R.layout.sub_timeline_avatar_view;
    public static int layoutDetailTootView = R.layout.detail_toot_view;

    /**
     * These two do not follow the layout prefix above, and blogListItem maps to list_blog_item
     * rather than blog_list_item.
     */
    public static int blogList = R.layout.blog_list;
    public static int blogListItem = R.layout.list_blog_item;
}
