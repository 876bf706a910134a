/*
 * Animates wind in chosen trees of the login art by cutting each tree region out as its own bitmap
 * and redrawing it through a warped mesh. The meshes are built only for artwork of the expected
 * size, since every region and canopy is given in that artwork's pixel coordinates. Each TreeMesh
 * precomputes per-vertex weights from its elliptical canopies and an edge fade, so a frame only
 * combines a few sine terms with them. Motion fades in during the first 0.4 s, and each patch is
 * drawn over its original position.
 */
package com.gardenex.community;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** Sways the login illustration's trees by warping a low-subdivision bitmap mesh, not by whole-tree rotation. */
final class LoginHeroFoliage {
    private static final int ART_WIDTH = 1440;
    private static final int ART_HEIGHT = 960;
    private static final int MESH_COLUMNS = 20;
    private static final int MESH_ROWS = 12;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final TreeMesh[] trees;

    LoginHeroFoliage(Bitmap artwork) {
        // Any other size, or no artwork, leaves an empty tree array, so draw paints nothing.
        if (artwork == null || artwork.getWidth() != ART_WIDTH || artwork.getHeight() != ART_HEIGHT) {
            trees = new TreeMesh[0];
            return;
        }
        trees = new TreeMesh[]{
                new TreeMesh(artwork, 0, 463, 261, 615, 0.30f,
                        new Canopy(67f, 500f, 92f, 29f, 7.5f),
                        new Canopy(147f, 529f, 66f, 27f, 9.5f),
                        new Canopy(198f, 557f, 44f, 24f, 9.5f)),
                new TreeMesh(artwork, 152, 609, 463, 743, 0.80f,
                        new Canopy(278f, 648f, 85f, 29f, 8.4f),
                        new Canopy(385f, 697f, 76f, 25f, 11.2f)),
                new TreeMesh(artwork, 1160, 380, 1354, 491, 1.50f,
                        new Canopy(1214f, 457f, 49f, 24f, 11f),
                        new Canopy(1252f, 428f, 59f, 25f, 8.9f),
                        new Canopy(1289f, 407f, 44f, 24f, 7f)),
                new TreeMesh(artwork, 695, 486, 755, 537, 2.00f,
                        new Canopy(723f, 510f, 30f, 17f, 2.9f))};
    }

    void draw(Canvas canvas, float seconds) {
        if (seconds <= 0f) return;
        // arrival ramps from 0 to 1 over the first 0.4 s; 0.2 s gives smoothStep(0.5) = 0.5, and
        // the early return keeps this input from going negative.
        float arrival = smoothStep(Math.min(1f, 2.5f * seconds));
        for (TreeMesh tree : trees) tree.draw(canvas, bitmapPaint, seconds, arrival);
    }

    private static final class TreeMesh {
        /**
         * A 20 x 12 grid has 21 x 13 = 273 vertices.
         */
        private static final int VERTEX_COUNT = (MESH_COLUMNS + 1) * (MESH_ROWS + 1);

        private final Bitmap patch;
        /**
         * Rest positions as x,y pairs in full-artwork coordinates, so the patch lands where it was
         * cut from.
         */
        private final float[] original = new float[VERTEX_COUNT * 2];
        private final float[] vertices = new float[VERTEX_COUNT * 2];
        /**
         * Per-vertex sway weight in pixels, split by a direction angle that varies across the
         * patch.
         */
        private final float[] windCos = new float[VERTEX_COUNT];
        private final float[] windSin = new float[VERTEX_COUNT];
        private final float phase;

        TreeMesh(Bitmap artwork, int left, int top, int right, int bottom, float phase, Canopy... canopies) {
            int width = right - left;
            int height = bottom - top;
            patch = Bitmap.createBitmap(artwork, left, top, width, height);
            this.phase = phase;
            int index = 0;
            for (int row = 0; row <= MESH_ROWS; row++) {
                float y = top + height * (row / (float) MESH_ROWS);
                float alongTree = row / (float) MESH_ROWS;
                for (int column = 0; column <= MESH_COLUMNS; column++, index++) {
                    float x = left + width * (column / (float) MESH_COLUMNS);
                    float localX = column / (float) MESH_COLUMNS;
                    int offset = index * 2;
                    original[offset] = x;
                    original[offset + 1] = y;

                    float foliageMask = 0f;
                    // Overlapping canopies take the strongest influence, not the sum; the edge
                    // fade then scales down any vertex closer than 1/8 of the patch to an edge,
                    // e.g. localX 0.0625 gives smoothStep(0.5) = 0.5.
                    for (Canopy canopy : canopies) foliageMask = Math.max(foliageMask, canopy.influence(x, y));
                    // Fade the displacement toward the patch edges so the mesh border stays in place.
                    foliageMask *= smoothStep(Math.min(1f,
                            Math.min(Math.min(localX, 1f - localX), Math.min(alongTree, 1f - alongTree)) * 8f));

                    // The angle turns 1.35 rad across the width and 0.30 rad down the height, so
                    // the canopy twists as it sways instead of shifting as one block.
                    double angle = localX * 1.35f + alongTree * 0.30f;
                    windCos[index] = foliageMask * (float) Math.cos(angle);
                    windSin[index] = foliageMask * (float) Math.sin(angle);
                }
            }
        }

        void draw(Canvas canvas, Paint paint, float seconds, float arrival) {
            float calmA = seconds * 1.95f + phase;
            float calmB = seconds * 4.90f + phase;
            // gust scales the sway between 71% and 100% over a slow 0.74 rad/s cycle, times
            // arrival.
            float gust = arrival * (0.71f + 0.29f * (float) Math.sin(seconds * 0.74f + phase));
            // Two sinusoids at 1.95 and 4.90 rad/s, weighted 0.87 and 0.13, drive the main sway;
            // the cross terms move y by a smaller amount.
            float horizontal = gust * (0.87f * (float) Math.sin(calmA) + 0.13f * (float) Math.sin(calmB));
            float depth = gust * (0.87f * (float) Math.cos(calmA) + 0.13f * (float) Math.cos(calmB));
            float crossDepth = gust * (0.22f * (float) Math.cos(calmA) + 0.07f * (float) Math.sin(calmB));
            float crossTip = gust * (0.22f * (float) Math.sin(calmA) + 0.07f * (float) Math.cos(calmB));

            for (int vertex = 0; vertex < VERTEX_COUNT; vertex++) {
                int offset = vertex * 2;
                // Each vertex moves by the wind terms rotated through its own angle: x gets
                // horizontal times cos minus depth times sin.
                vertices[offset] = original[offset] + horizontal * windCos[vertex] - depth * windSin[vertex];
                vertices[offset + 1] = original[offset + 1] + crossDepth * windCos[vertex] + crossTip * windSin[vertex];
            }
            // No per-vertex colors are passed; the patch is stretched over the moved 20 x 12 grid.
            canvas.drawBitmapMesh(patch, MESH_COLUMNS, MESH_ROWS, vertices, 0, null, 0, paint);
        }
    }

    private static final class Canopy {
        final float x;
        final float y;
        final float radiusX;
        final float radiusY;
        final float amplitude;

        Canopy(float x, float y, float radiusX, float radiusY, float amplitude) {
            this.x = x;
            this.y = y;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
            this.amplitude = amplitude;
        }

        float influence(float vertexX, float vertexY) {
            float dx = (vertexX - x) / radiusX;
            float dy = (vertexY - y) / radiusY;
            // Elliptical falloff: full amplitude at the center, 0 on and outside the ellipse; dx
            // 0.5, dy 0 gives 0.75, smoothed to 0.84375 of the amplitude.
            return amplitude * smoothStep(Math.max(0f, 1f - dx * dx - dy * dy));
        }
    }

    private static float smoothStep(float value) {
        // Does not clamp; every caller here passes a value already in [0, 1].
        return value * value * (3f - 2f * value);
    }
}
