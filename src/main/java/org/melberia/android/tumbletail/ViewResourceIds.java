/*
 * Gathers view ids from the layout XML as static int fields for view lookups. Each field copies
 * one R.id value. The fields are not final, so they are read at runtime and any code can reassign
 * them.
 */
package org.melberia.android.tumbletail;

public abstract class ViewResourceIds {

    public static int viewMainDrawerHeaderContainer = R.id.main_drawer_header_container;
    public static int viewMainDrawerFooterContainer = R.id.main_drawer_footer_container;
    public static int viewUpperBack = R.id.upper_back;
    public static int viewListMain = R.id.list_main;
    public static int viewTimelineImage = R.id.timeline_image;
    public static int viewTimelineTextPostAvatar = R.id.timeline_text_post_avatar;
    public static int viewTimelineAccountSettings = R.id.timeline_account_settings;
    public static int viewTimelineTextPostIconContainer = R.id.timeline_text_post_icon_container;
    public static int viewTimelineAvatarBackgroundImage = R.id.timeline_avatar_background_image;
    public static int viewTimelineAccountName = R.id.timeline_account_name;
    public static int viewSubTimelineAccountAvatarContainer = R.id.sub_timeline_account_avatar_container;
    public static int viewMainScanButton = R.id.main_scan_button;
    public static int viewTimelineReblogIndicator = R.id.timeline_reblog_indicator;
    public static int viewTimelineTitleContainer = R.id.timeline_title_container;
    public static int viewSettingsLogoutButton = R.id.settings_logout_button;
    public static int viewTextTitle = R.id.text_title;
    public static int viewAvatarContainer = R.id.avatar_container;
    public static int viewTextBody = R.id.text_body;
    public static int viewScanButton = R.id.scan_button;
    public static int viewImageContainer = R.id.image_container;
    public static int viewDetailMain = R.id.detail_main;
    public static int viewImageContentGif = R.id.image_content_gif;
    public static int viewTimelineTootLineSeparator = R.id.timeline_toot_line_separator;
    public static int viewTootContainer = R.id.toot_container;
    public static int viewTimelineAccountAvatarContainer = R.id.timeline_account_avatar_container;
    public static int viewMainContainer = R.id.main_container;

    /**
     * These are named after ids with prefixes such as toot_ and image_content_, as above.
     */
    public static int viewTootCwLabel = R.id.toot_cw_label;
    public static int viewTootImageContainer = R.id.toot_image_container;
    public static int viewTootCwContainer = R.id.toot_cw_container;
    public static int viewRootView = R.id.root_view;
    public static int viewImageContentRemote = R.id.image_content_remote;
    public static int viewActionBar = R.id.action_bar;

    /**
     * The resource names differ from the field names (logo, blogName, progress, refreshLayout), so
     * search for the resource names when tracing layouts.
     */
    public static int avatarImage = R.id.logo;
    public static int nameText = R.id.blogName;
    public static int progressBar = R.id.progress;
    public static int swipeRefresh = R.id.refreshLayout;
    /**
     * Holds the same R.id.list_main value as viewListMain.
     */
    public static int listView = R.id.list_main;
}
