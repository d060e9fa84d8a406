package com.evmerel.widget.common;

public final class R {
    private R() {
    }

    public final static class attr {
        public static int default_to_loading_more_scrolling_duration = 2130837661;
        public static int default_to_refreshing_scrolling_duration = 2130837662;
        public static int disallowintercept_enable = 2130837669;
        public static int drag_ratio = 2130837678;
        public static int is_reverse_order = 2130837751;
        public static int load_more_complete_delay_duration = 2130837834;
        public static int load_more_complete_to_default_scrolling_duration = 2130837835;
        public static int load_more_enabled = 2130837836;
        public static int load_more_final_drag_offset = 2130837837;
        public static int load_more_trigger_offset = 2130837838;
        public static int refresh_complete_delay_duration = 2130837927;
        public static int refresh_complete_to_default_scrolling_duration = 2130837928;
        public static int refresh_enabled = 2130837929;
        public static int refresh_final_drag_offset = 2130837930;
        public static int refresh_trigger_offset = 2130837931;
        public static int release_to_loading_more_scrolling_duration = 2130837936;
        public static int release_to_refreshing_scrolling_duration = 2130837937;
        public static int swipe_style = 2130837979;
        public static int swiping_to_load_more_to_default_scrolling_duration = 2130837980;
        public static int swiping_to_refresh_to_default_scrolling_duration = 2130837981;
        public static int touch_enable = 2130838048;
        private attr() {
        }
    }

    public final static class id {

        public static int above = 2131165194;
        public static int blew = 2131165331;
        public static int classic = 2131165353;
        public static int root_layout = 2131165505;
        public static int scale = 2131165507;

        private id() {
        }
    }

    public final static class layout {

        public static int layout = 2131361824;

        private layout() {
        }
    }

    public final static class style {

        public static int Transparent = 2131558676;
        public static int VIVOWidgetNone = 2131558677;
        public static int VIVOWidgetTranslucent = 2131558678;

        private style() {
        }
    }

    public final static class styleable {
        public static int NestedScrollLayout_disallowintercept_enable = 0;
        public static int NestedScrollLayout_touch_enable = 1;
        public static int NestedScrollRefreshLoadMoreLayout_default_to_loading_more_scrolling_duration = 0;
        public static int NestedScrollRefreshLoadMoreLayout_default_to_refreshing_scrolling_duration = 1;
        public static int NestedScrollRefreshLoadMoreLayout_drag_ratio = 2;
        public static int NestedScrollRefreshLoadMoreLayout_is_reverse_order = 3;
        public static int NestedScrollRefreshLoadMoreLayout_load_more_complete_delay_duration = 4;
        public static int NestedScrollRefreshLoadMoreLayout_load_more_complete_to_default_scrolling_duration = 5;
        public static int NestedScrollRefreshLoadMoreLayout_load_more_enabled = 6;
        public static int NestedScrollRefreshLoadMoreLayout_load_more_final_drag_offset = 7;
        public static int NestedScrollRefreshLoadMoreLayout_load_more_trigger_offset = 8;
        public static int NestedScrollRefreshLoadMoreLayout_refresh_complete_delay_duration = 9;
        public static int NestedScrollRefreshLoadMoreLayout_refresh_complete_to_default_scrolling_duration = 10;
        public static int NestedScrollRefreshLoadMoreLayout_refresh_enabled = 11;
        public static int NestedScrollRefreshLoadMoreLayout_refresh_final_drag_offset = 12;
        public static int NestedScrollRefreshLoadMoreLayout_refresh_trigger_offset = 13;
        public static int NestedScrollRefreshLoadMoreLayout_release_to_loading_more_scrolling_duration = 14;
        public static int NestedScrollRefreshLoadMoreLayout_release_to_refreshing_scrolling_duration = 15;
        public static int NestedScrollRefreshLoadMoreLayout_swipe_style = 16;
        public static int NestedScrollRefreshLoadMoreLayout_swiping_to_load_more_to_default_scrolling_duration = 17;
        public static int NestedScrollRefreshLoadMoreLayout_swiping_to_refresh_to_default_scrolling_duration = 18;
        public static int[] NestedScrollLayout = new int[]{2130837669, 2130838048};
        public static int[] NestedScrollRefreshLoadMoreLayout = new int[]{
                2130837661, 2130837662, 2130837678, 2130837751, 2130837834, 2130837835,
                2130837836, 2130837837, 2130837838, 2130837927, 2130837928, 2130837929,
                2130837930, 2130837931, 2130837936, 2130837937, 2130837979, 2130837980,
                2130837981};

        private styleable() {
        }
    }


}
