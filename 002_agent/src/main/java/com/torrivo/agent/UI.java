/*
 * Builds Android views in code with a shared look: colours, rounded backgrounds and dp sizes all
 * come from these helpers. Every builder reads the static context, so ctx must be called before
 * any other method; dp would otherwise throw a NullPointerException.
 */
package com.torrivo.agent;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 极简 UI 工厂：所有构建方法都返回代码构建的控件，无 XML。
 * 配色：强调蓝 #1d4ed8 / 正文 #1a1a1a / 二级按钮浅灰 #f2f4f8 / 危险红 #dc2626。
 */
public final class UI {
    /**
     * Shared by all builders; the last context passed to ctx is the one used.
     */
    private static Context ctx;

    private UI() {}

    public static void ctx(Context c) { ctx = c; }

    public static int dp(float v) {
        // Converts dp to pixels, rounding half up: at density 2.75, dp(10) is 27.5 + 0.5,
        // truncated to 28.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static GradientDrawable round(int color, float radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        // The radius is given in dp and converted here, unlike the margins of lp.
        gd.setCornerRadius(dp(radiusDp));
        return gd;
    }

    public static LinearLayout.LayoutParams lp(int w, int h, float weight,
                                                int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins are raw pixels handed straight to setMargins, so callers must wrap dp values
        // with dp().
        p.setMargins(l, t, r, b);
        return p;
    }

    public static TextView text(String s, float size, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        // Size is in sp, so it follows the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    public static TextView tiny(String s) { return text(s, 12f, 0xFF667085, false); }

    /**
     * Fixed 13sp bold text on a 20dp-radius fill; with a null listener the view is still clickable
     * but does nothing.
     */
    public static TextView btn(String s, int bg, int fg, View.OnClickListener l) {
        TextView v = new TextView(ctx);
        v.setText(s);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        v.setTextColor(fg);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setBackground(round(bg, 20f));
        v.setPadding(dp(10), dp(5), dp(10), dp(5));
        v.setGravity(Gravity.CENTER);
        v.setClickable(true);
        if (l != null) v.setOnClickListener(l);
        return v;
    }

    public static TextView btnPrimary(String s, View.OnClickListener l) {
        // Colours are ARGB with full alpha: blue fill with white text.
        return btn(s, 0xFF1D4ED8, 0xFFFFFFFF, l);
    }

    public static TextView btnGhost(String s, View.OnClickListener l) {
        return btn(s, 0xFFF2F4F8, 0xFF1A1A1A, l);
    }

    public static TextView btnDanger(String s, View.OnClickListener l) {
        // Pale red fill with red text.
        return btn(s, 0xFFFDECEC, 0xFFDC2626, l);
    }

    public static EditText input(String hint) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        e.setTextColor(0xFF1A1A1A);
        // The rounded fill replaces the default background, and the 12dp padding on every side
        // keeps text off its edges.
        e.setBackground(round(0xFFF2F4F8, 10f));
        int p = dp(12);
        e.setPadding(p, p, p, p);
        return e;
    }

    public static ScrollView scroll(LinearLayout body) {
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        // Full width, with the body as tall as its content so it can scroll.
        sv.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    public static View space(int hDp) {
        View v = new View(ctx);
        // A 1px-wide spacer hDp tall, meant for a vertical LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(hDp)));
        return v;
    }
}
