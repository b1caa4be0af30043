package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void runsEveryHalfSecondUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(runs::incrementAndGet);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs.get());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs.get());
    }
}
