package org.evlevio.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_notif = 2130771968;
        public static int ic_notif_large = 2130771969;
        public static int logo = 2130771970;
        public static int splash = 2130771971;
        public static int w_bg = 2130771972;
        public static int w_prev_date_sq = 2130771973;
        public static int w_prev_dateocc_sq = 2130771974;
        public static int w_prev_dateocc_wide = 2130771975;
        public static int w_prev_market_sq = 2130771976;
        public static int w_prev_market_wide = 2130771977;
        public static int w_prev_news_sq = 2130771978;
        public static int w_prev_news_wide = 2130771979;
        public static int w_prev_newsbg_sq = 2130771980;
        public static int w_prev_newsbg_wide = 2130771981;
        public static int w_prev_usd_sq = 2130771982;
        public static int w_prev_usd_wide = 2130771983;
        public static int w_prev_wx_sq = 2130771984;
        public static int w_prev_wx_wide = 2130771985;
        public static int w_prev_wxbg_sq = 2130771986;
        public static int w_prev_wxbg_wide = 2130771987;
        public static int wx_clear_d = 2130771988;
        public static int wx_clear_d_sq = 2130771989;
        public static int wx_clear_n = 2130771990;
        public static int wx_clear_n_sq = 2130771991;
        public static int wx_cloud = 2130771992;
        public static int wx_cloud_n = 2130771993;
        public static int wx_cloud_n_sq = 2130771994;
        public static int wx_cloud_sq = 2130771995;
        public static int wx_fog = 2130771996;
        public static int wx_fog_n = 2130771997;
        public static int wx_fog_n_sq = 2130771998;
        public static int wx_fog_sq = 2130771999;
        public static int wx_partly_d = 2130772000;
        public static int wx_partly_d_sq = 2130772001;
        public static int wx_partly_n = 2130772002;
        public static int wx_partly_n_sq = 2130772003;
        public static int wx_rain = 2130772004;
        public static int wx_rain_n = 2130772005;
        public static int wx_rain_n_sq = 2130772006;
        public static int wx_rain_sq = 2130772007;
        public static int wx_snow = 2130772008;
        public static int wx_snow_n = 2130772009;
        public static int wx_snow_n_sq = 2130772010;
        public static int wx_snow_sq = 2130772011;
        public static int wx_storm = 2130772012;
        public static int wx_storm_n = 2130772013;
        public static int wx_storm_n_sq = 2130772014;
        public static int wx_storm_sq = 2130772015;
    }
    public static final class id {
        private id() {}
        public static int w_img = 2130837504;
        public static int w_loading = 2130837505;
        public static int w_root = 2130837506;
    }
    public static final class layout {
        private layout() {}
        public static int widget = 2130903040;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130968576;
    }
    public static final class raw {
        private raw() {}
        public static int bn_alert = 2131034112;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131099648;
        public static int ch_admin = 2131099649;
        public static int ch_news = 2131099650;
        public static int w_date = 2131099651;
        public static int w_date_occ = 2131099652;
        public static int w_date_occ_sq = 2131099653;
        public static int w_loading = 2131099654;
        public static int w_market = 2131099655;
        public static int w_market_sq = 2131099656;
        public static int w_news = 2131099657;
        public static int w_news_bg = 2131099658;
        public static int w_news_bg_sq = 2131099659;
        public static int w_news_sq = 2131099660;
        public static int w_usd = 2131099661;
        public static int w_usd_sq = 2131099662;
        public static int w_wx = 2131099663;
        public static int w_wx_bg = 2131099664;
        public static int w_wx_bg_sq = 2131099665;
        public static int w_wx_sq = 2131099666;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131165184;
    }
    public static final class xml {
        private xml() {}
        public static int w_dateoccsquare = 2131230720;
        public static int w_datesquare = 2131230721;
        public static int w_datewide = 2131230722;
        public static int w_marketsquare = 2131230723;
        public static int w_marketwide = 2131230724;
        public static int w_newsbgsquare = 2131230725;
        public static int w_newsbgwide = 2131230726;
        public static int w_newssquare = 2131230727;
        public static int w_newswide = 2131230728;
        public static int w_usdsquare = 2131230729;
        public static int w_usdwide = 2131230730;
        public static int w_weatherbgsquare = 2131230731;
        public static int w_weatherbgwide = 2131230732;
        public static int w_weathersquare = 2131230733;
        public static int w_weatherwide = 2131230734;
    }
}
