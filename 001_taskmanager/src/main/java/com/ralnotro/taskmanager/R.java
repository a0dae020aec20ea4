package com.ralnotro.taskmanager;

/**
 * Resource identifier 
 */
public final class R {
    public static final class attr {
        public static final int adSize = 0x7f010000;
        public static final int adSizes = 0x7f010001;
        public static final int adUnitId = 0x7f010002;
        public static final int circleCrop = 0x7f010005;
        public static final int imageAspectRatio = 0x7f010004;
        public static final int imageAspectRatioAdjust = 0x7f010003;
    }
    public static final class color {
        public static final int appwidget_focused=0x7f080000;
        public static final int appwidget_pressed=0x7f080001;
        public static final int color_primary=0x7f080002;
        public static final int color_primary_dark=0x7f080003;
    }
    public static final class dimen {
        public static final int main_header_margin=0x7f090000;
        public static final int main_header_text_margin=0x7f090001;
        public static final int widget_margin=0x7f090002;
        public static final int widget_margin_inside=0x7f090003;
    }
    public static final class drawable {
        public static final int appwidget_button=0x7f020000;
        public static final int appwidget_dark_drawable=0x7f020001;
        public static final int appwidget_dark_progress_bar_background=0x7f020002;
        public static final int appwidget_light_drawable=0x7f020003;
        public static final int appwidget_light_progress_bar_background=0x7f020004;
        public static final int appwidget_normal_preview=0x7f020005;
        public static final int appwidget_small_preview=0x7f020006;
        public static final int ic_action_about_dark=0x7f020007;
        public static final int ic_action_about_light=0x7f020008;
        public static final int ic_action_discard=0x7f020009;
        public static final int ic_action_refresh=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int ic_notification=0x7f02000c;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0a0000;
    }
    public static final class id {
        public static final int adjust_height=0x7f0b0000;
        public static final int adjust_width=0x7f0b0001;
        public static final int none=0x7f0b0002;
    }
    public static final class layout {
        public static final int appwidget_normal_dark=0x7f030000;
        public static final int appwidget_normal_light=0x7f030001;
        public static final int appwidget_small_dark=0x7f030002;
        public static final int appwidget_small_light=0x7f030003;
        public static final int list=0x7f030004;
        public static final int list_dialog=0x7f030005;
        public static final int list_header=0x7f030006;
    }
    public static final class plurals {
        public static final int plurals_processes=0x7f060000;
        public static final int plurals_services=0x7f060001;
    }
    public static final class string {
        public static final int caption=0x7f050043;
        public static final int common_google_play_services_unknown_issue=0x7f050000;
        public static final int dialog_button_no=0x7f050001;
        public static final int dialog_button_stop=0x7f050002;
        public static final int dialog_button_yes=0x7f050003;
        public static final int dialog_caption_confirmation=0x7f050004;
        public static final int dialog_message_clearall=0x7f050005;
        public static final int dialog_message_clearexcluded=0x7f050006;
        public static final int dialog_message_clearmemory=0x7f050007;
        public static final int dialog_message_forcestop=0x7f050008;
        public static final int dialog_message_stopexcluded=0x7f050009;
        public static final int divider_title_active=0x7f05000a;
        public static final int divider_title_background=0x7f05000b;
        public static final int divider_title_background_services=0x7f050069;
        public static final int divider_title_excluded=0x7f05000c;
        public static final int divider_title_foreground_services=0x7f05006a;
        public static final int divider_title_memory=0x7f05000d;
        public static final int help_info_1=0x7f050044;
        public static final int help_info_1a=0x7f050045;
        public static final int help_info_2=0x7f05000e;
        public static final int help_info_2a=0x7f050046;
        public static final int help_info_3=0x7f050047;
        public static final int help_info_3a=0x7f050048;
        public static final int help_info_4=0x7f050049;
        public static final int help_info_4a=0x7f05004a;
        public static final int help_info_5=0x7f05004b;
        public static final int help_info_5a=0x7f05004c;
        public static final int help_info_6=0x7f05004d;
        public static final int help_info_6a=0x7f05004e;
        public static final int help_info_7=0x7f05000f;
        public static final int help_info_7a=0x7f05004f;
        public static final int menu_about=0x7f050010;
        public static final int menu_clearactive=0x7f050011;
        public static final int menu_clearall=0x7f050012;
        public static final int menu_clearhistory=0x7f050013;
        public static final int menu_clearignore=0x7f050014;
        public static final int menu_exclude=0x7f050015;
        public static final int menu_expand=0x7f050016;
        public static final int menu_history=0x7f050017;
        public static final int menu_include=0x7f050018;
        public static final int menu_information=0x7f050019;
        public static final int menu_refresh=0x7f05001a;
        public static final int menu_services=0x7f05006b;
        public static final int menu_settings=0x7f05001b;
        public static final int menu_status=0x7f05001c;
        public static final int menu_stop=0x7f05001d;
        public static final int settings_category_appearance=0x7f050050;
        public static final int settings_category_general=0x7f05001e;
        public static final int settings_category_others=0x7f05001f;
        public static final int settings_category_processess=0x7f050020;
        public static final int settings_category_superuser=0x7f050021;
        public static final int settings_preference_about=0x7f050022;
        public static final int settings_preference_about_description=0x7f050051;
        public static final int settings_preference_appwidgetstyle=0x7f050023;
        public static final int settings_preference_appwidgetstyle_description=0x7f050052;
        public static final int settings_preference_appwidgetstyle_text_0=0x7f050024;
        public static final int settings_preference_appwidgetstyle_text_1=0x7f050025;
        public static final int settings_preference_appwidgettransparency=0x7f050026;
        public static final int settings_preference_appwidgettransparency_description=0x7f050053;
        public static final int settings_preference_clickaction=0x7f050054;
        public static final int settings_preference_clickaction_description=0x7f050055;
        public static final int settings_preference_clickaction_text_0=0x7f050027;
        public static final int settings_preference_closeafterkill=0x7f050067;
        public static final int settings_preference_closeafterkill_description=0x7f050068;
        public static final int settings_preference_feedback=0x7f050056;
        public static final int settings_preference_feedback_description=0x7f050057;
        public static final int settings_preference_forcestop=0x7f050058;
        public static final int settings_preference_forcestop_description=0x7f050059;
        public static final int settings_preference_freebeforesleep=0x7f050028;
        public static final int settings_preference_freebeforesleep_description=0x7f05005a;
        public static final int settings_preference_ignoreactive=0x7f050029;
        public static final int settings_preference_ignoreactive_description=0x7f05005b;
        public static final int settings_preference_listexceptions=0x7f05005c;
        public static final int settings_preference_listexceptions_description=0x7f05005d;
        public static final int settings_preference_loadicons=0x7f05002a;
        public static final int settings_preference_loadicons_description=0x7f05002b;
        public static final int settings_preference_localization=0x7f05005e;
        public static final int settings_preference_localization_description=0x7f05005f;
        public static final int settings_preference_showads=0x7f05002c;
        public static final int settings_preference_showads_description=0x7f05002d;
        public static final int settings_preference_showexcluded=0x7f05002e;
        public static final int settings_preference_showexcluded_description=0x7f050060;
        public static final int settings_preference_showfreememory=0x7f05002f;
        public static final int settings_preference_showfreememory_description=0x7f050030;
        public static final int settings_preference_shownotification=0x7f050031;
        public static final int settings_preference_shownotification_description=0x7f050061;
        public static final int settings_preference_showprocessmemory=0x7f050032;
        public static final int settings_preference_showprocessmemory_description=0x7f050062;
        public static final int settings_preference_stopclear=0x7f050063;
        public static final int settings_preference_stopclear_description=0x7f050064;
        public static final int settings_preference_stopservices=0x7f050033;
        public static final int settings_preference_stopservices_description=0x7f050065;
        public static final int settings_preference_useroot=0x7f050034;
        public static final int settings_preference_useroot_description=0x7f050066;
        public static final int status_installdate=0x7f050035;
        public static final int status_process=0x7f050036;
        public static final int status_service=0x7f050037;
        public static final int status_systemapp=0x7f050038;
        public static final int status_task=0x7f050039;
        public static final int status_title=0x7f05003a;
        public static final int status_updatedate=0x7f05003b;
        public static final int text_clear=0x7f05003c;
        public static final int text_cleared=0x7f05003d;
        public static final int text_emptyhistory=0x7f05003e;
        public static final int text_notification=0x7f05003f;
        public static final int text_notstarted=0x7f050040;
        public static final int text_root=0x7f050041;
        public static final int text_value=0x7f050042;
    }
    public static final class style {
        public static final int ProgressBar=0x7f070001;
        public static final int ProgressBar_Dark=0x7f070002;
        public static final int ProgressBar_Light=0x7f070003;
        public static final int Theme=0x7f070000;
        public static final int Theme_IAPTheme=0x7f070004;
    }
    public static final class xml {
        public static final int appwidget_normal_provider=0x7f040000;
        public static final int appwidget_small_provider=0x7f040001;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 0x7f010003, 0x7f010004, 0x7f010005 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
