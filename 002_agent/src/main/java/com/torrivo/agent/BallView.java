/*
 * Custom Android view that paints an orb, without bitmaps, from stacked layers: a glow, a gradient
 * body with a drop shadow, a highlight, an edge ring and two four-point stars. setRunning switches
 * the gradient colours and starts or stops an endless ValueAnimator. The animator writes the
 * shared pulse field and invalidates the view. onDraw reads running and pulse on every frame to
 * draw an expanding, fading ring. Detaching from the window cancels the animator.
 */
package com.torrivo.agent;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 灵动 AI 灵球 —— 程序化绘制。
 *
 * 结构：外发光 + 渐变底圆(带投影) + 玻璃高光 + 边缘细环 +
 *       大小两颗四角星；
 * 动画：对话进行中时一圈光圈循环扩散淡出。
 */
public class BallView extends View {

    private static final int STOP_A = 0xFF9AA7B8;   // 待机渐变起
    private static final int STOP_B = 0xFF5A6779;   // 待机渐变止
    private static final int RUN_A  = 0xFF7C5CFF;   // 对话进行中
    private static final int RUN_B  = 0xFF22D3EE;

    private final Paint pGlow  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pBody  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pHi    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pEdge  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pGlyph = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pPulse = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private final Path starSmall = new Path();

    private boolean running = false;
    private float pulse = 0f;          // 0→1 光圈扩散
    private ValueAnimator anim;

    public BallView(Context c) {
        super(c);
        // Shadow layers on shapes are not drawn on older hardware-accelerated canvases, so the
        // view renders in software for the body's drop shadow.
        setLayerType(LAYER_TYPE_SOFTWARE, null); // 兼容 shadowLayer
        pEdge.setStyle(Paint.Style.STROKE);
        pEdge.setStrokeWidth(dp(1.2f));
        pEdge.setColor(0x40FFFFFF);
        pGlyph.setColor(0xFFFFFFFF);
        pGlyph.setStyle(Paint.Style.FILL);
        pPulse.setStyle(Paint.Style.STROKE);
        pPulse.setStrokeWidth(dp(1.8f));
    }

    public void setRunning(boolean r) {
        // Skips work only when both the flag and the animator already match; turning off with no
        // animator still runs stopPulse, which then just resets pulse.
        if (running == r && anim != null && anim.isRunning() == r) return;
        running = r;
        if (r) startPulse(); else stopPulse();
        invalidate();
    }

    private void startPulse() {
        // Prevents a second animator from stacking on one that is already running.
        if (anim != null && anim.isRunning()) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(1900);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        // Each frame stores the 0 to 1 fraction and requests a redraw, so onDraw sees the new ring
        // position.
        anim.addUpdateListener(a -> { pulse = (float) a.getAnimatedValue(); invalidate(); });
        anim.start();
    }

    private void stopPulse() {
        // Nulling the animator lets a later startPulse create a fresh one and keeps the setRunning
        // check accurate.
        if (anim != null) { anim.cancel(); anim = null; }
        pulse = 0f;
    }

    @Override protected void onDetachedFromWindow() { stopPulse(); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas cv) {
        final float w = getWidth(), h = getHeight();
        final float cx = w / 2f, cy = h / 2f;
        // Leaves a 4dp margin: a 48x56 px view at density 2 gives r = 24 - 8 = 16 px.
        final float r = Math.min(w, h) / 2f - dp(4f);
        if (r <= 0) return;

        final int ca = running ? RUN_A : STOP_A;
        final int cb = running ? RUN_B : STOP_B;

        // 1) 外发光
        pGlow.setShader(new RadialGradient(cx, cy, r * 1.08f,
                new int[]{ withAlpha(cb, running ? 0x66 : 0x3D), withAlpha(cb, 0) },
                new float[]{0.62f, 1f}, Shader.TileMode.CLAMP));
        // Keeps the glow paint free of any shadow so only the body casts one.
        pGlow.setShadowLayer(0, 0, 0, 0);
        cv.drawCircle(cx, cy, r * 1.08f, pGlow);

        // 2) 渐变底圆 + 投影
        pBody.setShader(new LinearGradient(cx - r, cy - r, cx + r * 0.92f, cy + r,
                new int[]{ ca, cb }, null, Shader.TileMode.CLAMP));
        pBody.setShadowLayer(dp(7f), 0, dp(2.5f), running ? 0x55311B8A : 0x3D000000);
        cv.drawCircle(cx, cy, r, pBody);
        // Clears the shadow right after the body so it does not stay on that paint between frames.
        pBody.clearShadowLayer();

        // 3) 玻璃质感高光
        pHi.setShader(new RadialGradient(cx - r * 0.12f, cy - r * 0.46f, r * 1.02f,
                new int[]{ 0x33FFFFFF, 0x0DFFFFFF, 0x00FFFFFF },
                new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        cv.drawCircle(cx, cy, r, pHi);

        // 4) 边缘细环
        cv.drawCircle(cx, cy, r - dp(0.6f), pEdge);

        // 5) 大小两颗白色四角星
        buildStar(star, cx - r * 0.05f, cy + r * 0.05f, r * 0.56f);
        buildStar(starSmall, cx + r * 0.44f, cy - r * 0.42f, r * 0.22f);
        pGlyph.setColor(running ? 0xFFFFFFFF : 0xE6FFFFFF);
        cv.drawPath(star, pGlyph);
        cv.drawPath(starSmall, pGlyph);

        // 6) 对话进行中：冰晶光圈呼吸扩散
        if (running) {
            // The ring grows from r + 1.5dp at pulse 0 to r + 7dp at pulse 1 while alpha falls
            // from 110 to 0; at pulse 0.5 it sits at r + 4.25dp with alpha 55.
            float pr = r + dp(1.5f) + pulse * dp(5.5f);
            int a = (int) (110 * (1f - pulse));
            pPulse.setColor(Color.argb(a, 0xC9, 0xE7, 0xFF));
            cv.drawCircle(cx, cy, pr, pPulse);
        }
    }

    /** 8 顶点四角星：外内半径交替，内半径为外半径的 0.30。 */
    private void buildStar(Path p, float cx, float cy, float r) {
        // Even vertices use the outer radius and odd ones the inner, starting at the top (-90°)
        // and stepping 45°. With r = 10 the first point is (cx, cy - 10) and the second about (cx
        // + 2.12, cy - 2.12).
        float inner = r * 0.30f;
        // The Path is reused on every frame, so it is cleared before rebuilding.
        p.reset();
        for (int i = 0; i < 8; i++) {
            double ang = Math.toRadians(-90 + i * 45);
            float rr = (i % 2 == 0) ? r : inner;
            float x = (float) (cx + Math.cos(ang) * rr);
            float y = (float) (cy + Math.sin(ang) * rr);
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
    }

    /**
     * Replaces only the top alpha byte, so withAlpha(cb, 0) keeps the same hue fully transparent
     * and the glow fades out without shifting colour.
     */
    private static int withAlpha(int c, int a) { return (a << 24) | (c & 0x00FFFFFF); }
    /**
     * Scales by screen density: at density 3, dp(4) is 12 px.
     */
    private float dp(float v) { return getResources().getDisplayMetrics().density * v; }
}
