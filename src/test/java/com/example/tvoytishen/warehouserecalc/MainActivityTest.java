package com.example.tvoytishen.warehouserecalc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.stockService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    stockService stock;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stock = new stockService(Integer.getInteger("stock.port"), "stubs/stock.json");
        start();
    }

    @After
    public void tearDown() {
        stock.stop();
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    //ждём фоновые задачи и их onPostExecute, не дольше 10 секунд
    void await() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(getMainLooper()).isIdle()) return;
            Thread.sleep(10);
        }
        fail("фоновые задачи не закончились");
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void startShowsNotAuthorized() {
        assertEquals("Нет ячейки / Не авторизован", title());
        assertEquals("Авторизуйтесь", text(R.id.textViewInfo));
        assertEquals("0", text(R.id.textViewCurrentGoodCount));
        assertEquals("0", text(R.id.textViewAllGoodsCount));
        assertNotNull(((ListView) activity.findViewById(R.id.barcodesListView)).getAdapter());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_Send));
    }
}
