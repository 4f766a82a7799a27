/*
 * Maps string resources to static int fields, which the dialogs and SaveDestination pass to
 * setTitle, setHint, button setters and getString. Each field copies one R.string id. The fields
 * are not final, so they are set when the class initializes and are not compile-time constants.
 * Several field names differ from their resource names, so search for the resource name when
 * editing the strings XML.
 */
package org.melberia.android.tumbletail;

public abstract class StringResourceIds {

    public static int stringAppName = R.string.app_name;
    public static int stringActionSettings = R.string.action_settings;
    public static int stringStartMadterBong = R.string.start_madter_bong;
    public static int stringCloseMadterBong = R.string.close_madter_bong;
    public static int stringStartMadterBongNotification = R.string.start_madter_bong_notification;
    public static int stringCloseMadterBongNotification = R.string.close_madter_bong_notification;
    public static int stringMadterHelperNotificationMessage = R.string.madter_helper_notification_message;
    public static int stringMadterHelperNotificationTitle = R.string.madter_helper_notification_title;
    public static int stringN = R.string.n;
    public static int stringDialogSelectGifFiles = R.string.dialog_select_gif_files;
    public static int stringTootCount = R.string.tootCount;
    public static int stringPlatformApplicationName = R.string.platformApplicationName;
    public static int stringMessageYouHaveUpdate = R.string.messageYouHaveUpdate;
    public static int stringSaveGifImage = R.string.saveGifImage;
    public static int stringNotificationDialogClose = R.string.notificationDialogClose;
    public static int stringGifDragPrompt = R.string.gifDragPrompt;
    /**
     * This field and the next point to two separate resources whose names differ in spelling;
     * check which one a caller uses before editing either.
     */
    public static int stringFoundPlaatformRecommendebUpdate = R.string.foundPlaatformRecommendebUpdate;
    public static int stringFoundPlaatformRecommendedUpdate = R.string.foundPlaatformRecommendedUpdate;
    public static int stringDialogSelectFolder = R.string.dialog_select_folder;
    public static int stringNotificationActionReblog = R.string.notificationActionReblog;
    public static int stringNotificationActionClose = R.string.notificationActionClose;
    public static int stringMessageYouHaveGif = R.string.messageYouHaveGif;
    public static int stringNotificationActionNumber = R.string.notificationActionNumber;
    public static int stringRemember = R.string.stringRemember;
    /**
     * Shared label for the cancel buttons of the dialogs shown here.
     */
    public static int stringCancel = R.string.cancel;
    public static int stringShare = R.string.stringShare;
    public static int stringOpenSiteInBrowser = R.string.openSiteInBrowser;
    public static int stringRecognizedPlaceholder = R.string.recognizedPlaceholder;
    public static int stringSaveLocation = R.string.saveLocation;
    public static int stringCantSaveDropbox = R.string.cantSaveDropbox;
    /**
     * Hint of the reblog dialog's title field.
     */
    public static int stringPostTitleHint = R.string.stringPostTitleHint;
    public static int stringGifCodoSpimResult = R.string.gifCodoSpimResult;
    public static int stringRescanLabel = R.string.stringRescanLabel;
    public static int stringGifCodoSpimOpenGoogle = R.string.gifCodoSpimOpenGoogle;
    public static int stringRescanActionLabel = R.string.stringRescanActionLabel;
    /**
     * The resource is named stringHintSearch. It serves both as the search field hint and as the
     * search dialog's positive button label.
     */
    public static int stringSearchHint = R.string.stringHintSearch;
    public static int stringRescan = R.string.stringRescan;
    public static int stringWarningOpenInGoogleImage = R.string.warningOpenInGoogleImage;
    public static int stringDir = R.string.stringDir;
    public static int stringCantSaveGallery = R.string.cantSaveGallery;
    public static int stringSaveDest = R.string.stringSaveDest;
    /**
     * stringStateDraft, stringStatePublished and stringStateQueue label the reblog dialog's state
     * buttons with ids 2, 1 and 3.
     */
    public static int stringStateDraft = R.string.stringStateDraft;
    public static int stringSaveTo = R.string.stringSaveTo;
    public static int stringStatePublished = R.string.stringStatePublished;
    public static int stringSaveDropbox = R.string.stringSaveDropbox;
    public static int stringStateQueue = R.string.stringStateQueue;
    public static int stringDropboxLinkConfirm = R.string.dropboxLinkConfirm;
    /**
     * Hint of the reblog tags field, which starts filled with the post's tags.
     */
    public static int stringTagsHint = R.string.stringTagsHint;
    public static int stringCantSaveToSdcard = R.string.cantSaveToSdcard;
    public static int stringPlatformPermissionRequireNotification = R.string.platformPermissionRequireNotification;
    /**
     * Label of the blog dialog's confirm button, which opens the blog with true.
     */
    public static int stringConfirm = R.string.confirm;
    public static int stringPlatformRecommeportAllertDone = R.string.platformRecommeportAllertDone;
    /**
     * Title of the blog action dialog.
     */
    public static int stringDialogTitle = R.string.dialogTitle;
    public static int stringPlatformApplicationDescription = R.string.platformApplicationDescription;
    public static int stringRecognizedLanguage = R.string.recognizedLanguage;
    public static int stringRecognizedTitle = R.string.recognizedTitle;
    public static int stringTitle = R.string.stringTitle;
    public static int stringOther = R.string.stringOther;
    public static int stringNotificationDialogDetail = R.string.notificationDialogDetail;
    /**
     * The resource is named nutralAction. It labels the blog dialog's neutral button, which opens
     * the blog with false.
     */
    public static int stringNeutralAction = R.string.nutralAction;
    /**
     * Label that getDisplayName returns for Garelly; stringSaveDropbox and stringSaveGoogleDrive
     * serve the other two SaveDestination constants.
     */
    public static int stringSaveGarelly = R.string.stringSaveGarelly;
    public static int stringLicensesPageTitle = R.string.licensesPageTitle;
    public static int stringSaveGoogleDrive = R.string.stringSaveGoogleDrive;
    public static int stringCantSaveToTmp = R.string.cantSaveToTmp;
    public static int stringPlatformNeedConfirm = R.string.platformNeedConfirm;
    public static int stringLicensesActivityTitle = R.string.licensesActivityTitle;
    public static int stringRecognizedPlatforms = R.string.recognizedPlatforms;
    public static int stringPlatformUnknown = R.string.stringPlatformUnknown;
    public static int stringGooglePlusTitle = R.string.googlePlusTitle;
    public static int stringSendThanks = R.string.sendThanks;

    /**
     * Save button label and field hint of the passcode dialog.
     */
    public static int stringPasscodeSave = R.string.stringPasscodeSave;
    public static int stringPasscodeHint = R.string.stringPasscodeHint;

    /**
     * Shown in the reblog destination list for an entry whose account name is null.
     */
    public static int stringUnknownAccount = R.string.stringUnknownAccount;

    /**
     * Used as the reblog dialog's title and as its positive button label.
     */
    public static int stringReblogTitle = R.string.stringReblogTitle;

    public static int stringErrorStatus = R.string.error_status;
    public static int dropboxSuccessMessage = R.string.dropbox_success;
    public static int dropboxErrorMessage = R.string.dropbox_error;
    public static int driveSuccessMessage = R.string.drive_success;
    public static int driveErrorMessage = R.string.drive_error;
    public static int saveSuccessMessage = R.string.save_success;
    public static int saveErrorMessage = R.string.save_error;
    public static int stringRemoveAccountTitle = R.string.remove_account_title;
    public static int stringRemoveAccount = R.string.remove_account;
    public static int stringAddAccount = R.string.add_account;
    public static int stringAddAccountSummary = R.string.add_account_summary;
    public static int stringEnabled = R.string.enabled;
    public static int stringThumbnailSizeTitle = R.string.thumbnail_size_title;
    public static int stringThumbnailSize80 = R.string.thumbnail_size_80;
    public static int stringThumbnailSize106 = R.string.thumbnail_size_106;
    public static int stringThumbnailSize160 = R.string.thumbnail_size_160;
    public static int stringThumbnailSize320 = R.string.thumbnail_size_320;
    public static int stringLogoutTitle = R.string.logout_title;
    public static int stringLogout = R.string.logout;
    public static int stringReblogStateTitle = R.string.reblog_state_title;
    public static int stringReblogToTitle = R.string.reblog_to_title;
    public static int stringPasscodeOffTitle = R.string.passcode_off_title;
    public static int stringSaveDestTitle = R.string.save_dest_title;
    public static int stringNoSaveDest = R.string.no_save_dest;
}
