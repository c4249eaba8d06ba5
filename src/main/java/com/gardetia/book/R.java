package com.gardetia.book;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_settings      = 0x7f0b001c;
        public static int widget_session         = 0x7f0b002c;
        public static int widget_gt              = 0x7f0b002a;
        public static int widget_gt_client_row   = 0x7f0b002b;
        public static int activity_book_page     = 0x7f0b001d;
    }

    public static final class id {
        private id() {}
        // Login / settings
        public static int in_user         = 0x7f080073;
        public static int in_pass         = 0x7f080072;
        public static int in_layfrom      = 0x7f080071;
        public static int cb_session      = 0x7f08004a;
        public static int cb_gt           = 0x7f080049;
        public static int sw_live         = 0x7f08010f;
        public static int sw_dark         = 0x7f08010e;
        public static int tv_live_status  = 0x7f080128;
        public static int tv_matches_hint = 0x7f080129;
        public static int tv_status       = 0x7f08012a;
        public static int btn_add_se      = 0x7f080043;
        public static int btn_add_gt      = 0x7f080042;
        public static int btn_add_both    = 0x7f080041;
        public static int btn_refresh     = 0x7f080047;
        public static int btn_open_book   = 0x7f080046;
        public static int btn_login       = 0x7f080044;
        public static int btn_logout      = 0x7f080045;
        public static int ll_matches      = 0x7f08007a;

        // Session widget
        public static int se_root     = 0x7f0800e8;
        public static int se_row1     = 0x7f0800e9;
        public static int se_row2     = 0x7f0800ec;
        public static int se_row3     = 0x7f0800ed;
        public static int se_row4     = 0x7f0800ee;
        public static int se_row5     = 0x7f0800ef;
        public static int se_row6     = 0x7f0800f0;
        public static int se_row7     = 0x7f0800f1;
        public static int se_row8     = 0x7f0800f2;
        public static int se_row9     = 0x7f0800f3;
        public static int se_row10    = 0x7f0800ea;
        public static int se_row11    = 0x7f0800eb;
        public static int se_n1       = 0x7f0800d2;
        public static int se_n2       = 0x7f0800d5;
        public static int se_n3       = 0x7f0800d6;
        public static int se_n4       = 0x7f0800d7;
        public static int se_n5       = 0x7f0800d8;
        public static int se_n6       = 0x7f0800d9;
        public static int se_n7       = 0x7f0800da;
        public static int se_n8       = 0x7f0800db;
        public static int se_n9       = 0x7f0800dc;
        public static int se_n10      = 0x7f0800d3;
        public static int se_n11      = 0x7f0800d4;
        public static int se_r1       = 0x7f0800dd;
        public static int se_r2       = 0x7f0800e0;
        public static int se_r3       = 0x7f0800e1;
        public static int se_r4       = 0x7f0800e2;
        public static int se_r5       = 0x7f0800e3;
        public static int se_r6       = 0x7f0800e4;
        public static int se_r7       = 0x7f0800e5;
        public static int se_r8       = 0x7f0800e6;
        public static int se_r9       = 0x7f0800e7;
        public static int se_r10      = 0x7f0800de;
        public static int se_r11      = 0x7f0800df;
        public static int se_c1       = 0x7f0800c9;
        public static int se_c2       = 0x7f0800ca;
        public static int se_c3       = 0x7f0800cb;
        public static int se_c4       = 0x7f0800cc;
        public static int se_hr       = 0x7f0800d1;
        public static int se_hn       = 0x7f0800d0;
        public static int se_brand    = 0x7f0800c8;
        public static int se_title    = 0x7f0800f6;
        public static int se_empty    = 0x7f0800cd;
        public static int se_footer   = 0x7f0800ce;
        public static int se_head     = 0x7f0800cf;
        public static int se_rows     = 0x7f0800f4;
        public static int se_sel      = 0x7f0800f5;

        // GT widget
        public static int gt_root     = 0x7f080068;
        public static int gt_brand    = 0x7f080060;
        public static int gt_clients  = 0x7f080065;
        public static int gt_sel      = 0x7f080069;
        public static int gt_empty    = 0x7f080066;
        public static int gt_footer   = 0x7f080067;
        public static int gt_c1       = 0x7f080061;
        public static int gt_c2       = 0x7f080062;
        public static int gt_c3       = 0x7f080063;
        public static int gt_c4       = 0x7f080064;

        // Client row
        public static int row_root    = 0x7f0800ba;
        public static int row_title   = 0x7f0800bf;
        public static int row_grid    = 0x7f0800b8;
        public static int row_label   = 0x7f0800b9;
        public static int row_corner  = 0x7f0800b7;
        public static int row_t1      = 0x7f0800bb;
        public static int row_t2      = 0x7f0800bc;
        public static int row_t3      = 0x7f0800bd;
        public static int row_t4      = 0x7f0800be;
        public static int row_v1      = 0x7f0800c0;
        public static int row_v2      = 0x7f0800c1;
        public static int row_v3      = 0x7f0800c2;
        public static int row_v4      = 0x7f0800c3;

        public static int m1_block    = 0x7f08007b;
        public static int m1_grid     = 0x7f08007d;
        public static int m1_corner   = 0x7f08007c;
        public static int m1_title    = 0x7f080084;
        public static int m1_label    = 0x7f08007e;
        public static int m1_nodata   = 0x7f08007f;
        public static int m1_t1       = 0x7f080080;
        public static int m1_t2       = 0x7f080081;
        public static int m1_t3       = 0x7f080082;
        public static int m1_t4       = 0x7f080083;
        public static int m1_v1       = 0x7f080085;
        public static int m1_v2       = 0x7f080086;
        public static int m1_v3       = 0x7f080087;
        public static int m1_v4       = 0x7f080088;

        public static int m2_block    = 0x7f080089;
        public static int m2_grid     = 0x7f08008b;
        public static int m2_corner   = 0x7f08008a;
        public static int m2_title    = 0x7f080092;
        public static int m2_label    = 0x7f08008c;
        public static int m2_nodata   = 0x7f08008d;
        public static int m2_t1       = 0x7f08008e;
        public static int m2_t2       = 0x7f08008f;
        public static int m2_t3       = 0x7f080090;
        public static int m2_t4       = 0x7f080091;
        public static int m2_v1       = 0x7f080093;
        public static int m2_v2       = 0x7f080094;
        public static int m2_v3       = 0x7f080095;
        public static int m2_v4       = 0x7f080096;

        public static int m3_block    = 0x7f080097;
        public static int m3_grid     = 0x7f080099;
        public static int m3_corner   = 0x7f080098;
        public static int m3_title    = 0x7f0800a0;
        public static int m3_label    = 0x7f08009a;
        public static int m3_nodata   = 0x7f08009b;
        public static int m3_t1       = 0x7f08009c;
        public static int m3_t2       = 0x7f08009d;
        public static int m3_t3       = 0x7f08009e;
        public static int m3_t4       = 0x7f08009f;
        public static int m3_v1       = 0x7f0800a1;
        public static int m3_v2       = 0x7f0800a2;
        public static int m3_v3       = 0x7f0800a3;
        public static int m3_v4       = 0x7f0800a4;

        // Book page
        public static int bp_aBack           = 0x7f08012b;
        public static int bp_aLay            = 0x7f08012c;
        public static int bp_aName           = 0x7f08012d;
        public static int bp_bBack           = 0x7f08012e;
        public static int bp_bLay            = 0x7f08012f;
        public static int bp_bName           = 0x7f080130;
        public static int bp_brand           = 0x7f080131;
        public static int bp_event           = 0x7f080132;
        public static int bp_event_name      = 0x7f080133;
        public static int bp_footer          = 0x7f080134;
        public static int bp_gt              = 0x7f080135;
        public static int bp_gt_band         = 0x7f080136;
        public static int bp_hint            = 0x7f080137;
        public static int bp_ladder          = 0x7f080138;
        public static int bp_ladder_band     = 0x7f080139;
        public static int bp_live            = 0x7f08013a;
        public static int bp_logout          = 0x7f08013b;
        public static int bp_match_pick_wrap = 0x7f08013c;
        public static int bp_match_pills     = 0x7f08013d;
        public static int bp_mic             = 0x7f08013e;
        public static int bp_s1no            = 0x7f08013f;
        public static int bp_s1t             = 0x7f080140;
        public static int bp_s1yes           = 0x7f080141;
        public static int bp_s2no            = 0x7f080142;
        public static int bp_s2t             = 0x7f080143;
        public static int bp_s2yes           = 0x7f080144;
        public static int bp_sc1             = 0x7f080145;
        public static int bp_sc2             = 0x7f080146;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070064;
        public static int widget_bg              = 0x7f070075;
        public static int widget_bg_dark         = 0x7f070076;
        public static int header_bg              = 0x7f07005d;
        public static int cell_head              = 0x7f070057;
        public static int cell_head_dark         = 0x7f070058;
        public static int cell_num               = 0x7f070059;
        public static int cell_num_dark          = 0x7f07005a;
        public static int chip_on                = 0x7f07005c;
        public static int chip_off               = 0x7f07005b;
    }

    public static final class string {
        private string() {}
        public static int app_name             = 0x7f0d001c;
        public static int session_widget_label = 0x7f0d0026;
        public static int gt_widget_label      = 0x7f0d0024;
    }

    public static final class style {
        private style() {}
        public static int Theme_ShyamBook = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}
        public static int gt_widget_info      = 0x7f100000;
        public static int session_widget_info = 0x7f100001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int bg        = 0x7f050021;
        public static int icon_bg   = 0x7f050036;
        public static int teal      = 0x7f05005c;
        public static int teal_dark = 0x7f05005d;
        public static int pos       = 0x7f050047;
        public static int neg       = 0x7f050044;
        public static int muted     = 0x7f050043;
        public static int white     = 0x7f050060;
    }
}
