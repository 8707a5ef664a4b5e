/*
 * A SurfaceView that animates falling ribbon images on its own thread. On construction it reads
 * the display size and builds five items for each of the nine ribbon drawables, 45 in all.
 * surfaceCreated starts the render loop and surfaceDestroyed stops it and waits for it to end.
 * Each frame clears the surface to transparent, lets every item draw itself, then sleeps about 10
 * ms.
 */
package com.evnerex.wawaji_android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evnerex.wawaji_android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 掉落效果
 */
public class FallingView extends SurfaceView implements SurfaceHolder.Callback{

    private Context context;
    private AttributeSet attributes;
    private SurfaceHolder holder;
    /**
     * Volatile so the render thread sees the false written by surfaceDestroyed on another thread.
     */
    private volatile boolean running;
    private Thread renderThread;
    /**
     * Display size, not view size, and handed to every item.
     */
    private int screenWidth;
    private int screenHeight;
    private List<FallingItem> items;
    private static final int ribbonIds[] = new int[] { R.drawable.ribbon1, R.drawable.ribbon2,
            R.drawable.ribbon3, R.drawable.ribbon4, R.drawable.ribbon5, R.drawable.ribbon6,
            R.drawable.ribbon7, R.drawable.ribbon8, R.drawable.ribbon9 };
    public FallingView(Context context) {
        super(context);
        this.context = context;

        initView();
    }

    public FallingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attributes = attrs;

        initView();
    }
    private  void initView() {
        items = new ArrayList<FallingItem>();
        holder = getHolder();
        holder.addCallback(this);
        //获取屏幕尺寸
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //添加掉落物品
        for (int i = 0; i < ribbonIds.length; i++) {
            FallingItem item = new FallingItem.FallingItemBuilder(getResources().getDrawable(ribbonIds[i]))
                    .setSpeed(10, true).setSize(50, 50, true)
                    .setWind(10, true, true).build();
            // Five copies per drawable, so the nine ids yield 45 items.
            addItems(item, 5);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before starting the thread; surfaceDestroyed clears it and waits for the loop to end
        // after its current frame.
        running = true;
        renderThread = new Thread(new RenderLoop());
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        try {
            // Blocks until the loop finishes its current frame, since running is checked only
            // between frames.
            renderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //添加掉落元素
    public void addItems(FallingItem item, int cnt) {
        for (int i = 0; i < cnt; i++) {
            // Only the template's image is reused here; each new item gets it with the screen
            // dimensions.
            FallingItem fallingItem = new FallingItem(item.image, screenWidth, screenHeight);
            items.add(fallingItem);
        }
    }

    /**
     * Runs on renderThread until running turns false.
     */
    class RenderLoop implements Runnable {

        @Override
        public void run() {
            while (running) {
                // A null canvas means the surface is not available, so drawing is skipped but the
                // sleep still happens.
                Canvas canvas = holder.lockCanvas(null);
                if (canvas != null) {
                    try {
                        // Transparent clear with CLEAR mode wipes the previous frame so items
                        // leave no trails.
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        if (items.size() > 0) {
                            for (int i = 0; i < items.size(); i++) {
                                FallingItem item = items.get(i);
                                item.drawItem(canvas);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // In finally so the locked canvas is always posted and released, even if
                        // an item throws while drawing.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
