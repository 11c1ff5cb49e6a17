package ru.weldavel.cbrpm.zaltevio;

/**
 * Wrapper class for project resources
 */
public final class R {
    private R() {} // Private constructor to prevent instantiation

    /**
     * Animation (anim) resources
     */
    public static final class anim {
        public static final int item_slide_down =           2130771997;
        public static final int slide_in_left =             2130772001;
        public static final int slide_in_right =            2130772002;
        public static final int slide_out_left =            2130772003;
        public static final int slide_out_right =           2130772004;

        private anim() {} // Private constructor to prevent instantiation
    }

    /**
     * Boolean (bool) resources
     */
    public static final class bool {
        public static final int CancelCSPNotificationWhenActivityDestroy =  2131034112;
        public static final int ShowCSPNotification =       2131034113;

        private bool() {} // Private constructor to prevent instantiation
    }

    /**
     * Color resources
     */
    public static final class color {
        public static final int background_color =          2131099677;
        public static final int bio_cell_color =            2131099682;
        public static final int black =                     2131099684;
        public static final int blue =                      2131099686;
        public static final int blue_day =                  2131099687;
        public static final int blue_day_dark =             2131099688;
        public static final int blue_day_light =            2131099689;
        public static final int blue_night =                2131099690;
        public static final int blue_night_dark =           2131099691;
        public static final int blue_night_light =          2131099692;
        public static final int blue_night_surface =        2131099693;
        public static final int divider_color =             2131099766;
        public static final int gray =                      2131099774;
        public static final int gray100 =                   2131099775;
        public static final int green =                     2131099776;
        public static final int nav_bar_color =             2131100246;
        public static final int purple_200 =                2131100259;
        public static final int purple_500 =                2131100260;
        public static final int purple_700 =                2131100261;
        public static final int red =                       2131100263;
        public static final int teal_200 =                  2131100276;
        public static final int teal_700 =                  2131100277;
        public static final int white =                     2131100283;
        public static final int yellow =                    2131100284;

        private color() {} // Private constructor to prevent instantiation
    }

    /**
     * Dimension (dimen) resources
     */
    public static final class dimen {
        public static final int activity_horizontal_margin =                2131165266;
        public static final int activity_vertical_margin =                  2131165267;
        public static final int appbar_padding =                            2131165268;
        public static final int chn_header_text_size =                      2131165275;
        public static final int chn_item_text_size =                        2131165276;
        public static final int default_item_size =                         2131165287;
        public static final int dialog_bio_button_panel_height =            2131165336;
        public static final int dialog_bio_cell_corner_radius =             2131165337;
        public static final int dialog_bio_cell_side_length =               2131165338;
        public static final int dialog_bio_click_area_padding =             2131165339;
        public static final int dialog_bio_padding =                        2131165340;
        public static final int dialog_bio_progress_bar_panel_height =      2131165341;
        public static final int dialog_bio_title_height =                   2131165342;
        public static final int dialog_margin =                             2131165343;
        public static final int dialog_title_text_size =                    2131165344;
        public static final int fab_margin =                                2131165347;
        public static final int int_btn_text_size =                         2131165360;
        public static final int int_hash_text_size =                        2131165361;
        public static final int int_header_text_size =                      2131165362;
        public static final int int_item_text_size =                        2131165363;
        public static final int lic_btn_text_size =                         2131165367;
        public static final int list_item_size =                            2131165368;
        public static final int menu_item_text_size =                       2131165563;
        public static final int mng_about_header_text_size =                2131165564;
        public static final int mng_about_item_text_size =                  2131165565;
        public static final int mng_group_text_size =                       2131165566;
        public static final int mng_header_text_size =                      2131165567;
        public static final int mng_item_text_size =                        2131165568;
        public static final int mng_sub_text_size =                         2131165569;
        public static final int nav_header_height =                         2131165765;
        public static final int nav_header_vertical_spacing =               2131165766;

        private dimen() {} // Private constructor to prevent instantiation
    }

    /**
     * Drawable resources
     */
    public static final class drawable {
        public static final int ic_check_24dp =                 2131230851;
        public static final int ic_launcher_background =        2131230855;
        public static final int ic_launcher_foreground =        2131230856;
        public static final int ic_notifications =              2131230864;

        private drawable() {} // Private constructor to prevent instantiation
    }

    /**
     * ID resources
     */
    public static final class id {
        public static final int bioFrameLayout =            2131296355;
        public static final int btCancel =                  2131296368;
        public static final int emptyLayout =               2131296450;
        public static final int etConfirmPinField =         2131296457;
        public static final int etPinField =                2131296458;
        public static final int mainLayout =                2131296532;
        public static final int pbBioBar =                  2131296623;
        public static final int progressBar =               2131296632;
        public static final int scrollView =                2131296656;
        public static final int tilConfirmPin =             2131296748;
        public static final int tilPin =                    2131296749;
        public static final int tilReader =                 2131296750;
        public static final int tvAddMessage =              2131296768;
        public static final int tvPinMessage =              2131296769;
        public static final int tvReader =                  2131296770;
        public static final int tvServiceMessage =          2131296771;
        public static final int tvText =                    2131296772;
        public static final int tvTitle =                   2131296773;

        private id() {} // Private constructor to prevent instantiation
    }

    /**
     * Integer resources
     */
    public static final class integer {
        public static final int CSPNotificationID =     2131361792;
        public static final int slide =                 2131361841;

        private integer() {} // Private constructor to prevent instantiation
    }

    /**
     * Layout resources
     */
    public static final class layout {
        public static final int activity_dialog =                   2131492892;
        public static final int dialog_progress =                   2131492912;
        public static final int fragment_csp_bio =                  2131492915;
        public static final int fragment_csp_pin =                  2131492916;
        public static final int fragment_csp_select_reader =        2131492917;
        public static final int reader_item =                       2131493000;

        private layout() {} // Private constructor to prevent instantiation
    }

    /**
     * Mip-Map resources
     */
    public static final class mipmap {
        public static final int ic_launcher =           2131558400;
        public static final int ic_launcher_round =     2131558404;

        private mipmap() {} // Private constructor to prevent instantiation
    }

    /**
     * Raw resources
     */
    public static final class raw {
        public static final int android_build =             2131689472;
        public static final int config =                    2131689473;
        public static final int dexdigests =                2131689474;
        public static final int digests32 =                 2131689475;
        public static final int digests64 =                 2131689476;
        public static final int digestsx86 =                2131689477;
        public static final int digestsx86_64 =             2131689478;
        public static final int extra_digests32 =           2131689479;
        public static final int extra_digests64 =           2131689480;
        public static final int extra_digestsx86 =          2131689481;
        public static final int extra_digestsx86_64 =       2131689482;
        public static final int license =                   2131689484;
        public static final int root =                      2131689485;

        private raw() {} // Private constructor to prevent instantiation
    }

    /**
     * String resources
     */
    public static final class string {
        public static final int AttemptLeft =                   2131755008;
        public static final int Authentication =                2131755009;
        public static final int BioRnd =                        2131755010;
        public static final int BluetoothDeviceConnected =      2131755011;
        public static final int CSPCorrupted =                  2131755012;
        public static final int CSPExpireInDay =                2131755013;
        public static final int CSPExpireInMonth =              2131755014;
        public static final int CSPExpireInTwoMonth =           2131755015;
        public static final int CSPExpireInWeek =               2131755016;
        public static final int CSPExpired =                    2131755017;
        public static final int CSPNotificationChannelID =      2131755018;
        public static final int CSPNotificationChannelName =    2131755019;
        public static final int CompanyName =                   2131755021;
        public static final int Container =                     2131755023;
        public static final int DeleteCarrier =                 2131755027;
        public static final int GeneratingKey2001 =             2131755034;
        public static final int InsertCarrier =                 2131755035;
        public static final int InterruptedCSPOperation =       2131755038;
        public static final int InvalidPassword =               2131755039;
        public static final int NoFreeSpace =                   2131755042;
        public static final int OpenCarrier =                   2131755044;
        public static final int Reader =                        2131755047;
        public static final int RequestFKCPUK =                 2131755048;
        public static final int RequestFKCPassword =            2131755049;
        public static final int RequestNewFKCPUK =              2131755050;
        public static final int RequestNewFKCPassword =         2131755051;
        public static final int RequestNewPassword =            2131755052;
        public static final int RequestPassword =               2131755053;
        public static final int RequestProperties =             2131755054;
        public static final int RequestСarrierPUK =             2131755055;
        public static final int RequestСarrierPassword =        2131755056;
        public static final int SelectCarrier =                 2131755058;
        public static final int SigningKey2001 =                2131755059;
        public static final int USBDeviceConnected =            2131755060;
        public static final int UnknownTokenError =             2131755062;
        public static final int Update =                        2131755063;
        public static final int UserActionRequired =            2131755064;
        public static final int WrongPassword =                 2131755065;
        public static final int buttonKeyContainersSearch =     2131755098;
        public static final int key_jacarta =                   2131755169;
        public static final int key_rutoken =                   2131755170;

        public static final int Cancel =                        2131755020;
        public static final int Confirm =                       2131755022;
        public static final int DPButton =                      2131755024;
        public static final int DPChooseDirectory =             2131755025;
        public static final int DPCouldNotRead =                2131755026;
        public static final int EnterPassword =                 2131755028;
        public static final int ExternalFolderInfo =            2131755029;
        public static final int ExternalStorage =               2131755030;
        public static final int ExternalStorageWarning =        2131755031;
        public static final int FileExplorer =                  2131755032;
        public static final int Folder =                        2131755033;
        public static final int InternalFolderInfo =            2131755036;
        public static final int InternalStorage =               2131755037;
        public static final int NoFilesFound =                  2131755040;
        public static final int NoFilesFoundInfo =              2131755041;
        public static final int Ok =                            2131755043;
        public static final int Password =                      2131755045;
        public static final int PermissionReadStorageDenied =   2131755046;
        public static final int SdCard =                        2131755057;
        public static final int UnknownError =                  2131755061;

        private string() {} // Private constructor to prevent instantiation
    }

    /**
     * Style resources
     */
    public static final class style {
        public static final int ZalteVio_AppTheme =                            2131820823;
        public static final int ZalteVio_AppTheme_AppBarOverlay =              2131820824;
        public static final int ZalteVio_AppTheme_NoActionBar =                2131820825;
        public static final int ZalteVio_AppTheme_PopupOverlay =               2131820826;
        public static final int ZalteVio_AppTheme_Transparent =                2131820827;
        public static final int ZalteVio_MaterialAlertDialog =                 2131820828;
        public static final int ZalteVio_MaterialAlertDialog_Title_Text =      2131820829;
        public static final int ZalteVio_ModalBottomSheet =                    2131820830;
        public static final int ZalteVio_ModalBottomSheetDialog =              2131820831;
        public static final int ZalteVio_ShapeAppearance_LargeComponent =      2131820832;
        public static final int ZalteVio_Snackbar =                            2131820833;
        public static final int ZalteVio_ThemeOverlay_NavigationView =         2131820834;
        public static final int ZalteVio_ThemeOverlay_Toolbar =                2131820835;
        public static final int ZalteVio_Widget_NavigationView =               2131820836;
        public static final int ZalteVio_Widget_TabLayout =                    2131820837;
        public static final int ZalteVio_Widget_Toolbar =                      2131820838;
        public static final int Theme_MyApplication =                           2131821174;

        private style() {} // Private constructor to prevent instantiation
    }

    /**
     * XML resources
     */
    public static final class xml {
        public static final int backup_rules =              2131951616;
        public static final int data_extraction_rules =     2131951617;

        private xml() {} // Private constructor to prevent instantiation
    }
}
