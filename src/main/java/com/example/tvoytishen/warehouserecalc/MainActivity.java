/*
 * Runs a barcode-scanner inventory recount screen. Scans arrive as broadcasts and are routed by
 * the current stage: the first scan logs the user in, the next one picks a cell, and every later
 * scan adds a good to the top of the list. A local SQLite database holds the barcode catalogue,
 * the current scan list and the current user, cell and order values; these load in onCreate and
 * are rewritten on stop. Each server call is an AsyncTask that posts JSON with a Basic
 * Authorization header, then updates the shared fields and stage on the UI thread and refreshes
 * the screen through updateViews. The stage moves 0 → 1 → 2 → 3, returns to 1 on Clear and to 0 on
 * a successful cancel.
 */
package com.example.tvoytishen.warehouserecalc;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    //список результатов сканирования
    ArrayList<scanListItem> barcodeList;
    ListView barcodesListView;
    /**
     * The adapter wraps the same barcodeList instance, so any change to the list shows in the
     * ListView once notifyDataSetChanged is called.
     */
    myAdapter adapter;
    //информация о штрихкодах
    Map<String, barcodeInfo> barcodesInfo = new HashMap<>();
    //база данных
    DBHelper dbHelper;
    //текущий штрихкод
    public String currBarcode;
    //датаридж
    BroadcastReceiver br;
    /**
     * The receiver listens only for this action, and it reads the scanned text from the extra
     * com.symbol.datawedge.data_string.
     */
    public static final String BROADCAST_ACTION = "scan.rcv.message";
    //текстовые поля
    TextView textViewInfo;
    TextView textViewCurrentGoodCount;
    TextView textViewAllGoodsCount;
    //звук
    SoundPool sp;
    /**
     * Holds the sample ID that SoundPool.load returns in onCreate; playOk passes it to play.
     */
    int soundIdShot;

    //задача на получение всех штрихкодов
    public boolean isGetAllBarcodesTask = false;
    /**
     * Paging cursor for getAllBarcodesCountTask. It holds the last barcode of the page stored
     * before, and an empty string requests the catalogue from the start.
     */
    String lastBarcodeLoading = "";

    /**
     * Plays the loaded sample once, at full volume on both channels, at priority 0, with no loop
     * and at normal rate.
     */
    public void playOk() {
        sp.play(soundIdShot, 1f, 1f, 0, 0, 1f);
    }

    /**
     * Reports an error twice: as a notification and as a short Toast, so the message shows even
     * when notifications are blocked. The fixed ID 101 makes each new error replace the one
     * before, and the scan receiver cancels all notifications, so an old error is cleared by the
     * next scan.
     */
    public void sayErr(String err) {
        // The content intent wraps an Intent with no target. setAutoCancel below makes a tap
        // dismiss the notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder( this );

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка")
                .setContentText(err)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService( Context.NOTIFICATION_SERVICE );
        final int NOTIFY_ID = 101;
        Notification notification = builder.build();
        // OR-ing adds vibration and the default sound while keeping any defaults the builder
        // already set on the built notification.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notificationManager.notify(NOTIFY_ID, notification);

        //если нотификации запрещены.
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, err, duration);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows up to 5 streams at once, so the sounds of quick scans can overlap instead of
        // cutting each other off.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = sp.load(this, R.raw.shot, 1);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        dbHelper = new DBHelper(this);

        // onReceive of a receiver registered this way runs on the main thread. That lets
        // barcodeScanned change fields and views directly, and it is the same thread the AsyncTask
        // results arrive on.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This local variable hides the field of the same name. The field is set inside
                // barcodeScanned, and the tasks read it from there.
                String currBarcode = intent.getStringExtra("com.symbol.datawedge.data_string");
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
                notificationManager.cancelAll();
                barcodeScanned(currBarcode);
            }
        };

        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
        // The receiver is registered here and unregistered only in onDestroy, so scans are still
        // handled while the activity is stopped but not yet destroyed.
        registerReceiver(br, intentFilter);

        barcodesListView = findViewById(R.id.barcodesListView);
        barcodeList = new ArrayList<>();
        adapter = new myAdapter(this, barcodeList);
        barcodesListView.setAdapter(adapter);

        // The catalogue and the saved scan list load first and the settings last. updateViews must
        // wait until the three text views are found, because it writes to them.
        loadLocalBarcodes();
        loadScanList();
        loadSettings();

        // When curr_val has no row, loadSettings leaves these fields null. Replacing null with ""
        // lets updateViews, autorizeTask and saveSettings call equals and bindString without
        // throwing.
        if (cellguid==null) cellguid = "";
        if (orderguid==null) orderguid = "";
        if (userguid==null) userguid = "";
        if (cellname==null) cellname = "";
        if (ordername==null) ordername = "";
        if (username==null) username = "";

        // The stage always starts unauthorized, even when a cell and user were restored. The next
        // scan is treated as a login, and autorizeTask decides whether to resume the saved cell.
        stage = STAGE_0_NON_AUTHORIZED;

        textViewInfo = findViewById(R.id.textViewInfo);
        textViewCurrentGoodCount = findViewById(R.id.textViewCurrentGoodCount);
        textViewAllGoodsCount = findViewById(R.id.textViewAllGoodsCount);

        updateViews();
    }

    /**
     * Adds up count over every row. For example, rows with counts 1, 1 and 5 give 7, and an empty
     * list gives 0.
     */
    int getAllGoodsCount(ArrayList<scanListItem> inList)
    {
        int allGoodsCount = 0;
        for (int i=0; i<inList.size(); i++)
        {
            scanListItem item = inList.get(i);
            allGoodsCount+=item.count;
        }
        return allGoodsCount;
    }

    /**
     * Workflow stages held in the stage field. Only the guid and name fields are saved to
     * curr_val, never the stage itself.
     */
    final static int  STAGE_0_NON_AUTHORIZED = 0;
    final static int  STAGE_1_AUTHORIZED_NO_CELL = 1;
    final static int  STAGE_2_AUTHORIZED_CELL  = 2;
    final static int  STAGE_3_SENDED_NO_CLEAR = 3;

    /**
     * Sets the title and the three text fields from stage, then refreshes the list and scrolls to
     * the top, where the newest scan sits. Almost every change of state ends with a call here.
     */
    protected void updateViews()
    {
        switch(stage)
        {
            case STAGE_0_NON_AUTHORIZED:
                // cellname can be restored from curr_val before anyone logs in, so the title may
                // show a cell while the stage is still unauthorized.
                if (cellname.equals(""))
                    setTitle("Нет ячейки"+" / "+"Не авторизован");
                else
                    setTitle(cellname+" / "+"Не авторизован");
                textViewInfo.setText("Авторизуйтесь");
                textViewCurrentGoodCount.setText("0");
                textViewAllGoodsCount.setText("0");
                break;
            case STAGE_1_AUTHORIZED_NO_CELL:
                setTitle("Нет ячейки"+" / "+ username);
                textViewInfo.setText("Выберите ячейку");
                textViewCurrentGoodCount.setText("0");
                textViewAllGoodsCount.setText("0");
                break;
            case STAGE_2_AUTHORIZED_CELL:
                //если есть товары
                setTitle(cellname+" / "+ username);
                // Index 0 is the most recent scan, because barcodeScanned inserts there. So the
                // current-good line shows the last scanned item and the total adds up all rows.
                if (barcodeList.size()>0) {
                    textViewInfo.setText(barcodeList.get(0).good + " (" + barcodeList.get(0).goodkind+")");
                    textViewCurrentGoodCount.setText(Integer.toString(barcodeList.get(0).count));
                    textViewAllGoodsCount.setText(Integer.toString(getAllGoodsCount(barcodeList)));
                }
                else //если нет товаров
                {
                    textViewInfo.setText("Отсканируйте товар");
                    textViewCurrentGoodCount.setText("0");
                    textViewAllGoodsCount.setText("0");
                }
                break;
            case STAGE_3_SENDED_NO_CLEAR:
                //если есть товары
                setTitle("Отправлено"+" / "+cellname+" / "+ username);
                if (barcodeList.size()>0) {
                    textViewInfo.setText(barcodeList.get(0).good + " (" + barcodeList.get(0).goodkind + ")");
                    textViewCurrentGoodCount.setText(Integer.toString(barcodeList.get(0).count));
                    textViewAllGoodsCount.setText(Integer.toString(getAllGoodsCount(barcodeList)));
                }
                else //если нет товаров
                {
                    textViewInfo.setText("Отсканируйте товар");
                    textViewCurrentGoodCount.setText("0");
                    textViewAllGoodsCount.setText("0");
                }
                break;
        }
        adapter.notifyDataSetChanged();
        barcodesListView.invalidate();
        if (barcodeList.size()>0) {
            barcodesListView.smoothScrollToPosition(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Saves the list and settings before unregistering the receiver. The unregister pairs with
        // registerReceiver in onCreate.
        onStopActions();
        unregisterReceiver(br);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        onStopActions();
        super.onStop();
    }

    /**
     * Each saver deletes its whole table and writes it again, so calling this from both onStop and
     * onDestroy leaves the same contents.
     */
    void onStopActions()
    {
       //быстрая попытка сохранить  список
       saveScanList();
       saveSettings();
    }

    /**
     * When curr_val has several rows the last one read wins. When it has none, the fields keep
     * their current values.
     */
    protected void loadSettings()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        Cursor c = db.rawQuery("SELECT cellguid, orderguid, userguid, cellname, ordername, username FROM curr_val", null);
        if (c.moveToFirst()) {
            do {
                cellguid = c.getString(0);
                orderguid = c.getString(1);
                userguid = c.getString(2);
                cellname = c.getString(3);
                ordername = c.getString(4);
                username = c.getString(5);
             } while (c.moveToNext());
        }
        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Replaces curr_val with a single row. Only cellguid is tested for null. The other five are
     * bound as they are, and onCreate has already set every one of them to at least "" because
     * bindString rejects null.
     */
    protected void saveSettings()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from curr_val;");
        db.beginTransactionNonExclusive();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO  curr_val " +
                " ( cellguid, orderguid, userguid, cellname, ordername, username  ) " +
                "VALUES ( ? , ? , ? , ? , ? , ?)");

        if (cellguid!=null) {
            stmt.bindString(1, cellguid);
            stmt.bindString(2, orderguid);
            stmt.bindString(3, userguid);
            stmt.bindString(4, cellname);
            stmt.bindString(5, ordername);
            stmt.bindString(6, username);

            stmt.execute();
            stmt.clearBindings();

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        else
        {
            db.execSQL("delete from curr_val;");
        }

        db.close();
    }

    //загрузка штрихкодов из БД в память
    protected void loadLocalBarcodes()
    {
        // Fills the in-memory barcodesInfo map once at startup. barcodeScanned looks up every scan
        // in this map and never queries the table. Because barcode is the table's primary key,
        // each key gets exactly one entry.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        Cursor c = db.rawQuery("SELECT barcode, good, goodkind, guid FROM barcodes", null);
        if (c.moveToFirst()) {
            do {
                String barcode = c.getString(0);
                String good = c.getString(1);
                String goodkind = c.getString(2);
                String guid = c.getString(3);
                barcodesInfo.put(barcode, new barcodeInfo(barcode, good, goodkind, guid));
            } while (c.moveToNext());
        }
        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        playOk();
    }

    //список результатов сканирования
    protected void loadScanList()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        // Appends rows to barcodeList in the order the query returns them. It is called once, in
        // onCreate, on a freshly created empty list.
        Cursor c = db.rawQuery("SELECT barcode, guid, count, good, goodkind FROM scanlist", null);
        if (c.moveToFirst()) {
            do {
                String barcode = c.getString(0);
                String guid = c.getString(1);
                int cnt = c.getInt(2);
                String good = c.getString(3);
                String goodkind = c.getString(4);
                barcodeList.add(new scanListItem(barcode, guid, cnt, good, goodkind ));
            } while (c.moveToNext());
        }
        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    protected void saveScanList()
    {
        // The delete runs before the transaction starts, and then every row is inserted again.
        // scanlist has no key, so repeated barcodes stay as separate rows, one for each scan.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from scanlist;");
        db.beginTransactionNonExclusive();
        for(int i = 0; i < barcodeList.size(); i++) {
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO  scanlist " +
                    " ( barcode, guid, count, good, goodkind ) VALUES ( ? , ? , ? , ? , ? )");
            scanListItem sli = barcodeList.get(i);
            String barcode = sli.barcode;
            String guid = sli.guid;
            int count = sli.count;
            String good = sli.good;
            String goodkind = sli.goodkind;
            // good and goodkind cannot be null here, because barcodeScanned replaces null with ""
            // before adding an item. Apostrophes are stripped the same way as when the catalogue
            // is stored.
            good = good.replace("'", "");
            goodkind = goodkind.replace("'", "");
            stmt.bindString(1, barcode);
            stmt.bindString(2, guid);
            stmt.bindLong(3, count);
            stmt.bindString(4, good);
            stmt.bindString(5, goodkind);
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    //очистить список результатов сканирования
    protected void clearBarcodesList()
    {
        // Clears the list object the adapter holds, so the ListView empties. updateViews then
        // resets the counters for the current stage.
        barcodeList.clear();
        adapter.notifyDataSetChanged();
        barcodesListView.invalidate();
        updateViews();
    }

    //передать на сервер список
    protected void sendBarcodesList()
    {
        // A new task is built on every call because an AsyncTask instance can run only once.
        // Building it also copies barcodeList into sentList on the UI thread.
        postInvCellTask task = new postInvCellTask();
        task.execute();
    }

    protected void cancelInvCell()
    {
        // Same pattern as sendBarcodesList: a fresh task each time, whose result handler resets
        // all state when the server reports success.
        cancelInvCellTask task = new cancelInvCellTask();
        task.execute();
    }

    //начало меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that stay unhandled go on to the superclass. This includes Load Barcodes pressed
        // while a load is already running.
        boolean isHandled = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                isHandled = true;
                break;

            case R.id.action_CancelLastGood:
                // Removes only the newest scan, and only in stage 2. The item counts as handled
                // even when nothing was removed.
                if ((barcodeList.size()>0) && (stage == STAGE_2_AUTHORIZED_CELL)) {
                    barcodeList.remove(0);
                }
                isHandled = true;
                break;

            case R.id.action_LoadBarcodes:
                //если загрузка уже идет, пункт не обрабатывается
                if (!isGetAllBarcodesTask)
                {
                    // Resetting the cursor makes the paged load start again from the first
                    // barcode. Rows already stored are overwritten or kept, never deleted.
                    lastBarcodeLoading = "";
                    getAllBarcodesCountTask task = new getAllBarcodesCountTask();
                    task.execute();
                    isHandled = true;
                }
                break;

            case R.id.action_Send:
                // Sending is allowed only from stage 2. Success moves to stage 3, so a second send
                // is refused until Clear and a new cell.
                if ((stage == STAGE_2_AUTHORIZED_CELL)) {
                    sendBarcodesList();
                }
                else
                {
                    sayErr("нельзя отправить");
                }
                isHandled = true;
                break;

            case R.id.action_Clear:
                // Clear works only after a successful send. It keeps the user, drops the cell and
                // the list, and saves at once so that a restart does not restore the old cell. It
                // then asks for a new cell scan.
                if ((stage == STAGE_3_SENDED_NO_CLEAR)) {
                    cellname = "";
                    cellguid = "";
                    clearBarcodesList();
                    onStopActions();
                    stage = STAGE_1_AUTHORIZED_NO_CELL;
                }
                else
                {
                    sayErr("не отправлено, не очищаю");
                }
                isHandled = true;
                break;

            case R.id.action_SetGoodCount:
                if ((barcodeList.size()>0) && (stage == STAGE_2_AUTHORIZED_CELL))
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    LayoutInflater li = LayoutInflater.from(this);
                    View promptsView = li.inflate(R.layout.prompt, null);

                    alertDialogBuilder.setView(promptsView);

                    final EditText userInput = promptsView
                            .findViewById(R.id.input_text);
                    // The input starts with the count of the newest item, the row the dialog
                    // edits.
                    userInput.setText(Integer.toString(barcodeList.get(0).count));

                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            int newCount;
                                            try {
                                                // Input that is not a number closes the dialog with
                                                // no change. For example, "12" sets the count to 12,
                                                // while "abc", 0 or a negative number leave it as it
                                                // was.
                                                newCount = Integer.parseInt(userInput.getText().toString());
                                            } catch (NumberFormatException e) {
                                                return;
                                            }
                                            // The list is checked again because it may have
                                            // changed while the dialog was open.
                                            if ((barcodeList.size()>0) && (newCount>0))
                                            {
                                                barcodeList.get(0).count = newCount;
                                                updateViews();
                                            }
                                        }
                                    })
                            .setNegativeButton("Отмена",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                }
                else
                {
                    sayErr("сейчас нельзя изменять количество");
                }
                isHandled = true;
                break;

            case R.id.action_Cancel:
                //отмена
                cancelInvCellTask task = new cancelInvCellTask();
                task.execute();
                isHandled = true;
                break;
        }
        // Runs for every item, handled or not, so the screen always matches the state after a menu
        // action.
        updateViews();
        if (isHandled) return true;
        return super.onOptionsItemSelected(item);
    }
    //конец меню

    //действия при сканировании
    private void barcodeScanned(String barcode) {
        //здесь обработка для разных стадий
        currBarcode = barcode;
        // The field currBarcode is set first because the tasks read it in doInBackground rather
        // than taking it as a parameter. Stage 3 has no case here, so a scan after sending only
        // refreshes the views.
        switch(stage){
            case STAGE_1_AUTHORIZED_NO_CELL:
                //суем ячейку
                getInvCellTask task = new getInvCellTask();
                task.execute();
                break;

            case STAGE_0_NON_AUTHORIZED:
                //проверяем авторизацию
                autorizeTask aT  = new autorizeTask();
                aT.execute();
                break;

            case STAGE_2_AUTHORIZED_CELL:
                //добавляем штрихкод
                barcodeInfo item = barcodesInfo.get(barcode);
                if (item != null)
                {
                    String guid = item.guid;
                    String good = item.good;
                    String goodkind = item.goodkind;

                    if (guid == null) guid = "";
                    if (good == null) good = "";
                    if (goodkind == null) goodkind = "";

                    // Each scan adds a new row with count 1 at the top, even when that barcode is
                    // already in the list. Scanning one code three times gives three rows, which
                    // are sent as three separate entries.
                    barcodeList.add(0, new scanListItem(barcode, guid, 1, good, goodkind));
                    adapter.notifyDataSetChanged();
                    barcodesListView.invalidate();
                    barcodesListView.smoothScrollToPosition(0);
                    playOk();
                }
                else
                {
                    sayErr("штрихкод не найден");
                }
                break;
        }
        updateViews();
    }

    //адрес сервиса, по умолчанию боевой; свойство warehouserecalc.base_path указывает другой
    final static String  base_path =  System.getProperty("warehouserecalc.base_path", "http://warehouse.example:82/base.ut/hs/stock/");
    /**
     * Every task Base64-encodes this user:password pair with NO_WRAP, which adds no trailing
     * newline, into the Basic Authorization header.
     */
    final static String  user_password =  "USERNAME:PASSWORD";

    public String cellguid;
    public String orderguid;
    public String userguid;
    public String cellname;
    public String ordername;
    public String username;
    /**
     * Current workflow stage, always one of the STAGE_ constants. It is set only on the UI thread,
     * in menu handlers, barcodeScanned and task results.
     */
    public int stage;

    class DBHelper extends SQLiteOpenHelper {

        /**
         * Opens the database "myDB" at version 1 with the default cursor factory.
         */
        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "myDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // barcode is the primary key of barcodes, so INSERT OR REPLACE during a load
            // overwrites the stored row for a repeated barcode. scanlist and curr_val have no
            // keys, and their savers keep them correct by deleting everything before inserting.
            db.execSQL("create table if not exists barcodes (" + "barcode text primary key,"
                    + "good text,"  + "goodkind text," + "guid text" + ");");

            db.execSQL("create table if not exists scanlist (" + "barcode text ,"
                    + "guid text ,"  + "count int,"
                    + "good text,"  + "goodkind text" + ");");

            db.execSQL("create table if not exists curr_val (" + "cellguid text,"
                    + "orderguid text,"  + "userguid text,"
                    + "cellname text,"  + "ordername text,"  + "username text" + ");");
        }

        /**
         * Does nothing, so raising the version number passed to the constructor would not change
         * the existing tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }


    /**
     * Posts the order, cell and user guids together with the snapshot in sentList. Scans added
     * after the task was built are not included, although the same list is later cleared on Clear.
     */
    public class postInvCellTask extends AsyncTask<String, Void, String> {
        //копия списка берётся при создании задачи в потоке интерфейса, пока сканирование идёт дальше
        final ArrayList<scanListItem> sentList = new ArrayList<>(barcodeList);

        @Override
        protected String doInBackground(String... strings) {
            String s = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String url = base_path + "postInvCell";
                HttpPost httpPost = new HttpPost(url);
                String basicAuth = user_password;
                String basicAuthEncoded = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
                httpPost.setHeader("Authorization", "Basic " + basicAuthEncoded);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Приказ", orderguid);
                jsonObject.put("Ячейка", cellguid);
                jsonObject.put("Пользователь", userguid);
                JSONArray jsonArray = new JSONArray();
                // Builds one JSON entry per scan row, holding the good's guid and that row's
                // count. The barcode and the names are not sent.
                for(int i = 0; i < sentList.size(); i++) {
                    scanListItem sli = sentList.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("goodguid", sli.guid);
                    jo.put("Количество", sli.count);
                    jsonArray.put(jo);
                }
                jsonObject.put("Товары", jsonArray);
                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));
                BasicResponseHandler brh = new BasicResponseHandler();
                // BasicResponseHandler returns the body for a 2xx status and throws for a status
                // of 300 or higher. Any exception is swallowed and s stays "", which onPostExecute
                // reports as a connection error.
                s = httpClient.execute(httpPost, brh);
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                // An empty body means the request failed. A body that is not JSON, or has no
                // success key, goes to the catch below.
                if (result.equals("")) {
                    sayErr("Ошибка связи");
                    return;
                }
                //обработка
                JSONObject jo = new JSONObject(result);
                boolean success = jo.getBoolean("success");

                // Stage 3 blocks new scans, count edits and another send, and allows Clear.
                if (success) {
                    stage = STAGE_3_SENDED_NO_CLEAR;
                } else {
                    sayErr("Не получилось передать отсканированное");
                }
                updateViews();
                playOk();
            }
            catch (Exception e) {
                sayErr("Не получилось отправить результаты");
            }
        }
    }

    public class getInvCellTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String s = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String url = base_path + "getInvCell";
                HttpPost httpPost = new HttpPost(url);
                String basicAuth = user_password;
                String basicAuthEncoded = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
                httpPost.setHeader("Authorization", "Basic " + basicAuthEncoded);
                //обработаем
                JSONObject jsonObject = new JSONObject();
                // Sends the scanned cell barcode and the logged-in user's guid. The server answers
                // with the order and cell this user should count.
                jsonObject.put("cell", currBarcode);
                jsonObject.put("user", userguid);
                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));
                BasicResponseHandler brh = new BasicResponseHandler();
                s = httpClient.execute(httpPost, brh);
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Получение ячейки - ошибка связи");
                return;
            }
            //обработка
            //сообщение об ошибке, или неоконченная инвентаризация
            try {
                // A response with Error true shows ErrorDesc and keeps the stage, so the user can
                // scan another cell.
                JSONObject jo = new JSONObject(result);
                boolean isError = jo.getBoolean("Error");
                if (isError) {
                    String errorDesc = jo.getString("ErrorDesc");
                    sayErr("Получение ячейки - Error:" + errorDesc);
                } else {
                    orderguid = jo.getString("Приказ");
                    ordername = jo.getString("ПриказСтрока");
                    cellguid = jo.getString("cellguid");
                    cellname = jo.getString("cellname");
                    // All four order and cell fields are taken from the response before the stage
                    // becomes 2, so the values that later send and save use are set.
                    stage = STAGE_2_AUTHORIZED_CELL;
                    updateViews();
                    playOk();
                }
            } catch (Exception e) {
                sayErr("Получение ячейки - ошибка обработки");
            }
        }
    }

    public class autorizeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String s = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String url = base_path + "autorize";
                HttpPost httpPost = new HttpPost(url);
                String basicAuth = user_password;
                String basicAuthEncoded = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
                httpPost.setHeader("Authorization", "Basic " + basicAuthEncoded);
                //обработаем
                httpPost.setEntity(new ByteArrayEntity(currBarcode.getBytes("UTF-8")));
                BasicResponseHandler brh = new BasicResponseHandler();
                s =  httpClient.execute(httpPost, brh);
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Авторизация ошибка связи");
                return;
            }
            try {
                JSONObject jo = new JSONObject(result);
                boolean error = jo.getBoolean("Error");
                // All four keys are read before Error is tested, so a response missing any of them
                // goes to the catch even when it reports an error.
                String errorDes = jo.getString("ErrorDes");
                String usguid = jo.getString("userGuid");
                String usname = jo.getString("userName");


                if (error) {
                    sayErr("Авторизация - нет такого "+errorDes);
                } else {
                    //если не пустая ячейка
                    if (!cellguid.equals(""))
                    {
                        //если пользователь тот же, что и инвентаризировал
                        if (usguid.equals(userguid)) {
                            stage = STAGE_2_AUTHORIZED_CELL;
                            //не очищаем и не отсылаем, стоим
                            playOk();
                        }
                        else {
                            sayErr("Есть незаконченная инвентаризация от имени " + username);
                            stage = STAGE_0_NON_AUTHORIZED;
                        }
                    }
                    //если пустая ячейка
                    else
                    {
                        // This is the only branch that stores the new user's guid and name, and it
                        // does so only when no cell is open.
                        stage = STAGE_1_AUTHORIZED_NO_CELL;
                        userguid = usguid;
                        username = usname;
                        playOk();
                    }
                }
            } catch (Exception e) {
                sayErr("Авторизация ошибка обработки");
            }
            // Runs for every outcome, including errors and the catch, so the title and prompt
            // always match the stage.
            updateViews();
        }
    }

    /**
     * Loads the catalogue in pages. Each task asks for up to 5000 barcodes after
     * lastBarcodeLoading, stores them, and starts the next task until a page comes back empty. For
     * example, 11200 barcodes take four requests (5000, 5000, 1200, then 0), and the sound plays
     * after the last one.
     */
    public class getAllBarcodesCountTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the request, so the menu cannot start a second chain
            // while this one is running.
            isGetAllBarcodesTask = true;
        }

        @Override
        protected String doInBackground(String... strings) {
            String s = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String url = base_path + "getAllBarcodesCount";
                HttpPost httpPost = new HttpPost(url);
                String basicAuth = user_password;
                String basicAuthEncoded = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
                httpPost.setHeader("Authorization", "Basic " + basicAuthEncoded);
                //запрашиваем порцию штрихкодов после последнего загруженного
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("barcode", lastBarcodeLoading);
                // Page size. A page shorter than this still triggers one more request, and only an
                // empty page ends the chain.
                jsonObject.put("count", 5000);
                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));
                BasicResponseHandler brh = new BasicResponseHandler();
                s =  httpClient.execute(httpPost, brh);
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Загрузка базы штрихкодов ошибка связи");
                isGetAllBarcodesTask = false;
                return;
            }
            try {
                Type listType = new TypeToken<ArrayList<barcodeInfo>>(){}.getType();
                // Gson maps each JSON object to barcodeInfo by its field names. A body that is not
                // a JSON array throws and is reported through the catch.
                ArrayList<barcodeInfo> jsonBarcodesList = new Gson().fromJson(result, listType);

                //записываем в базу
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransactionNonExclusive();
                for (int i=0; i<jsonBarcodesList.size(); i++)
                {
                    SQLiteStatement stmt  = db.compileStatement("INSERT OR REPLACE INTO  barcodes " +
                            " ( barcode, good, goodkind, guid ) VALUES ( ?, ? , ? ,? )");
                    barcodeInfo barcodeItem = jsonBarcodesList.get(i);
                    String barcode = barcodeItem.barcode;
                    String good = barcodeItem.good;
                    String goodkind = barcodeItem.goodkind;
                    String guid = barcodeItem.guid;
                    if (guid == null) guid = "";
                    if (good == null) good = "";
                    if (goodkind == null) goodkind = "";
                    //strip
                    good = good.replace("'", "");
                    goodkind = goodkind.replace("'", "");

                    stmt.bindString(1, barcode);
                    stmt.bindString(2, good);
                    stmt.bindString(3, goodkind);
                    stmt.bindString(4, guid);

                    stmt.execute();
                    stmt.clearBindings();

                    //заполняем память
                    barcodesInfo.put(barcode, new barcodeInfo(barcode, good, goodkind, guid));

                    // Moves the cursor to the last barcode of this page, so the next request
                    // continues after it.
                    lastBarcodeLoading = barcode;

                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                //пустая порция - загрузка окончена, иначе запрашиваем следующую
                if ( jsonBarcodesList.size() == 0)
                {
                    playOk();
                }
                else
                {
                    // A fresh task is needed because an AsyncTask runs only once. Its onPreExecute
                    // sets the flag again, and the early return keeps the flag true between pages.
                    getAllBarcodesCountTask task = new getAllBarcodesCountTask();
                    task.execute();
                    //загрузка продолжается, флаг сбросит следующая задача
                    return;
                }

             } catch (Exception e) {
                sayErr("Загрузка базы штрихкодов ошибка обработки");
            }
            // Reached after the empty final page or after a processing error. Either way the menu
            // may start a new load.
            isGetAllBarcodesTask = false;
        }
    }




    //задача
    public class getAllBarcodesTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            isGetAllBarcodesTask = true;
        }

        @Override
        protected String doInBackground(String... strings) {
            String s = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String url = base_path + "getAllBarcodes";
                HttpGet httpGet = new HttpGet(url);
                String basicAuth = user_password;
                String basicAuthEncoded = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
                httpGet.setHeader("Authorization", "Basic " + basicAuthEncoded);
                BasicResponseHandler brh = new BasicResponseHandler();
                s =  httpClient.execute(httpGet, brh);
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Загрузка базы штрихкодов ошибка связи");
                isGetAllBarcodesTask = false;
                return;
            }
            try {
                Type listType = new TypeToken<ArrayList<barcodeInfo>>(){}.getType();
                ArrayList<barcodeInfo> jsonBarcodesList = new Gson().fromJson(result, listType);

                //записываем в базу
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The table is emptied before inserting, so the stored catalogue ends up as
                // exactly the set returned in this response.
                db.execSQL("delete from barcodes");
                db.beginTransactionNonExclusive();
                for (int i=0; i<jsonBarcodesList.size(); i++)
                {
                    SQLiteStatement stmt  = db.compileStatement("INSERT OR REPLACE INTO  barcodes " +
                            " ( barcode, good, goodkind, guid ) VALUES ( ?, ? , ? ,? )");
                    barcodeInfo barcodeItem = jsonBarcodesList.get(i);
                    String barcode = barcodeItem.barcode;
                    String good = barcodeItem.good;
                    String goodkind = barcodeItem.goodkind;
                    String guid = barcodeItem.guid;
                    if (guid == null) guid = "";
                    if (good == null) good = "";
                    if (goodkind == null) goodkind = "";
                    //strip
                    good = good.replace("'", "");
                    goodkind = goodkind.replace("'", "");

                    stmt.bindString(1, barcode);
                    stmt.bindString(2, good);
                    stmt.bindString(3, goodkind);
                    stmt.bindString(4, guid);

                    stmt.execute();
                    stmt.clearBindings();

                    //заполняем память
                    barcodesInfo.put(barcode, new barcodeInfo(barcode, good, goodkind, guid));
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                playOk();
            } catch (Exception e) {
                sayErr("Загрузка базы штрихкодов ошибка обработки");
            }
            // Cleared on both success and error, just as in the early return for an empty
            // response.
            isGetAllBarcodesTask = false;
        }
    }

    /**
     * Posts the order and cell guids to cancel the counting of the current cell.
     */
    public class cancelInvCellTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            String s = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String url = base_path + "cancelInvCell";
                HttpPost httpPost = new HttpPost(url);
                String basicAuth = user_password;
                String basicAuthEncoded = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
                httpPost.setHeader("Authorization", "Basic " + basicAuthEncoded);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Приказ", orderguid);
                jsonObject.put("Ячейка", cellguid);
                httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));
                BasicResponseHandler brh = new BasicResponseHandler();
                s =  httpClient.execute(httpPost, brh);
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("")) {
                sayErr("Ошибка отмены - нет связи");
                return;
            }

            //обработка
            try {
                JSONObject jo = new JSONObject(result);
                boolean success = jo.getBoolean("success");

                // On success everything is reset to empty strings, and onStopActions writes those
                // values and the emptied list to the database. A restart after a cancel then
                // restores no cell and no user.
                if (success) {
                    //сбрасываем всё и возвращаемся к авторизации
                    cellname = "";
                    cellguid = "";
                    username = "";
                    userguid = "";
                    ordername = "";
                    orderguid = "";
                    clearBarcodesList();
                    onStopActions();
                    stage = STAGE_0_NON_AUTHORIZED;
                }
                else
                {
                    sayErr("Не удалось отменить - на сервере");
                }
                updateViews();
                // Plays even when the server refused, because the refusal has already been
                // reported through sayErr.
                playOk();
            } catch (Exception e) {
                sayErr("Не удалось отменить - локально");
            }

        }
    }
}
