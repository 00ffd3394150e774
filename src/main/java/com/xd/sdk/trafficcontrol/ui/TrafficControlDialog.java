/*
 * Shows a non-dismissable overlay on the owner activity that keeps asking the server whether the
 * queue has let the player in, and displays the latest expected wait. Polling runs through
 * TrafficControlHandler: CHECK_PENDING updates the text and schedules CHECK 10 to 14 seconds
 * later, and CHECK queries XDTrafficControlHelper and posts the outcome back as CHECK_SUCCEED,
 * CHECK_PENDING or CHECK_FAILED. A lifecycle listener pauses polling while the owner is paused and
 * restarts it on resume. Results are ignored once onStop has nulled the callback.
 */
package com.xd.sdk.trafficcontrol.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.sdk.trafficcontrol.XDTrafficControlHelper;
import com.xd.sdk.trafficcontrol.common.Utils;

import java.lang.ref.WeakReference;

/**
 * SDK 游戏过程中弹框类
 */

public class TrafficControlDialog extends Dialog {
    private static final String TAG = TrafficControlDialog.class.getSimpleName();

    /**
     * CHECK starts a server query and the other three carry its outcome; the obj of CHECK_PENDING
     * is the wait as a Long, and the obj of CHECK_FAILED is the message String.
     */
    static final int CHECK = 0;
    static final int CHECK_SUCCEED = 16;
    static final int CHECK_PENDING = 17;
    static final int CHECK_FAILED = 18;

    /**
     * SDK 弹窗进度回调接口
     */
    public interface Callback {
        /**
         * 排队成功
         */
        void onSucceed();

        /**
         * 排队失败
         */
        void onFailed(String message);

        /**
         * 退出排队
         */
        void onCanceled();
    }

    /**
     * This is the wait sent with the first CHECK_PENDING from onCreate; setWaitingText overwrites
     * it with each newer value.
     */
    private long delay = 0;

    String appid;
    Callback callback;

    /**
     * Registered application-wide in the constructor and removed in onStop.
     */
    ActivityLifecycleCallbacks activityLifecycleCallbacks;

    private TextView waiting;

    /**
     * Created with no Looper argument, so messages are handled on the thread that built the
     * dialog; it is package-visible because the static nested classes reach it through the dialog.
     */
    TrafficControlHandler handler;

    public TrafficControlDialog(Activity activity, String appid, long delay, Callback callback) {
        super(activity);

        // Needed before the registration below, because both the registration and the resume/pause
        // matching use getOwnerActivity.
        setOwnerActivity(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The window is fullscreen, transparent and undimmed, so only the rounded box below is
        // drawn over the activity.
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.0f);
        }

        // Together with the empty onBackPressed, this means only the close icon or a final result
        // closes the dialog.
        setCanceledOnTouchOutside(false);

        this.appid = appid;
        this.delay = delay;
        this.callback = callback;

        handler = new TrafficControlHandler(this);

        activityLifecycleCallbacks = new ActivityLifecycleCallbacks(this);
        getOwnerActivity().getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    // overwrite don't dismiss
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FrameLayout root = new FrameLayout(getContext());

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(layoutParams);

        final RelativeLayout content = new RelativeLayout(getContext());

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(Utils.dip2px(getContext(), 300), Utils.dip2px(getContext(), 200));
        contentParams.gravity = Gravity.CENTER;

        content.setLayoutParams(contentParams);

        // A 5 dp corner radius, repeated for the x and y of all four corners.
        int r = Utils.dip2px(getContext(), 5);
        float[] outerR = new float[] {r, r, r, r, r, r, r, r};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);

        ShapeDrawable drawable = new ShapeDrawable(rr);
        // Alpha 0xcc is 204 of 255, about 80% opaque black.
        drawable.getPaint().setColor(Color.argb(0xcc, 0, 0, 0));

        content.setBackground(drawable);

        // A zero-height view centred vertically; the title sits just above it and the wait text
        // just below, so the pair stays centred in the box.
        View center = new View(getContext());
        center.setId(View.generateViewId());

        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(getContext(), 0));

        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        center.setLayoutParams(centerParams);

        final TextView title = new TextView(getContext());
        title.setId(View.generateViewId());

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(getContext(), 20));
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        titleParams.addRule(RelativeLayout.ABOVE, center.getId());

        title.setLayoutParams(titleParams);
        title.setTextSize(12);
        title.setTextColor(Color.WHITE);
        title.setText("当前服务器人数已满，正在排队进入。");

        waiting = new TextView(getContext());

        RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(getContext(), 20));
        waitingParams.addRule(RelativeLayout.ALIGN_LEFT, title.getId());
        waitingParams.addRule(RelativeLayout.BELOW, center.getId());
        waiting.setLayoutParams(waitingParams);
        waiting.setTextSize(12);
        waiting.setTextColor(Color.WHITE);

        final ImageView close = new ImageView(getContext());

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 10), Utils.dip2px(getContext(), 10));
        close.setScaleType(ImageView.ScaleType.FIT_XY);
        close.setImageResource(Utils.getDrawable(getContext(), "xdsdk_close"));
        close.setColorFilter(Color.WHITE);

        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeParams.rightMargin = Utils.dip2px(getContext(), 10);
        closeParams.topMargin = Utils.dip2px(getContext(), 10);
        close.setLayoutParams(closeParams);

        content.addView(center);
        content.addView(title);
        content.addView(waiting);
        content.addView(close);

        root.addView(content);

        final View parent = (View) close.getParent();
        // Posted so the hit rect is read once the icon has been laid out; the rectangle then grows
        // by 30 px, not dp, on each side, and the parent forwards touches inside it to the icon.
        parent.post(new Runnable() {
            public void run() {
                Rect rect = new Rect();
                close.getHitRect(rect);

                rect.top -= 30;// increase top hit area
                rect.left -= 30;// increase left hit area
                rect.bottom += 30;// increase bottom hit area
                rect.right += 30;// increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , close));
            }
        });

        setContentView(root);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel goes out before dismiss, because dismiss leads to onStop, which
                // clears callback.
                if (callback != null) {
                    callback.onCanceled();
                }

                dismiss();
            }
        });

        // Starts the loop by showing the initial wait and scheduling the first query; a delay of 0
        // still schedules it.
        Message message = handler.obtainMessage(CHECK_PENDING, delay);
        handler.sendMessage(message);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // With callback null, every handler case that reports or reschedules does nothing, so a
        // server reply still in flight never reaches the caller.
        callback = null;

        // Passing null removes every queued message and Runnable of this handler.
        handler.removeCallbacksAndMessages(null);

        getOwnerActivity().getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    void setWaitingText(final long delay) {
        this.delay = delay;

        waiting.setText("预计等待时间：" + Utils.formatTime(delay));
    }

    /**
     * 游戏 Activity 生命周期监听
     */
    private static class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Held weakly so that the application-wide registration alone does not keep the dialog
         * reachable.
         */
        private final WeakReference<TrafficControlDialog> mRef;

        ActivityLifecycleCallbacks(TrafficControlDialog dialog) {
            mRef = new WeakReference<TrafficControlDialog>(dialog);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            TrafficControlDialog dialog = mRef.get();
            // Only the owner activity's events count; resuming shows a wait of 0 and schedules a
            // fresh query 10 to 14 seconds later.
            if (dialog != null && dialog.getOwnerActivity() == activity) {
                Message message = dialog.handler.obtainMessage(CHECK_PENDING, 0L);
                dialog.handler.sendMessage(message);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            TrafficControlDialog dialog = mRef.get();
            if (dialog != null && dialog.getOwnerActivity() == activity) {
                // Stops polling while the owner is paused, including any query that was scheduled
                // but not yet sent.
                dialog.handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    // 弱引用消息队列
    private static class TrafficControlHandler extends Handler {
        private final WeakReference<TrafficControlDialog> mRef;

        TrafficControlHandler(TrafficControlDialog dialog) {
            mRef = new WeakReference<TrafficControlDialog>(dialog);
        }

        public void handleMessage(Message msg) {
            final TrafficControlDialog dialog = mRef.get();
            // The dialog may already have been collected while messages are still queued.
            if (dialog == null) {
                return;
            }

            switch (msg.what) {
                case CHECK:
                    Log.e(TAG, "check");
                    // The helper's results are re-posted as messages rather than handled inline,
                    // so they run on this handler's thread and pass the callback checks below.
                    XDTrafficControlHelper.checkResult(dialog.getContext(), dialog.appid, new XDTrafficControlHelper.Callback() {
                        @Override
                        public void onSucceed() {
                            Message message = dialog.handler.obtainMessage(CHECK_SUCCEED);
                            dialog.handler.sendMessage(message);
                        }

                        @Override
                        public void onPending(long delay) {
                            Message message = dialog.handler.obtainMessage(CHECK_PENDING, delay);
                            dialog.handler.sendMessage(message);
                        }

                        @Override
                        public void onFailed(String message) {
                            Message msg = dialog.handler.obtainMessage(CHECK_FAILED, message);
                            dialog.handler.sendMessage(msg);
                        }
                    });
                    break;
                case CHECK_PENDING:
                    // Only the displayed text uses the server's delay; the next query always
                    // follows after (10 + 0..4) × 1000 ms, so a Math.random() of 0.7 gives
                    // (int)3.5 = 3 and a wait of 13000 ms.
                    if (dialog.callback != null) {
                        dialog.setWaitingText((Long) msg.obj);

                        Message message = dialog.handler.obtainMessage(CHECK);
                        dialog.handler.sendMessageDelayed(message, (10 + (int) (Math.random() * 5)) * 1000);
                    }
                    break;
                case CHECK_SUCCEED:
                    // Reports first, then dismisses, which stops polling through onStop.
                    if (dialog.callback != null) {
                        dialog.callback.onSucceed();
                        dialog.dismiss();
                    }
                    break;
                case CHECK_FAILED:
                    if (dialog.callback != null) {
                        dialog.callback.onFailed((String) msg.obj);
                        dialog.dismiss();
                    }
                default:
                    break;
            }
        }
    }
}
