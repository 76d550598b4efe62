/*
 * Collects the APIs an app enables (item store, push) in a static set, then start() builds a
 * helper for each one and asks ComInit to load the campaign and ad configuration. For an instance
 * built from an Activity, a successful configuration load schedules a daemon Timer. loadConfigs
 * then starts each API, and each API that succeeds removes itself from the set. The timer task,
 * posted to a Handler, tells the registered listeners success once the set is empty, or failure
 * after 30 checks. Listeners live in a static map keyed by prefix and hash code, and each one that
 * is notified is removed. The usual call order is constructor, then on(...) and the optional
 * setters, then start(), and finish() to tear down.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import net.dravivan.sdk.entity.EntActiveItem;
import net.dravivan.sdk.entity.EntPurchaseItem;

/**
 * AppCloudのAPIを提供するメインクラス<br>
 * AppCloudのAPIを利用する場合は必須<br>
 */
public final class AppC
{
    /**
     * AppCloudの初期化が終了した際のコールバックを受け取るためのリスナー<br>
     */
    public static interface OnAppCStartedListener
    {
        /**
         * flg is true only when the reported Status is SUCCESS. INIT, LOADING and FAILURE all
         * arrive as false.
         */
        public void onAppCStarted(boolean flg);
    }

    /*
     * 各A.P.Iの事前準備完了時のリスナー
     */
    interface OnStartedListener
    {
        /**
         * Push.start and ItemStore.start report through this. loadConfigs removes the matching API
         * from sAPISet only when the status is SUCCESS.
         */
        void onStarted(Status status);
    }

    /*
     * 処理状況
     */
    enum Status
    {
        /**
         * INIT is the value clear() resets to. openItemStore refuses to open while the purchase
         * status is LOADING.
         */
        INIT,
        SUCCESS,
        FAILURE,
        LOADING
    }

    /**
     * 運用するAPI<br>
     */
    public enum API
    {
        /**
         * on(api) adds ITEM_STORE. PUSH is only taken by the three-argument on, which also stores
         * the activity class and icon.
         */
        ITEM_STORE,
        PUSH
    }

    /**
     * 利用するアイテム情報を登録する際に利用<br>
     */
    public class _ItemStore
    {
        /*
         * アイテム情報の登録
         */
        private void setActiveItems(String itemId, String... actives)
        {
            // Creates one EntActiveItem per active key, all with the same itemId. Nothing is
            // stored when itemId is empty or no keys are given.
            init();
            if (!TextUtils.isEmpty(itemId) && actives != null && actives.length != 0)
            {
                for (String akey : actives)
                {
                    EntActiveItem entActiveItem = new EntActiveItem(itemId, akey);
                    comPurchaseData.createActiveItem(mContext, entActiveItem);
                }
            }
        }

        /**
         * Loads items through comPurchaseData using mActivity. The listener's SUCCESS lets
         * loadConfigs drop ITEM_STORE from the pending set.
         */
        void start(final OnStartedListener listener)
        {
            init();
            comPurchaseData.loadItems(mActivity, listener);
        }

        /**
         * アイテムストアを開く際に利用<br>
         * アイテムの補充や、ストア上でのアイテム情報のアップデートの際に利用<br>
         */
        public void openItemStore()
        {
            init();
            // While the purchase status is LOADING the call does nothing. Otherwise the result
            // comes back to mActivity's onActivityResult under REQUEST_CODE_PURCHASE.
            if (comPurchaseData.sStatus != Status.LOADING)
            {
                Intent intent = new Intent(mActivity, AppCItemStoreActivity.class);
                mActivity.startActivityForResult(intent, REQUEST_CODE_PURCHASE);
            }
        }

        /**
         * アイテム数の加算をおこなった際に利用<br>
         * 
         * @param itemId
         *            加算対象のアイテムID
         * @param count
         *            加算数
         * @return 加算後のアイテム数です
         */
        public int addItemCount(String itemId, int count)
        {
            init();
            // Returns whatever count comPurchaseData reports after the addition.
            return comPurchaseData.addItemCount(mContext, itemId, count, true);
        }

        /**
         * アイテム数のセットをおこなった際に利用<br>
         * 
         * @param itemId
         *            セット対象のアイテムID
         * @param count
         *            セット数
         * @return セットされたアイテム数です
         */
        public int setItemCount(String itemId, int count)
        {
            init();
            return comPurchaseData.setItemCount(mContext, itemId, count, true);
        }

        /**
         * 指定したアイテムIDの所持数を取得します
         * 
         * @param itemId
         *            取得対象のアイテムID
         * @return アイテム数です
         */
        public int getItemCount(String itemId)
        {
            init();
            return comPurchaseData.getItemCount(mContext, itemId);
        }

        /**
         * 現在のアイテムデータをサーバーに送信します
         */
        public void sendItems()
        {
            init();
            comPurchaseData.sendItems(mContext);
        }

        /**
         * 指定したアイテム情報を取得します<br>
         * 
         * @param itemId
         *            対象のアイテムID
         * @return アイテム情報
         */
        public Item getItem(String itemId)
        {
            init();
            EntPurchaseItem entItem = comPurchaseData.getItem(mContext, itemId);
            // Never returns null: an unknown id yields an Item with key "", name "" and count 0.
            return (entItem == null) ? new Item(): new Item(entItem);
        }

        /**
         * 登録されている全てのアイテム情報を取得します
         * 
         * @return アイテム情報の配列
         */
        public ArrayList<Item> getItems()
        {
            init();
            ArrayList<Item> items = new ArrayList<Item>();
            ArrayList<EntPurchaseItem> entItems = comPurchaseData.getItems(mContext);
            // Each stored entity is copied into a public Item, keeping the order comPurchaseData
            // returns.
            for (EntPurchaseItem entItem : entItems)
            {
                items.add(new Item(entItem));
            }
            return items;
        }

        /**
         * Created lazily by init(). clear() sets it back to null so the next call recreates it and
         * sends items again.
         */
        private ComPurchaseData comPurchaseData;

        /*
         * 初回利用時にインスタンスを生成し、アイテムデータを送信します
         */
        private void init()
        {
            // Every public method calls this first. The first call creates the data object and
            // sends the current items to the server, and later calls skip both until clear() runs.
            if (comPurchaseData == null)
            {
                comPurchaseData = new ComPurchaseData();
                comPurchaseData.sendItems(mContext);
            }
        }

        /*
         * インスタンスの開放用です
         */
        void clear()
        {
            // Only drops the reference. Stored item data is left as it is.
            comPurchaseData = null;

        }

        /**
         * 利用するアイテムクラス
         */
        public class Item
        {
            /**
             * アイテムのkeyです
             */
            private String key = "";
            /**
             * アイテムの名称です
             */
            private String name = "";
            /**
             * アイテムの所持数です
             */
            private int count = 0;

            /*
             * コンストラクタ
             */
            Item()
            {

            }

            /**
             * Copies the three fields at construction, so later changes to entItem's fields do not
             * reach this Item.
             */
            Item(EntPurchaseItem entItem)
            {
                key = entItem.key;
                name = entItem.name;
                count = entItem.count;
            }

            /**
             * アイテムのkeyの取得
             * 
             * @return アイテムのkey
             */
            public String getKey()
            {
                return key;
            }

            /**
             * アイテムの名称の取得
             * 
             * @return アイテムの名称
             */
            public String getName()
            {
                return name;
            }

            /**
             * アイテムの所持数の取得
             * 
             * @return アイテムの所持数
             */
            public int getCount()
            {
                return count;
            }
        }

    }

    /**
     * Push通知を利用する際に利用
     */
    public final class _Push
    {
        /**
         * Created lazily by init(), and dropped by clear().
         */
        private ComPush comPush;

        void init()
        {
            if (comPush == null)
            {
                comPush = new ComPush();
            }
        }

        /**
         * Already registered means SUCCESS at once, and a missing notification id means FAILURE.
         * Otherwise a missing target activity and icon are filled in before registering. Example:
         * with no icon stored and neither "ic_launcher" nor "app_icon" found, iconId stays 0,
         * nothing is stored, and the listener gets FAILURE.
         */
        void start(final OnStartedListener listener)
        {
            init();
            if (isRegist())
            {
                listener.onStarted(Status.SUCCESS);

            }
            else
            {
                String gcmKey = ComPreference.getNotifId(mContext);
                if (TextUtils.isEmpty(gcmKey))
                {
                    listener.onStarted(Status.FAILURE);
                }
                else
                {
                    String targetName = ComPreference.getGCMActivity(mContext);
                    if (TextUtils.isEmpty(targetName))
                    {
                        // Defaults the activity opened from a notification to the class of the
                        // activity this instance was built with.
                        ComPreference.setGCMActivity(mContext, mActivity.getClass().getName());
                    }
                    int iconId = ComPreference.getGCMIconId(mContext);
                    if (iconId == 0)
                    {
                        iconId = AppCPushService.cnvIconId(mContext, "ic_launcher");
                        if (iconId == 0)
                        {
                            iconId = AppCPushService.cnvIconId(mContext, "app_icon");
                        }
                    }
                    // Only a non-zero id is stored, so a failed lookup never overwrites a stored
                    // value with 0.
                    if (iconId != 0)
                    {
                        ComPreference.setGCMIconId(mContext, iconId);
                    }

                    // Checks both values as stored in preferences, covering values set earlier
                    // through on(API, cls, iconId) as well as the defaults just written.
                    if (!TextUtils.isEmpty(ComPreference.getGCMActivity(mContext)) && ComPreference.getGCMIconId(mContext) != 0)
                    {
                        comPush.regist(mContext, gcmKey, listener);
                    }
                    else
                    {
                        listener.onStarted(Status.FAILURE);
                    }
                }
            }
        }

        /**
         * Push通知の解除時に利用
         */
        public void unregist()
        {
            // Clearing the id and writing status "0" makes isRegist() return false afterwards.
            init();
            comPush.unregist(mContext);
            ComPreference.setNotifId(mContext, null);
            ComPreference.setGCMStatus(mContext, "0");
        }

        /**
         * Push通知の登録状況の確認
         * 
         * @return 通知の登録状況
         */
        public boolean isRegist()
        {
            // True only when the stored status is exactly "1".
            return ComPreference.getGCMStatus(mContext).equals("1");
        }

        /**
         * 通知にて発送されたパラメータを取得する
         * 
         * @return デコード済みのパラメータ
         */
        public String getParam()
        {
            // Returns "" when no parameter is stored. A stored parameter is cleared before
            // decoding, so each one is returned at most once. If decoding throws, the result is
            // still "".
            String param = "";
            try
            {
                String encParam = ComPreference.getPushParam(mContext);

                if (TextUtils.isEmpty(encParam))
                {
                    param = "";
                }
                else
                {
                    ComPreference.clearPushParam(mContext);
                    // UTF-8 URL decoding: for example "a%20b+c" becomes "a b c".
                    param = URLDecoder.decode(encParam, "utf-8");
                }
            }
            catch (Exception e)
            {
            }
            return param;
        }

        /*
         * インスタンスの開放用です
         */
        void clear()
        {
            // Only drops the reference. Registration state in preferences is kept.
            comPush = null;

        }

    }

    /**
     * リクエストコード（アイテムストア）
     */
    public final static int REQUEST_CODE_PURCHASE = 33581;
    /*
     * リクエストコード（再認証）
     */
    final static int REQUEST_CODE_AUTH = 33582;

    public final static String KEY_PURCHASE_ITEM_ID = "item_id";

    final static String KEY_AUTH_RELOAD_FLG = "reload_flg";
    /**
     * Serialises start() across all instances, since create() and loadAd() touch shared static
     * state.
     */
    private static final Object _LOCK = new Object();

    /**
     * Activity-built and context-built instances register listeners under different prefixes, so a
     * ComInit result notifies only its own group. No key is stored with "all_"; in callListeners
     * it only means every entry.
     */
    private static final String _LISTENER_PREFIX_ALL = "all_";
    private static final String _LISTENER_PREFIX_ACTIVITY = "activity_";
    private static final String _LISTENER_PREFIX_CONTEXT = "context_";

    /**
     * Shared by all instances. checkLoadConfigs creates a new pair only while sConfigTimer is
     * null, so only one poll runs at a time.
     */
    private static CheckConfigTimerTask sCheckConfigTimerTask;
    private static Timer sConfigTimer;

    /**
     * Keys are prefix plus listener hash code. Entries are removed once their listener has been
     * called without throwing.
     */
    private static ConcurrentHashMap<String, OnAppCStartedListener> sOnAppCCloudStartedListenerMap = new ConcurrentHashMap<String, OnAppCStartedListener>();

    /**
     * Static, so onSplash on any instance affects all of them. It defaults to true.
     */
    static boolean mSplashFlg = true;

    private Activity mActivity;
    private Context mContext;
    /**
     * True only when built with an Activity. It decides whether a ComInit result starts the config
     * poll or goes straight to the listeners.
     */
    private boolean mExecConfigsFlg = false;

    /**
     * on() adds to this set, loadConfigs removes each API that starts with SUCCESS, and the timer
     * treats an empty set as completion.
     */
    private static EnumSet<API> sAPISet = EnumSet.noneOf(API.class);
    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class. Timer
     * results are posted here so listeners run on that thread, not on the Timer thread.
     */
    private static Handler sConfigHandler = new Handler();

    private ComInit mComInit;

    /**
     * Null until start() runs with PUSH enabled, and set back to null by finish().
     */
    public _Push Push;

    /**
     * Null until start() runs with ITEM_STORE enabled, and set back to null by finish().
     */
    public _ItemStore ItemStore;

    private AppC()
    {
    }

    /**
     * コンストラクタ<br>
     * リスナーを指定しない場合は利用<br>
     * アプリ起動画面（Activity）側にて、OnAppCStartedListenerの実装が必要<br>
     * 
     * @param activity アプリ起動画面（Activity）
     */
    public AppC(final Activity activity)
    {
        // If the activity does not implement OnAppCStartedListener the cast throws. The catch then
        // initialises without a listener.
        try
        {
            OnAppCStartedListener listener = (OnAppCStartedListener) activity;
            init(activity, activity.getApplicationContext(), listener);
        }
        catch (Exception e)
        {
            init(activity, activity.getApplicationContext(), null);
        }

    }

    /**
     * コンストラクタ<br>
     * 引数のリスナーは最初に指定するリスナーとなります<br>
     * 
     * @param activity アプリ起動画面（Activity）
     * @param listener AppCloudの初期化完了時のリスナー
     */
    public AppC(final Activity activity, OnAppCStartedListener listener)
    {
        // The listener is registered under the activity prefix. A listener already in the map with
        // the same hash code is not replaced.
        init(activity, activity.getApplicationContext(), listener);
    }

    /**
     * コンストラクタ<br>
     * Applicationクラスからの呼び出しの際に利用<br>
     * コンテキストを指定する場合には、自動的にリスナーを実装したActivityの呼び出しが禁止されます<br>
     * 
     * @param context AppCloudを導入するアプリケーションのApplicationクラスのコンテキスト
     * @param listener AppCloudの初期化完了時のリスナー
     */
    AppC(final Context context, OnAppCStartedListener listener)
    {
        // Without an Activity, mExecConfigsFlg is false. The ComInit result then goes directly to
        // context-prefixed listeners and no config poll runs.
        init(null, context, listener);
    }

    /*
     * コンストラクタ用の初期化メソッド
     */
    private void init(final Activity activity, final Context context, OnAppCStartedListener listener)
    {
        mContext = context;
        // Recreates the static set if it is null; the declaration normally initialises it.
        if (sAPISet == null)
        {
            sAPISet = EnumSet.noneOf(API.class);
        }

        if (sConfigHandler == null)
        {
            sConfigHandler = new Handler();
        }

        // mActivity is only assigned when an activity is given. Otherwise it keeps its current
        // value, which is null for a new instance.
        mExecConfigsFlg = (activity != null) ? true : false;
        if (mExecConfigsFlg)
        {
            mActivity = activity;
        }
        // Example: an activity-built instance whose listener hash code is 12345 registers under
        // "activity_12345".
        setListener((mExecConfigsFlg) ? _LISTENER_PREFIX_ACTIVITY: _LISTENER_PREFIX_CONTEXT, listener);
    }

    /**
     * 利用するAPIを設定します(Push以外)<br>
     * 
     * @param api 利用するAPI
     * @return A.P.Iの初期化用インスタンス
     */
    public AppC on(API api)
    {
        // EnumSet ignores duplicates, so repeated calls are harmless.
        sAPISet.add(api);
        return this;
    }

    /**
     * 利用するAPIを設定します（Pushのみ）<br>
     * 
     * @param api 利用するAPI
     * @param cls
     *            プッシュ通知タップ時に起動するActivityクラス<br>
     *            このクラスで起動時のintent情報の取得が可能
     * @param iconId 通知バーに表示されるアイコンのID <br>
     *            例）R.drawable.ic_launcher
     * @return A.P.Iの初期化用インスタンス
     */
    public AppC on(API api, final Class<? extends Activity> cls, int iconId)
    {
        // Any other API passed here is ignored, and this is still returned. For PUSH, the activity
        // class name and icon id are written to preferences before start().
        if (api == API.PUSH)
        {
            sAPISet.add(api);
            ComPreference.setGCMActivity(mContext, cls.getName());
            ComPreference.setGCMIconId(mContext, iconId);
        }
        return this;
    }

    /**
     * スプラッシュ画面を利用しない場合に利用<br>
     * 
     * @param flg スプラッシュ画面の利用有無
     * @return A.P.Iの初期化用インスタンス
     */
    public AppC onSplash(boolean flg)
    {
        mSplashFlg = flg;
        return this;
    }

    /**
     * 認証キーの設定<br>
     * 空の場合は設定しません<br>
     * 
     * @param key 認証キー
     * @return A.P.Iの初期化用インスタンス
     */
    public AppC setMediaKey(String key)
    {
        // A null or empty key leaves any stored key unchanged.
        if (!TextUtils.isEmpty(key))
        {
            ComPreference.setMediaKey(mContext, key);
        }
        return this;
    }

    /*
     * A.P.Iの初期化処理
     */
    private void create()
    {
        // Builds each helper only for enabled APIs, and only once per instance.
        if (AppC.sAPISet.contains(API.PUSH) && Push == null)
        {
            Push = new _Push();
        }
        if (AppC.sAPISet.contains(API.ITEM_STORE) && ItemStore == null)
        {
            ItemStore = new _ItemStore();
        }
    }

    /**
     * AppCloudの認証を行う処理です<br>
     * 各種A.P.Iの準備が終了後、最後に必ず呼び出すを行います<br>
     */
    public AppC start()
    {
        // create() runs before loadAd() so that Push and ItemStore exist by the time loadConfigs
        // reaches them.
        synchronized (_LOCK)
        {
            create();
            loadAd();
            return this;
        }
    }

    /**
     * お問い合わせキーを取得します<br>
     * 
     * @return お問い合わせキー
     */
    public String getInquiryKey()
    {
        return ComPreference.getInquiryKey(mContext);
    }

    /*
     * AppCloudのキャンペーン・広告設定情報の取得します。 既に設定済みでも実行されます。
     */
    private void loadAd()
    {
        // The ComInit and its callback are built once per instance, but loadConfig runs on every
        // start().
        if (mComInit == null)
        {
            mComInit = new ComInit(new ComInit.OnAppCCloudAdStartedListener()
            {
                @Override
                public void onFinished(Status status)
                {
                    // For activity-built instances, a FAILURE is reported straight to activity
                    // listeners. Any other status starts the API poll after 500 ms.
                    if (mExecConfigsFlg)
                    {
                        if (status == Status.FAILURE)
                        {
                            callListeners(_LISTENER_PREFIX_ACTIVITY, status);
                        }
                        else
                        {
                            checkLoadConfigs(500);
                        }
                    }
                    else
                    {
                        callListeners(_LISTENER_PREFIX_CONTEXT, status);
                    }
                }
            });
        }

        // Passes the Activity when there is one, otherwise the context.
        if (mActivity != null)
            mComInit.loadConfig(mActivity);
        else
            mComInit.loadConfig(mContext);
    }

    /**
     * AppC.startの呼び出し実行後から利用しない場合にはこのメソッドを呼びだし、AppCloudのA.P.Iインスタンスの開放を行います。<br>
     * 設定したリスナーなどの登録も解除するため、API利用時と同一インスタンスを再利用は可能ですが、start時に再度リスナーなどの登録が必要です。
     */
    public void finish()
    {
        try
        {
            // The teardown is handed to ComUtils.connThread as a Runnable. Exceptions from either
            // level are swallowed.
            ComUtils.connThread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        // The timer is cancelled first so a pending check cannot notify listeners
                        // during teardown.
                        cancelConfig();

                        sOnAppCCloudStartedListenerMap.clear();
                        ComInit.sStatus = null;
                        ComPurchaseData.sStatus = null;
                        if(Push != null)
                        {
                            Push.clear();
                        }
                        if(ItemStore != null)
                        {
                            // Sends the current items before the helper drops its data object.
                            ItemStore.sendItems();
                            ItemStore.clear();
                        }
                        if (sAPISet != null)
                        {
                            sAPISet.clear();
                        }
                        if (sOnAppCCloudStartedListenerMap != null)
                        {
                            sOnAppCCloudStartedListenerMap.clear();
                        }
                        
                        // After this, start() must be called again, with listeners registered
                        // again, before the APIs can be used.
                        Push = null;
                        ItemStore = null;
                        mActivity = null;
                        mContext = null;
                        mComInit = null;
                    } catch (Exception e2) {
                    }
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    /*
     * 各種ステータスの初期化とアイテムデータの削除
     */
    void clear()
    {
        try
        {
            if (Push != null)
            {
                Push.clear();
            }

            if (ItemStore != null)
            {
                ItemStore.sendItems();
                ItemStore.clear();
            }
            
            // Blocks the calling thread for three seconds before the statuses are reset.
            Thread.sleep(3000);
                
            ComInit.sStatus = Status.INIT;
            ComPush.sStatus = Status.INIT;
            ComPurchaseData.sStatus = Status.INIT;
            // A fresh ComPurchaseData is used to delete stored item data through mContext.
            new ComPurchaseData().removeItems(mContext);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * パスワード忘れ時に遷移に利用<br>
     */
    public void callRecoveryActivity()
    {
        try
        {
            // The result returns under REQUEST_CODE_AUTH. If mActivity is null the call throws and
            // the exception is swallowed, so nothing opens.
            Intent dialog = new Intent(mActivity, AppCRecoveryActivity.class);
            mActivity.startActivityForResult(dialog, AppC.REQUEST_CODE_AUTH);
        }
        catch (Exception e)
        {
        }
    }
    
    /*
     * 利用するAPIのConfig情報を取得し、
     * 完了状況をTimerで確認します<br>
     * @param biginTime 処理開始までの時間
     */
    private void checkLoadConfigs(long biginTime)
    {
        // The first check comes after biginTime ms, then one every 500 ms, and the APIs start
        // right after scheduling. Example: with 500 ms and 30 retries, failure is reported on the
        // 31st check, at about 500 + 30 × 500 = 15,500 ms.
        if (sConfigTimer == null)
        {
            sCheckConfigTimerTask = new CheckConfigTimerTask();
            // true makes the Timer thread a daemon, so it does not keep the process alive.
            sConfigTimer = new Timer(true);
            sConfigTimer.schedule(sCheckConfigTimerTask, biginTime, 500);
            loadConfigs();
        }
    }

    /*
     * Timerをキャンセルし、null設定を行います
     */
    private static synchronized void cancelConfig()
    {
        // Static and synchronized, so calls from the timer and from finish() do not overlap. The
        // null check makes repeated calls do nothing.
        if (sConfigTimer != null)
        {
            sConfigTimer.cancel();
            sConfigTimer = null;

            sCheckConfigTimerTask.cancel();
            sCheckConfigTimerTask = null;

        }
    }

    /*
     * リスナー登録用
     */
    private void setListener(String LISTENER_PREFIX_, OnAppCStartedListener listener)
    {
        if (listener != null)
        {
            // Listeners with equal hash codes under one prefix share a key, and only the first one
            // is kept.
            String key = LISTENER_PREFIX_ + listener.hashCode();
            if (!sOnAppCCloudStartedListenerMap.containsKey(key))
            {
                sOnAppCCloudStartedListenerMap.put(key, listener);
            }
        }
    }

    /*
     * リスナーコール用
     */
    void callListeners(String LISTENER_PREFIX_, Status status)
    {
        // Only SUCCESS maps to true. Every other status is delivered as false.
        boolean resultFlg = (status == Status.SUCCESS) ? true : false;
        boolean isAll = LISTENER_PREFIX_.equals(_LISTENER_PREFIX_ALL);

        ArrayList<String> keys = new ArrayList<String>();
        for (Map.Entry<String, OnAppCStartedListener> entrys : sOnAppCCloudStartedListenerMap.entrySet())
        {
            // With "all_" every entry matches; otherwise only keys starting with the given prefix
            // are called.
            if (isAll || entrys.getKey().startsWith(LISTENER_PREFIX_))
            {
                try
                {
                    entrys.getValue().onAppCStarted(resultFlg);
                    // Only listeners that return normally are queued for removal. One that throws
                    // stays registered and is called again next time.
                    keys.add(entrys.getKey());
                }
                catch (Exception e)
                {

                }
            }
        }
        // Removal happens after the loop so the map is not changed while its entries are being
        // iterated.
        for (String key : keys)
        {
            sOnAppCCloudStartedListenerMap.remove(key);
        }

    }

    /*
     * 利用する各種A.P.Iの事前準備のためのラッパーメソッド
     */
    private void loadConfigs()
    {
        try
        {
            // Nothing starts unless a user id is stored. In that case the enabled APIs stay in the
            // set and the timer reports failure after its retries.
            if (!TextUtils.isEmpty(ComPreference.getUserId(mContext)))
            {
                if (sAPISet.contains(API.PUSH))
                {
                    // Push is non-null here because start() ran create() before the poll was
                    // scheduled.
                    Push.start(new OnStartedListener() {

                        @Override
                        public void onStarted(Status configStatus)
                        {
                            if (configStatus == Status.SUCCESS)
                            {
                                // Removing the API is the signal the timer task watches for.
                                sAPISet.remove(API.PUSH);
                            }
                        }
                    });
                }
                if (sAPISet.contains(API.ITEM_STORE))
                {
                    ItemStore.start(new OnStartedListener() {

                        @Override
                        public void onStarted(Status configStatus)
                        {
                            if (configStatus == Status.SUCCESS)
                            {
                                sAPISet.remove(API.ITEM_STORE);
                            }
                        }
                    });
                }
            }
        } catch (Exception e)
        {
        }
    }

    /*
     * Configのロード完了状況確認用のTimer
     */
    final class CheckConfigTimerTask extends TimerTask
    {
        /**
         * Each new task starts from zero, because checkLoadConfigs creates a fresh task each time
         * it schedules.
         */
        private int retryCount = 0;

        private static final int RETRY_MAX_COUNT = 30;

        @Override
        public void run()
        {
            sConfigHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        // An empty set means every enabled API reported SUCCESS. All listeners are
                        // told true and the timer stops.
                        if (sAPISet.isEmpty())
                        {
                            sAPISet.clear();
                            cancelConfig();
                            callListeners(_LISTENER_PREFIX_ALL, Status.SUCCESS);
                        }
                        else
                        {
                            // Once 30 checks have passed with APIs still pending, the set is
                            // emptied, the timer stops and every listener is told false.
                            if (retryCount >= RETRY_MAX_COUNT)
                            {
                                sAPISet.clear();
                                cancelConfig();
                                callListeners(_LISTENER_PREFIX_ALL, Status.FAILURE);
                            }
                            else
                            {
                                retryCount++;
                            }
                        }
                    } catch (Exception e)
                    {
                        // Any exception during the check is reported to every listener as failure.
                        callListeners(_LISTENER_PREFIX_ALL, Status.FAILURE);
                    }
                }
            });
        }
    }
}
