/*
 * Robolectric tests drive MainActivity the way a user would, through scanner broadcasts and
 * toolbar menu items, against a stockService on the port given by the stock.port system property.
 * setUp starts that service, sends every AsyncTask to the real thread pool while counting
 * unfinished tasks in running, and then builds the activity. await pumps the main looper until
 * that counter is zero and the looper is idle. As a result, the scan, tap and setCount helpers
 * return only after the service calls and their results on the main thread have finished. The
 * tests check stages, toolbar titles, on-screen counters, toasts plus notifications for errors,
 * and what the service received.
 */
package com.example.tvoytishen.warehouserecalc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.stockService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    //из stubs/stock.json
    static final String IVANOV = "2000000000015";
    static final String PETROV = "2000000000022";
    static final String CELL = "3000000000011";
    static final String BOLT = "4600000000017";
    static final String NUT = "4600000000024";
    static final String TAPE = "4620000000011"; //без вида товара

    stockService stock;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Number of tasks submitted but not yet finished; await treats zero as "no background work
     * left".
     */
    final AtomicInteger running = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Integer.getInteger gives null when stock.port is not set, and unboxing it to int then
        // throws, so the build must define the property.
        stock = new stockService(Integer.getInteger("stock.port"), "stubs/stock.json");
        //задачи идут в фоне, как в приложении; считаем незаконченные
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The counter is raised on the submitting thread before execute, so await can never
            // see zero between submission and the task starting.
            running.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        start();
    }

    @After
    public void tearDown() {
        // Each setUp binds a new server to the same port, so the previous one must be stopped
        // first.
        stock.stop();
    }

    void start() {
        // setup() takes the activity through create, start and resume; workSurvivesRestart calls
        // start() again to get a fresh instance after destroying the old one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    //ждём фоновые задачи и их onPostExecute, не дольше 10 секунд
    void await() throws InterruptedException {
        // 1000 rounds of a 10 ms sleep give the time limit. Each round first runs whatever is
        // queued on the main looper, which may itself submit new tasks, and then checks again.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            // Both conditions are needed: a task may have finished with its result still queued on
            // the looper, or the looper may be idle while a task is still running.
            if (running.get() == 0 && shadowOf(getMainLooper()).isIdle()) return;
            Thread.sleep(10);
        }
        fail("фоновые задачи не закончились");
    }

    void scan(String barcode) throws InterruptedException {
        // After sending, await lets the activity handle the barcode and finish any service request
        // that the scan starts, before the caller asserts anything.
        activity.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION)
                .putExtra("com.symbol.datawedge.data_string", barcode));
        await();
    }

    void tap(int id) throws InterruptedException {
        // Goes through the activity's options-menu handling, as a real toolbar tap would.
        shadowOf(activity).clickMenuItem(id);
        await();
    }

    //авторизованы, ячейка взята, база штрихкодов загружена
    void inCell() throws InterruptedException {
        // Steps follow the stage order: barcode base first, then the badge (stage 1), then the
        // cell (stage 2), which the goods tests need.
        tap(R.id.action_LoadBarcodes);
        scan(IVANOV);
        scan(CELL);
    }

    void assertError(String text) {
        // Only the most recent toast is compared, so each error must be checked before another one
        // is raised.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // An error is expected twice over: as a toast and as notification 101, whose title, text
        // and icon must all match.
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101);
        assertEquals("Ошибка", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_error, n.icon);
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

    @Test
    public void badgeAuthorizes() throws Exception {
        scan(IVANOV);
        assertEquals(MainActivity.STAGE_1_AUTHORIZED_NO_CELL, activity.stage);
        assertEquals("Нет ячейки / Иванов И.И.", title());
        assertEquals("Выберите ячейку", text(R.id.textViewInfo));
    }

    @Test
    public void cellScanTakesCell() throws Exception {
        scan(IVANOV);
        scan(CELL);
        assertEquals(MainActivity.STAGE_2_AUTHORIZED_CELL, activity.stage);
        assertEquals("A-01-01 / Иванов И.И.", title());
        assertEquals("Отсканируйте товар", text(R.id.textViewInfo));
    }

    @Test
    public void loadBarcodesFillsBaseAndGoodsAreFound() throws Exception {
        inCell();
        assertEquals(0, ShadowToast.shownToastCount());
        // Reads the barcodes table through the activity's dbHelper, so this checks rows saved to
        // the database rather than only the in-memory list.
        assertEquals(5, DatabaseUtils.queryNumEntries(activity.dbHelper.getReadableDatabase(), "barcodes"));
        scan(BOLT);
        assertEquals("Болт М8х40 (Метизы)", text(R.id.textViewInfo));
        scan(TAPE);
        // TAPE has no kind, and the info line shows empty parentheses rather than the word null.
        assertEquals("Лента упаковочная ()", text(R.id.textViewInfo));
    }

    @Test
    public void sendPostsRowsToService() throws Exception {
        // Before login and a cell there is nothing to send, so Send is refused.
        tap(R.id.action_Send);
        assertError("нельзя отправить");
        inCell();
        scan(BOLT);
        // Scanning the same good twice gives two rows of 1 each in the posted JSON, not one row of
        // 2. The posted order is found by activity.orderguid, so the activity must keep the order
        // guid it got when the cell was taken.
        scan(BOLT);
        tap(R.id.action_Send);
        assertEquals(MainActivity.STAGE_3_SENDED_NO_CLEAR, activity.stage);
        assertEquals("Отправлено / A-01-01 / Иванов И.И.", title());
        assertEquals("[{\"goodguid\":\"e3b8a5c1-0001-4d7a-b6f2-000000000001\",\"Количество\":1},"
                + "{\"goodguid\":\"e3b8a5c1-0001-4d7a-b6f2-000000000001\",\"Количество\":1}]",
                stock.orders.get(activity.orderguid).goods.toString());
    }

    @Test
    public void cancelResetsToStart() throws Exception {
        // Without an open order, Cancel reports the service-side refusal.
        tap(R.id.action_Cancel);
        assertError("Не удалось отменить - на сервере");
        inCell();
        scan(BOLT);
        tap(R.id.action_Cancel);
        assertEquals(MainActivity.STAGE_0_NON_AUTHORIZED, activity.stage);
        assertEquals("Нет ячейки / Не авторизован", title());
        assertEquals(0, activity.barcodeList.size());
        // The order opened when the cell was scanned must be removed on the service, not only
        // reset in the app.
        assertTrue(stock.orders.isEmpty());
    }

    @Test
    public void serviceErrorsAreTold() throws Exception {
        // An unknown badge: the message joins the activity's prefix with the service's ErrorDes
        // text.
        scan("2999");
        assertError("Авторизация - нет такого пользователя 2999");
        // A later successful scan must clear the earlier error notification, so none remain.
        scan(IVANOV);
        assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // An unknown cell: this message carries the service's ErrorDesc after "Error:".
        scan("3999");
        assertError("Получение ячейки - Error:нет ячейки 3999");
        // With the server stopped, requests fail at the connection, which gives the separate
        // "ошибка связи" messages.
        stock.stop();
        scan(CELL);
        assertError("Получение ячейки - ошибка связи");
        tap(R.id.action_LoadBarcodes);
        assertError("Загрузка базы штрихкодов ошибка связи");
        //после ошибки связи загрузку можно повторить
        stock = new stockService(Integer.getInteger("stock.port"), "stubs/stock.json");
        tap(R.id.action_LoadBarcodes);
        // The second load fills barcodesInfo, so a failed load does not block a retry.
        assertEquals(5, activity.barcodesInfo.size());
    }

    @Test
    public void goodsScansCountOnTop() throws Exception {
        inCell();
        scan(BOLT);
        scan(NUT);
        // An unknown barcode is not added as a row (the list stays at 2), and the info line keeps
        // the last good that was found.
        scan("4699");
        assertError("штрихкод не найден");
        assertEquals(2, activity.barcodeList.size());
        assertEquals("Гайка М8 (Метизы)", text(R.id.textViewInfo));
        // The current counter is the last row's count (1). The total is the sum of all counts (1 +
        // 1 = 2), which is why setting 5 on the only row later shows 5 in both.
        assertEquals("1", text(R.id.textViewCurrentGoodCount));
        assertEquals("2", text(R.id.textViewAllGoodsCount));
        // Removing the last row puts the previous row back on top: BOLT, with a total of 1.
        tap(R.id.action_CancelLastGood);
        assertEquals(1, activity.barcodeList.size());
        assertEquals("Болт М8х40 (Метизы)", text(R.id.textViewInfo));
        assertEquals("1", text(R.id.textViewAllGoodsCount));
    }

    /**
     * Opens the count dialog, types into its input_text field and presses OK, then waits as the
     * other helpers do.
     */
    void setCount(String count) throws InterruptedException {
        tap(R.id.action_SetGoodCount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(count);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await();
    }

    @Test
    public void setGoodCountInDialog() throws Exception {
        tap(R.id.action_SetGoodCount);
        assertError("сейчас нельзя изменять количество");
        inCell();
        scan(BOLT);
        tap(R.id.action_SetGoodCount);
        // The dialog opens filled with the current row's count.
        assertEquals("1", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_text))
                .getText().toString());
        setCount("5");
        assertEquals("5", text(R.id.textViewCurrentGoodCount));
        assertEquals("5", text(R.id.textViewAllGoodsCount));
        // Empty input and zero are both ignored, so the count stays at 5.
        setCount("");
        setCount("0");
        assertEquals(5, activity.barcodeList.get(0).count);
    }

    @Test
    public void clearOnlyAfterSend() throws Exception {
        inCell();
        scan(BOLT);
        // Clear is refused until the rows have been sent.
        tap(R.id.action_Clear);
        assertError("не отправлено, не очищаю");
        tap(R.id.action_Send);
        tap(R.id.action_Clear);
        // After Clear the user stays logged in but the cell is dropped, so the app is back at
        // stage 1.
        assertEquals(MainActivity.STAGE_1_AUTHORIZED_NO_CELL, activity.stage);
        assertEquals("Нет ячейки / Иванов И.И.", title());
        assertEquals(0, activity.barcodeList.size());
    }

    @Test
    public void workSurvivesRestart() throws Exception {
        inCell();
        scan(BOLT);
        scan(NUT);
        // The activity is fully destroyed and rebuilt. The list and cell come back from storage,
        // but the user does not, as the title shows.
        controller.pause().stop().destroy();
        start();
        assertEquals("A-01-01 / Не авторизован", title());
        assertEquals(2, activity.barcodeList.size());
        // Unfinished work belongs to Иванов, so a different badge is refused and the stage stays
        // unauthorized.
        scan(PETROV);
        assertError("Есть незаконченная инвентаризация от имени Иванов И.И.");
        assertEquals(MainActivity.STAGE_0_NON_AUTHORIZED, activity.stage);
        // The same user resumes: the title and last good are restored, and a new scan adds to the
        // restored rows (2 + 1 = 3).
        scan(IVANOV);
        assertEquals("A-01-01 / Иванов И.И.", title());
        assertEquals("Гайка М8 (Метизы)", text(R.id.textViewInfo));
        scan(BOLT);
        assertEquals("3", text(R.id.textViewAllGoodsCount));
    }
}
