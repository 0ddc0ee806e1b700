/*
 * Supplies the app's drawing helpers: solid and outlined rounded backgrounds, plus three custom
 * Drawables. Symbol draws named line icons on a 24-unit grid scaled to its bounds. HeroRings and
 * HomeTexture paint decorative backgrounds whose positions and sizes all derive from their bounds
 * at draw time. Each Drawable keeps only a reused Paint, so state such as shader or style set
 * during one draw must be reset before the next.
 */
package com.galrabex.qrbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

final class IosVisuals {
    private IosVisuals() {}
    static GradientDrawable rounded(int fill, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(radius); return d; }
    /**
     * White fill with a light gray stroke `stroke` pixels wide.
     */
    static GradientDrawable outline(int radius, int stroke) { GradientDrawable d = rounded(Color.WHITE, radius); d.setStroke(stroke, 0xffc8c8cd); return d; }
    /**
     * Symbol reports no intrinsic size, so the icon's size comes from the ImageView's layout.
     */
    static ImageView icon(Context context, String name, int color) { ImageView image = new ImageView(context); image.setImageDrawable(new Symbol(name, color)); return image; }

    static final class Symbol extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;
        /**
         * The 1.65 stroke width is in grid units and scales with the canvas, so a 48 px icon gets
         * strokes about 3.3 px wide.
         */
        Symbol(String name, int color) { this.name = name; paint.setColor(color); paint.setStrokeWidth(1.65f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        @Override public void draw(Canvas c) {
            // Maps grid coordinates 0 to 24 onto the bounds; for 48x48 bounds the scale is 2, so
            // (12, 12) lands at the center. Bounds that are not square stretch the icon.
            c.save(); c.translate(getBounds().left, getBounds().top); c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            // Unknown names fall to the default circle; a null name throws in the string switch.
            switch (name) {
                case "home": path(c, 2, 11, 12, 3, 22, 11); path(c, 5, 10, 5, 21, 10, 21, 10, 15, 14, 15, 14, 21, 19, 21, 19, 10); break;
                case "map": path(c, 2, 5, 8, 3, 16, 6, 22, 4, 22, 19, 16, 21, 8, 18, 2, 20, 2, 5); path(c, 8, 3, 8, 18); path(c, 16, 6, 16, 21); break;
                // Both share three corner boxes; "grid" adds a fourth, while "qr" draws a stepped
                // line in that corner.
                case "grid": case "qr": box(c, 3, 3); box(c, 14, 3); box(c, 3, 14); if (name.equals("grid")) box(c, 14, 14); else path(c, 14, 14, 14, 18, 17, 18, 17, 21, 21, 21, 21, 15, 18, 15); break;
                case "person": c.drawCircle(12, 12, 10, paint); c.drawCircle(12, 9, 3.2f, paint); c.drawArc(5, 13, 19, 25, 209, 122, false, paint); break;
                case "clock": c.drawArc(3, 3, 21, 21, 196, 330, false, paint); path(c, 2, 5, 3, 11, 8, 9); path(c, 12, 6, 12, 12, 16, 14); break;
                case "tag": path(c, 4, 3, 12, 3, 22, 13, 13, 22, 3, 12, 3, 4, 4, 3); c.drawCircle(8, 8, 1.5f, paint); break;
                case "chart": c.drawRoundRect(3, 13, 7, 21, 1, 1, paint); c.drawRoundRect(10, 8, 14, 21, 1, 1, paint); c.drawRoundRect(17, 3, 21, 21, 1, 1, paint); break;
                // Two quadratic curves form the eye outline; "eye-off" adds a diagonal slash
                // across it.
                case "eye": case "eye-off": Path eye = new Path(); eye.moveTo(2, 12); eye.quadTo(12, -1, 22, 12); eye.quadTo(12, 25, 2, 12); c.drawPath(eye, paint); c.drawCircle(12, 12, 3, paint); if (name.equals("eye-off")) path(c, 3, 3, 21, 21); break;
                case "wifi": c.drawArc(1, 6, 23, 27, 228, 84, false, paint); c.drawArc(5, 10, 19, 24, 225, 90, false, paint); c.drawArc(9, 14, 15, 20, 220, 100, false, paint); c.drawPoint(12, 20, paint); break;
                // The arc starts at -55° and sweeps 290°, ending at 235°, which leaves a 70° gap
                // centered on 270° (the top) for the vertical stroke.
                case "power": c.drawArc(4, 4, 20, 20, -55, 290, false, paint); path(c, 12, 2, 12, 11); break;
                case "plug": path(c, 8, 3, 8, 8, 5, 8, 5, 12, 9, 16, 12, 16, 12, 21); path(c, 16, 3, 16, 8, 19, 8, 19, 12, 15, 16, 12, 16); path(c, 8, 8, 16, 8); break;
                case "search": c.drawCircle(10, 10, 6, paint); path(c, 14.5f, 14.5f, 21, 21); break;
                case "filter": path(c, 3, 6, 21, 6); path(c, 6, 12, 18, 12); path(c, 9, 18, 15, 18); break;
                case "locate": path(c, 21, 3, 3, 10, 10, 14, 14, 21, 21, 3); break;
                default: c.drawCircle(12, 12, 8, paint);
            }
            c.restore();
        }
        private void box(Canvas c, float x, float y) { c.drawRoundRect(x, y, x + 7, y + 7, 1.3f, 1.3f, paint); }
        /**
         * p holds x, y pairs: the first pair moves the pen and each later pair draws a segment, so
         * at least one full pair is required.
         */
        private void path(Canvas c, float... p) { Path path = new Path(); path.moveTo(p[0], p[1]); for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]); c.drawPath(path, paint); }
        /**
         * Alpha is applied to the shared paint, so it persists across draws until changed again.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    static final class HeroRings extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas c) {
            // Empty bounds return early; otherwise RadialGradient would get a radius of zero,
            // which it rejects.
            Rect b = getBounds(); float w = b.width(), h = b.height(); if (w <= 0 || h <= 0) return;
            float x = w * 0.53f, y = h * 0.46f;
            // The ring color set below stays on the paint, and its alpha would scale the shader on
            // the next draw, so full alpha is restored first.
            paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
            // Fades from the tint to fully transparent at 48% of the width, and CLAMP keeps the
            // area beyond transparent.
            paint.setShader(new RadialGradient(x, y, w * 0.48f, 0x20087553, 0, Shader.TileMode.CLAMP));
            // The shader is cleared so the ring strokes below use the plain color.
            c.drawRect(b, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); paint.setColor(0x19087553);
            // With 400x300 bounds, maximum is 114 and the ring radii are 114, 130 and 146.
            float maximum = Math.min(h, w) * 0.38f;
            for (int i = 0; i < 3; i++) c.drawCircle(x, y, maximum + w * 0.04f * i, paint);
        }
        /**
         * Alpha and color filters are ignored, so the rings always draw at fixed colors.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    static final class HomeTexture extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas c) {
            Rect b = getBounds(); float w = b.width(), h = b.height(); if (w <= 0 || h <= 0) return;
            c.drawColor(0xfff2f2f7);
            // One glow comes from the top-right corner and one from the bottom-left corner.
            glow(c, w, 0f, w * 0.80f, 0x29087553, b);
            glow(c, 0f, h, w * 0.95f, 0x26087553, b);
            paint.setColor(0x28087553);
            // An 8x7 dot grid starting at 72% of the width and 10% of the height, spaced w/32
            // apart; at w = 320 the spacing is 10 and the radius is about 0.73.
            for (int y = 0; y < 7; y++) for (int x = 0; x < 8; x++)
                c.drawCircle(w * 0.72f + x * w / 32f, h * 0.10f + y * w / 32f, w / 440f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x12087553);
            // Three curves, each raised 5% of the width above the last, dip toward the middle and
            // rise at the right edge.
            for (int i = 0; i < 3; i++) { Path p = new Path(); float y0 = h * 0.92f - i * w * 0.05f; p.moveTo(0, y0); p.quadTo(w * 0.55f, y0 + h * 0.08f, w, y0 - h * 0.13f); c.drawPath(p, paint); }
            // Restores FILL because the paint is reused, and the next draw's glows and dots need
            // fill style.
            paint.setStyle(Paint.Style.FILL);
        }
        /**
         * Full alpha is set first, because the paint's alpha scales the shader and the dots and
         * curves leave theirs on the paint.
         */
        private void glow(Canvas c, float x, float y, float radius, int color, Rect b) { paint.setAlpha(255); paint.setShader(new RadialGradient(x, y, radius, color, 0, Shader.TileMode.CLAMP)); c.drawRect(b, paint); paint.setShader(null); }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        /**
         * Opaque, since drawColor covers the whole canvas first.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
