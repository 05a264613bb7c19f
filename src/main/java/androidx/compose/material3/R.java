package androidx.compose.material3;

public final class R {
  private R() {}

  public static final class integer {
    private integer() {}

    public static int m3c_window_layout_in_display_cutout_mode = 2131296261;
  }

  public static final class string {
    private string() {}

    public static int m3c_bottom_sheet_collapse_description = 2131623997;

    public static int m3c_bottom_sheet_dismiss_description = 2131623998;

    public static int m3c_bottom_sheet_drag_handle_description = 2131623999;

    public static int m3c_bottom_sheet_expand_description = 2131624000;

    public static int m3c_bottom_sheet_pane_title = 2131624001;

    public static int m3c_date_input_headline = 2131624002;

    public static int m3c_date_input_headline_description = 2131624003;

    public static int m3c_date_input_invalid_for_pattern = 2131624004;

    public static int m3c_date_input_invalid_not_allowed = 2131624005;

    public static int m3c_date_input_invalid_year_range = 2131624006;

    public static int m3c_date_input_label = 2131624007;

    public static int m3c_date_input_no_input_description = 2131624008;

    public static int m3c_date_input_title = 2131624009;

    public static int m3c_date_picker_headline = 2131624010;

    public static int m3c_date_picker_headline_description = 2131624011;

    public static int m3c_date_picker_navigate_to_year_description = 2131624012;

    public static int m3c_date_picker_no_selection_description = 2131624013;

    public static int m3c_date_picker_scroll_to_earlier_years = 2131624014;

    public static int m3c_date_picker_scroll_to_later_years = 2131624015;

    public static int m3c_date_picker_switch_to_calendar_mode = 2131624016;

    public static int m3c_date_picker_switch_to_day_selection = 2131624017;

    public static int m3c_date_picker_switch_to_input_mode = 2131624018;

    public static int m3c_date_picker_switch_to_next_month = 2131624019;

    public static int m3c_date_picker_switch_to_previous_month = 2131624020;

    public static int m3c_date_picker_switch_to_year_selection = 2131624021;

    public static int m3c_date_picker_title = 2131624022;

    public static int m3c_date_picker_today_description = 2131624023;

    public static int m3c_date_picker_year_picker_pane_title = 2131624024;

    public static int m3c_date_range_input_invalid_range_input = 2131624025;

    public static int m3c_date_range_input_title = 2131624026;

    public static int m3c_date_range_picker_day_in_range = 2131624027;

    public static int m3c_date_range_picker_end_headline = 2131624028;

    public static int m3c_date_range_picker_scroll_to_next_month = 2131624029;

    public static int m3c_date_range_picker_scroll_to_previous_month = 2131624030;

    public static int m3c_date_range_picker_start_headline = 2131624031;

    public static int m3c_date_range_picker_title = 2131624032;

    public static int m3c_dialog = 2131624033;

    public static int m3c_dropdown_menu_collapsed = 2131624034;

    public static int m3c_dropdown_menu_expanded = 2131624035;

    public static int m3c_dropdown_menu_toggle = 2131624036;

    public static int m3c_search_bar_search = 2131624037;

    public static int m3c_snackbar_dismiss = 2131624038;

    public static int m3c_suggestions_available = 2131624039;

    public static int m3c_time_picker_am = 2131624040;

    public static int m3c_time_picker_hour = 2131624041;

    public static int m3c_time_picker_hour_24h_suffix = 2131624042;

    public static int m3c_time_picker_hour_selection = 2131624043;

    public static int m3c_time_picker_hour_suffix = 2131624044;

    public static int m3c_time_picker_hour_text_field = 2131624045;

    public static int m3c_time_picker_minute = 2131624046;

    public static int m3c_time_picker_minute_selection = 2131624047;

    public static int m3c_time_picker_minute_suffix = 2131624048;

    public static int m3c_time_picker_minute_text_field = 2131624049;

    public static int m3c_time_picker_period_toggle_description = 2131624050;

    public static int m3c_time_picker_pm = 2131624051;

    public static int m3c_tooltip_long_press_label = 2131624052;

    public static int m3c_tooltip_pane_description = 2131624053;
  }

  public static final class style {
    private style() {}

    public static int EdgeToEdgeFloatingDialogTheme = 2131689634;

    public static int EdgeToEdgeFloatingDialogWindowTheme = 2131689635;
  }
}
