/*
 * Checks an app's queue status and reports the outcome through one static Callback that must be
 * set first. check queries the server through XDTrafficControlHelper; if told to wait, it shows a
 * TrafficControlDialog that keeps polling, and within five seconds of a failure it opens that
 * dialog at once. Two static fields carry state between calls: isWaitingResult blocks overlapping
 * checks, and lastPending holds the time of the last failure.
 */
package com.xd.sdk.trafficcontrol;

import android.app.Activity;
import android.util.Log;

import com.xd.sdk.trafficcontrol.ui.TrafficControlDialog;

/**
 * SDK 接入类
 */

public class XDTrafficControl {
    /**
     * Milliseconds after a failure during which check skips the immediate query and goes straight
     * to the dialog.
     */
    private static final long MIN_PENDING_CHECK_INTERVAL = 5000;

    /**
     * Set once check passes validation and cleared by a result, failure or cancel; while it is
     * set, further check calls only log.
     */
    private static boolean isWaitingResult = false;
    private static Callback callback = null;

    /**
     * Time in milliseconds of the last failure, or -1 after a success; a cancel leaves it
     * unchanged.
     */
    private static long lastPending = -1;

    /**
     * SDK 进度回调接口
     */
    public interface Callback {
        /**
         * 排队成功
         */
        void onQueueingFinished();

        /**
         * 排队失败
         * @param message 失败原因
         */
        void onQueueingFailed(String message);

        /**
         * 放弃排队
         */
        void onQueueingCanceled();
    }

    /**
     * 检查排队状态
     * @param activity 上下文
     * @param appid 游戏 ID
     */
    public static void check(final Activity activity, final String appid) {
        // This is tested before the arguments, so a call made while waiting logs and returns
        // without throwing and without any callback.
        if (isWaitingResult) {
            Log.e(XDTrafficControl.class.getSimpleName(), "Still waiting for result.");
            return;
        }

        if (activity == null || appid == null || appid.equals("")) {
            throw new NullPointerException("Arguments can not be null.");
        }

        if (callback == null) {
            throw new NullPointerException("Callback must be set.");
        }

        isWaitingResult = true;

        // 游戏中弹框
        if (lastPending > 0 && Math.abs(lastPending - System.currentTimeMillis()) < MIN_PENDING_CHECK_INTERVAL) {
            // Example: a failure at T and a new check at T+3000 gives 3000 < 5000, so the dialog
            // opens with delay 0 and makes its first query 10 to 14 seconds later.
            TrafficControlDialog dialog = new TrafficControlDialog(activity, appid, 0, new TrafficControlDialog.Callback() {
                @Override
                public void onSucceed() {
                    // The user callback runs before isWaitingResult is cleared, so a check called
                    // from inside onQueueingFinished logs and returns.
                    callback.onQueueingFinished();
                    isWaitingResult = false;
                    lastPending = -1;
                }

                @Override
                public void onFailed(String message) {
                    isWaitingResult = false;
                    lastPending = System.currentTimeMillis();
                    callback.onQueueingFailed(message);
                }

                @Override
                public void onCanceled() {
                    callback.onQueueingCanceled();
                    isWaitingResult = false;
                }
            });

            dialog.show();
            return;
        }

        // The static callback field is read when a result arrives, so setCallback during a check
        // redirects that check's result.
        XDTrafficControlHelper.checkResult(activity, appid, new XDTrafficControlHelper.Callback() {
            @Override
            public void onSucceed() {
                callback.onQueueingFinished();

                lastPending = -1;
                isWaitingResult = false;
            }

            @Override
            public void onPending(long delay) {
                TrafficControlDialog dialog = new TrafficControlDialog(activity, appid, delay, new TrafficControlDialog.Callback() {
                    @Override
                    public void onSucceed() {
                        callback.onQueueingFinished();
                        isWaitingResult = false;
                        lastPending = -1;
                    }

                    @Override
                    public void onFailed(String message) {
                        isWaitingResult = false;
                        lastPending = System.currentTimeMillis();
                        callback.onQueueingFailed(message);
                    }

                    @Override
                    public void onCanceled() {
                        callback.onQueueingCanceled();
                        isWaitingResult = false;
                    }
                });

                dialog.show();
            }

            @Override
            public void onFailed(String message) {
                // Recorded before notifying, so a check called from inside onQueueingFailed
                // already sees the window and is not taken for one still waiting.
                lastPending = System.currentTimeMillis();
                isWaitingResult = false;

                callback.onQueueingFailed(message);
            }
        });
    }

    /**
     * 设置 SDK 进度回调
     */
    public static void setCallback(Callback callback) {
        XDTrafficControl.callback = callback;
    }
}
