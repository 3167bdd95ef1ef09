/*
 * Limits how fast messages are sent in one chat: recordSend() counts a send, and isProhibited()
 * reports the blocked flag. Sends are counted in a window that starts at the first send and lasts
 * six seconds. A third send in that window sets the flag and starts a Handler countdown, and the
 * end of the countdown resets the counters and the flag. Each event reaches the single Observer as
 * an int pair {type, value}: 0 means blocked, 1 means lifted, and 2 is a countdown tick with the
 * seconds left; value is -1 when there is none.
 */
package chat2;

import android.os.Handler;

import java.util.Observer;

/**
 * 当前条件下（即6秒内如果连续发送超过2条则用该类提示禁言）是否已经被禁言的检查类。
 *
 */
public class ProhibitionTracker {

    private String tag;

    public ProhibitionTracker(String tag) {
        this.tag = tag;
    }

    /**
     * 通知被禁言了。
     */
    private void notifyProhibited() {
        System.out.println("[" + tag + "]【禁言[检查]程序运行中】您已被禁言了，禁言自动启动程序马上启动！");

        if (this.listener != null) {
            // 第一个值表示事件类型，第二个值表示【禁言自动解禁程序运行中】的计时值（无则为-1）
            this.listener.update(null, new int[]{0, -1});
        }
    }

    private void notifyLifted() {
        System.out.println("[" + tag + "]【禁言[检查]程序运行中】禁言已经解除了！");

        if (this.listener != null) {
            // 第一个值表示事件类型，第二个值表示【禁言自动解禁程序运行中】的计时值（无则为-1）
            this.listener.update(null, new int[]{1, -1});
        }
    }

    /** 上次发送消息的时间戳（毫秒），0表示尚未发送 */
    private long lastSendTime = 0;
    /** 在检查时间窗口内累计发送的消息数 */
    private int accumulateCount = 0;

    /** 当前是否被禁言（isProhibit）： 标识当前是否遭遇到禁言中。 */
    private boolean prohibited = false;


    /** 接口：被禁言、解禁倒计时及解禁事件的通知用 */
    private Observer listener = null;


    /**
     * 当前条件下是否已经被禁言。
     *
     * @return true表示是，否则返回false。
     */
    public boolean isProhibited() {
        return prohibited;
    }

    protected void notifyCountdown(int v) {
        System.out.println("[" + tag + "]【禁言自动解禁程序运行中】当前解禁倒计时：" + v);

        if (this.listener != null) {
            // 第一个值表示事件类型，第二个值表示【禁言自动解禁程序运行中】的计时值
            this.listener.update(null, new int[]{2, v});
        }
    }


    /**
     * 设置监听接口。
     */
    public void setListener(Observer observer) {
        // Only one observer is held: a new one replaces the old one, and null turns events off.
        listener = observer;
    }

    /**
     * 记录一次发送并更新禁言标识。<br>
     */
    public void recordSend() {
        long currentTimestamp = System.currentTimeMillis();
        System.out.println("[" + tag + "]》》【禁言[检查]程序运行中】标识更新[前]，prohibit=" + prohibited + "" + ", lastSendTime=" + lastSendTime + ", currentTimestamp=" + currentTimestamp + ", 时间差：" + (currentTimestamp
                - lastSendTime) + ", accumulateCount=" + accumulateCount);

        // 如果是第一次发送消息，则直接更新标识
        if (lastSendTime == 0) {
            // Later sends in the window leave lastSendTime alone, so the six seconds are counted
            // from the window's first send, not from the latest one.
            lastSendTime = System.currentTimeMillis();
            accumulateCount = 1;
        }
        // 如果超出检查时间窗口，则重置标识
        else if (currentTimestamp - lastSendTime > 3000 * 2) {
            lastSendTime = System.currentTimeMillis();
            accumulateCount = 1;
            // 允许继续发送消息
            prohibited = false;
        }// 如果在检查时间窗口内，进行本次累加
        else {
            // 继续判断是否达到禁言阈值，如果是则标识为禁言状态为true
            if (currentTimestamp - lastSendTime <= 3000 * 2) {
                // For example, sends at 0 s and 2 s bring the count to 2, so a send at 4 s sets
                // the flag. Any further send in the same window does this again and starts another
                // countdown.
                if (accumulateCount >= 2) {
                    notifyProhibited();
                    prohibited = true;
                    // 如果被禁言了，设置它的解禁Handler
                    new CountdownHandler() {
                        @Override
                        protected void onFinished() {
                            System.out.println("[" + tag + "]【禁言自动解禁程序运行中】已经解禁了（交给界面处理之！！）....");

                            // 跟上面禁言代码对应
                            lastSendTime = 0;
                            accumulateCount = 0;

                            // 消息状态解禁
                            prohibited = false;

                            // 通知界面，解禁了，做相应处理
                            notifyLifted();
                        }
                    };
                } else {
                    ++accumulateCount;
                }
            }
        }
        System.out.println("[" + tag + "]》》【禁言[检查]程序运行中】标识更新[后]，prohibit=" + prohibited + "" + ", lastSendTime=" + lastSendTime + ", accumulateCount=" + accumulateCount);
    }

    /**
     * 禁言解禁倒计时的Handler，每秒倒数一次，结束后回调onFinished()。
     */
    abstract class CountdownHandler extends Handler {
        /**
         * Traced: the first tick fires one second after construction, the ticks report 29 down to
         * 0, and the tick after 0 calls onFinished about 31 seconds in.
         */
        private int remaining = 30; // 还剩多少秒才解除禁言
        private Runnable ticker = new Runnable() {
            public void run() {
                if (remaining > 0) {
                    --remaining;
                    notifyCountdown(remaining);
                    // 1秒后再次调度本任务
                    postDelayed(this, 1000);
                } else {
                    onFinished();
                }
            }
        };

        public CountdownHandler() {
            // 1秒后调度任务
            postDelayed(ticker, 1000);
        }

        /**
         * 倒计时结束后的回调函数。
         */
        protected abstract void onFinished();
    }
}
