package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int item_touch_helper_previous_elevation = 2131362025;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fastscroll_default_thickness = 2131165311;
        public static int fastscroll_margin = 2131165312;
        public static int fastscroll_minimum_range = 2131165313;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165322;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165323;
        public static int item_touch_helper_swipe_escape_velocity = 2131165324;
    }

    public static final class attr {
        private attr() {
        }

        public static int fastScrollEnabled = 2130968718;
        public static int fastScrollHorizontalThumbDrawable = 2130968719;
        public static int fastScrollHorizontalTrackDrawable = 2130968720;
        public static int fastScrollVerticalThumbDrawable = 2130968721;
        public static int fastScrollVerticalTrackDrawable = 2130968722;
        public static int layoutManager = 2130968767;
        public static int recyclerViewStyle = 2130968831;
        public static int reverseLayout = 2130968837;
        public static int spanCount = 2130968869;
        public static int stackFromEnd = 2130968876;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968767, 2130968837, 2130968869, 2130968876};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
