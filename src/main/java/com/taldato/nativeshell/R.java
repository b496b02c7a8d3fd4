package com.taldato.nativeshell;

public final class R {
    public static final class array {
        public static final int debug_menu_items=0x7f060000;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int DEVELOPMENT_BUILD=0x7f070000;
        public static final int ENABLE_IBEACONS=0x7f070001;
        public static final int PLAY_INTRO_VIDEO=0x7f070002;
    }
    public static final class color {
        public static final int com_mixpanel_android_selected=0x7f080000;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int close=0x7f020001;
        public static final int com_mixpanel_android_arrowleft=0x7f020002;
        public static final int com_mixpanel_android_arrowleft_faded=0x7f020003;
        public static final int com_mixpanel_android_arrowleft_insets=0x7f020004;
        public static final int com_mixpanel_android_arrowleft_states=0x7f020005;
        public static final int com_mixpanel_android_arrowright=0x7f020006;
        public static final int com_mixpanel_android_arrowright_faded=0x7f020007;
        public static final int com_mixpanel_android_arrowright_insets=0x7f020008;
        public static final int com_mixpanel_android_arrowright_states=0x7f020009;
        public static final int com_mixpanel_android_checkmark=0x7f02000a;
        public static final int com_mixpanel_android_checkmark_states=0x7f02000b;
        public static final int com_mixpanel_android_choice_first_states=0x7f02000c;
        public static final int com_mixpanel_android_choice_last_states=0x7f02000d;
        public static final int com_mixpanel_android_choice_middle_states=0x7f02000e;
        public static final int com_mixpanel_android_logo=0x7f02000f;
        public static final int com_mixpanel_android_nocolor_list=0x7f020010;
        public static final int com_mixpanel_android_rounded_bottom=0x7f020011;
        public static final int com_mixpanel_android_rounded_bottom_selected=0x7f020012;
        public static final int com_mixpanel_android_rounded_top=0x7f020013;
        public static final int com_mixpanel_android_rounded_top_selected=0x7f020014;
        public static final int com_mixpanel_android_square=0x7f020015;
        public static final int com_mixpanel_android_square_selected=0x7f020016;
        public static final int com_mixpanel_android_text_answer_border=0x7f020017;
        public static final int facebook_icon=0x7f020018;
        public static final int green_arrow_icon=0x7f020019;
        public static final int icon_call=0x7f02001a;
        public static final int icon_email=0x7f02001b;
        public static final int icon_location=0x7f02001c;
        public static final int icon_website=0x7f02001d;
        public static final int no_wifi_icon=0x7f02001e;
        public static final int property_selection_button=0x7f02001f;
        public static final int red_no_wifi_icon=0x7f020020;
        public static final int rounded_white_background=0x7f020021;
    }
    public static final class id {
        public static final int addressIcon=0x7f0b0013;
        public static final int addressText=0x7f0b0014;
        public static final int addressView=0x7f0b0012;
        public static final int callIcon=0x7f0b0010;
        public static final int callText=0x7f0b0011;
        public static final int callView=0x7f0b000f;
        public static final int categoryCell=0x7f0b001b;
        public static final int com_mixpanel_android_activity_survey_id=0x7f0b0001;
        public static final int com_mixpanel_android_button_exit=0x7f0b0006;
        public static final int com_mixpanel_android_button_next=0x7f0b0004;
        public static final int com_mixpanel_android_button_previous=0x7f0b0002;
        public static final int com_mixpanel_android_multiple_choice_answer_text=0x7f0b0007;
        public static final int com_mixpanel_android_progress_text=0x7f0b0003;
        public static final int com_mixpanel_android_question_card_holder=0x7f0b0005;
        public static final int connectionStatusMessage=0x7f0b000b;
        public static final int connectionStatusTitle=0x7f0b000a;
        public static final int connectionStatusView=0x7f0b0008;
        public static final int emailIcon=0x7f0b0016;
        public static final int emailText=0x7f0b0017;
        public static final int emailView=0x7f0b0015;
        public static final int hotelLogo=0x7f0b000e;
        public static final int offlineIcon=0x7f0b0009;
        public static final int onlineIcon=0x7f0b000c;
        public static final int propertySelectionBtn=0x7f0b000d;
        public static final int shareImage=0x7f0b001c;
        public static final int shareName=0x7f0b001d;
        public static final int va_video_view=0x7f0b0000;
        public static final int websiteIcon=0x7f0b0019;
        public static final int websiteText=0x7f0b001a;
        public static final int websiteView=0x7f0b0018;
    }
    public static final class integer {
        public static final int RATE_LAUNCH_COUNT_CHECK_NUMBER=0x7f090000;
    }
    public static final class layout {
        public static final int activity_gd_video_player=0x7f030000;
        public static final int com_mixpanel_android_activity_survey=0x7f030001;
        public static final int com_mixpanel_android_first_choice_answer=0x7f030002;
        public static final int com_mixpanel_android_last_choice_answer=0x7f030003;
        public static final int com_mixpanel_android_middle_choice_answer=0x7f030004;
        public static final int com_mixpanel_android_question_card=0x7f030005;
        public static final int offline_overlay=0x7f030006;
        public static final int share_dialog=0x7f030007;
    }
    public static final class raw {
        public static final int intro_video=0x7f050000;
    }
    public static final class string {
        public static final int GCM_PROJECT_NUMBER=0x7f0a0000;
        public static final int GD_APP_SECRET=0x7f0a0001;
        public static final int MIXPANEL_TOKEN=0x7f0a0002;
        public static final int UA_DEVELOPMENT_APP_SECRET=0x7f0a0003;
        public static final int UA_DEVELOPMENT_KEY=0x7f0a0004;
        public static final int UA_PRODUCTION_APP_SECRET=0x7f0a0005;
        public static final int UA_PRODUCTION_KEY=0x7f0a0006;
        public static final int add_contact_alert_accept=0x7f0a0007;
        public static final int add_contact_alert_cancel=0x7f0a0008;
        public static final int add_contact_alert_message=0x7f0a0009;
        public static final int add_contact_alert_title=0x7f0a000a;
        public static final int app_name=0x7f0a000b;
        public static final int com_mixpanel_android_exit=0x7f0a000c;
        public static final int com_mixpanel_android_logo=0x7f0a000d;
        public static final int com_mixpanel_android_next=0x7f0a000e;
        public static final int com_mixpanel_android_previous=0x7f0a000f;
        public static final int facebook_connect_offline_message=0x7f0a0010;
        public static final int facebook_connect_offline_title=0x7f0a0011;
        public static final int in_app_browser_done=0x7f0a0012;
        public static final int in_app_browser_loading=0x7f0a0013;
        public static final int in_app_browser_offline_message=0x7f0a0014;
        public static final int in_app_browser_offline_title=0x7f0a0015;
        public static final int initial_offline_alert_cancel=0x7f0a0016;
        public static final int initial_offline_alert_message=0x7f0a0017;
        public static final int initial_offline_alert_title=0x7f0a0018;
        public static final int new_message_alert_accept=0x7f0a0019;
        public static final int new_message_alert_cancel=0x7f0a001a;
        public static final int new_message_alert_message=0x7f0a001b;
        public static final int new_message_alert_title=0x7f0a001c;
        public static final int no_addressbook_alert_message=0x7f0a001d;
        public static final int no_addressbook_alert_title=0x7f0a001e;
        public static final int no_telephony_alert_message=0x7f0a001f;
        public static final int no_telephony_alert_title=0x7f0a0020;
        public static final int offline_alert_cancel=0x7f0a0021;
        public static final int offline_alert_message=0x7f0a0022;
        public static final int offline_alert_title=0x7f0a0023;
        public static final int offline_overlay_connection_message=0x7f0a0024;
        public static final int offline_overlay_connection_title=0x7f0a0025;
        public static final int offline_overlay_message=0x7f0a0026;
        public static final int online_overlay_connection_message=0x7f0a0027;
        public static final int online_overlay_connection_title=0x7f0a0028;
        public static final int rate_alert_later=0x7f0a0029;
        public static final int rate_alert_message=0x7f0a002a;
        public static final int rate_alert_never=0x7f0a002b;
        public static final int rate_alert_rate=0x7f0a002c;
        public static final int rate_alert_title=0x7f0a002d;
        public static final int request_offline_message=0x7f0a002e;
        public static final int request_offline_title=0x7f0a002f;
        public static final int share_dialog_title=0x7f0a0030;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
