/*
 * Builds and maintains the app's news feed. Fixed-ID informational and promotional messages are
 * persisted through the repository. Month and day finance summaries are created as persisted
 * messages whose figures are stored as message parameters. Several dashboard messages live only in
 * static fields: the cost diagram, today's report, today's balance and the native ad.
 * getFeedMessages runs the init methods on a background thread, merges active repository messages
 * with the in-memory ones, closes expired messages and attaches their stored parameters. Public
 * update, insert and delete methods post work through execOnBackgroundThread and then notify
 * FEED_MESSAGE_OBSERVER_POOL, and each static message or map is guarded by its own lock object.
 */
package com.meldeza.pf.data.controller.plugins;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.meldeza.common.base.Date;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.feed.FeedMainCostDiagramMessage;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.feed.FeedMessageGoogleAdvert;
import com.meldeza.pf.app.feed.FeedMessageParam;
import com.meldeza.pf.app.feed.FeedTodayBalanceFinanceReportMessage;
import com.meldeza.pf.app.feed.FeedTodayFinanceReportMessage;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rx.Observable;
import rx.Single;

/**
 * All feed state below is static, so every instance, whichever constructor built it, reads and
 * updates the same in-memory messages and month map.
 */
public class FeedMessagePlugin extends AbsPlugin {
    /** Сообщение. Приветствие */
    public static final String FEED_MSG_WELCOME_ID = "00000000-0000-0000-0000-000000000001";
    /** Сообщение. Автоматическое резервное копирование */
    public static final String FEED_MSG_AUTO_BACKUP_ID = "00000000-0000-0000-0000-000000000002";
    /** Сообщение. Реклама таргетированная в Facebook */
    public static final String FEED_MSG_PROMO_POST_FB_ID =
            "00000000-0000-0000-0000-000000000003";
    /** Сообщение. Расскажи друзьям */
    public static final String FEED_MSG_SHARE_FRIENDS_ID =
            "00000000-0000-0000-0000-000000000004";
    /**
     * Сообщение. Личная финансовая помощь #1
     */

    public static final String FEED_MSG_DONATE1_ID = "00000000-0000-0000-0000-000000000005";

    /**
     * Сообщение. Финансовая помощь на дизайн иконок
     */

    public static final String FEED_MSG_DONATE_DESIGN_ICONS_ID =
            "00000000-0000-0000-0000-000000000006";

    /**
     * Сообщение. Рекомендация. Добавьте фотографию к персоне
     */
    public static final String FEED_MSG_ADVICE_SET_PERSON_PHOTO_ID =
            "00000000-0000-0000-0000-000000000007";

    /**
     * Сообщение. Реклама возврата кешбэка Tinkoff.
     */
    public static final String FEED_MSG_PROMO_TINKOFF_BACK_ID =
            "00000000-0000-0000-0000-000000000008";

    /**
     * Сообщение. Реклама приложения простых Excel-отчетов.
     */
    public static final String FEED_MSG_PROMO1_SIMPLE_EXCEL_REPORT_ID =
            "00000000-0000-0000-0000-000000000009";
    /**
     * Checked by initFeedMsg before creating the simple Excel report promotion, and closed again
     * by tryClosePromoSimpleExcelReportFeed.
     */
    public static final String FEED_MSG_PROMO2_SIMPLE_EXCEL_REPORT_ID =
            "00000000-0000-0000-0000-000000000011";
    /**
     * ID of the in-memory native ad message that refreshGoogleAdvert builds; the shown code never
     * writes this message to the repository.
     */
    public static final String FEED_MSG_GOOGLE_ADVERT_ID =
            "00000000-0000-0000-0000-000000000009";

    public static final String FEED_MSG_HELP_START_USE_APP_ID =
            "00000000-0000-0000-0000-000000000010";

    /**
     * ID of the pinned cost diagram message, which is rebuilt in memory and never inserted into
     * the repository by the shown code.
     */
    public static final String FEED_MSG_MAIN_COST_DIAGRAM_ID =
            "00000000-0000-0000-0000-000000001000";

    /** Сообщение. Финансовый отчет на сегодня */
    public static final String FEED_MSG_TODAY_REPORT_ID = "00000000-0000-0000-0000-000000001001";

    /** Сообщение. Баланс на сегодня */
    public static final String FEED_MSG_TODAY_BALANCE_REPORT_ID
                                                      = "00000000-0000-0000-0000-000000001002";

    /**
     * One day is 86,400,000 ms; getFeedMessages adds this duration to the creation time and
     * compares the sum with System.currentTimeMillis().
     */
    private static final long EXPIRED_AFTER_1_DAY = 1000L * 60L * 60L * 24L;// msec
    /**
     * Three days is 259,200,000 ms; this is the duration given to the welcome, auto backup and
     * share messages.
     */
    private static final long EXPIRED_AFTER_3_DAYS = EXPIRED_AFTER_1_DAY * 3L;// msec
    private static final long EXPIRED_AFTER_1_WEEK = EXPIRED_AFTER_1_DAY * 7L;// msec
    /**
     * A "month" here is 28 days, that is 2,419,200,000 ms, which fits easily in a long.
     */
    private static final long EXPIRED_AFTER_1_MONTH = EXPIRED_AFTER_1_DAY * 28L;// msec

    /** фиктивная переменная для синхронизации доступа к сообщение категории finance */
    private static final Object UPD_MAIN_COST_DIAGRAM_MARKER = new Object();

    /**
     * Created lazily by initMainCostDiagramMessage and refilled by updMainCostFeedMessageInner;
     * read and written only under UPD_MAIN_COST_DIAGRAM_MARKER, except for the null checks in the
     * notify lambdas.
     */
    private static FeedMainCostDiagramMessage mainCostDiagramMessage;

    /** фиктивная переменная для синхронизации доступа к сообщение категории finance */
    private static final Object UPD_DAY_REPORT_MARKER = new Object();

    /** фиктивная переменная для синхронизации доступа к сообщение категории finance */
    private static final Object UPD_MONTH_REPORT_MARKER = new Object();

    /** фиктивная переменная для синхронизации доступа к сообщение категории finance */
    private static final Object UPD_TODAY_REPORT_MARKER = new Object();

    /**
     * Stays null until getFeedMessages has run initTodayFinanceReport, so updFinanceDayReport
     * skips its notification until then.
     */
    private static FeedTodayFinanceReportMessage todayFinanceReportMessage;

    /** фиктивная переменная для синхронизации доступа к сообщение категории finance */
    private static final Object UPD_TODAY_BALANCE_REPORT_MARKER = new Object();

    /**
     * Created only when the feed_inc_today_balance resource is true; otherwise it stays null and
     * its update is skipped.
     */
    private static FeedTodayBalanceFinanceReportMessage todayBalanceFinanceReportMessage;

    /**
     * Мапа сообщений "Итоги месяца"
     */
    private static final Map<Date, FeedMessage> monthReportMessageMap = new HashMap<>();

    /**
     * Created when the first native ad arrives in refreshGoogleAdvert; it has no lock and is
     * touched from the ad loader callback.
     */
    private static FeedMessageGoogleAdvert googleAdvertMessage;

    /**
     * @param newParams объект параметров для инициализации полей объекта.
     */
    public FeedMessagePlugin(ContentControllerParams newParams) {
        super(newParams);
    }

    /**
     * Like the other constructors, this hands everything to AbsPlugin; the plugin needs
     * mContentControllerParams, which the base class fills in.
     */
    public FeedMessagePlugin(MainContentController newController) {
        super(newController);
    }

    public FeedMessagePlugin(AbsPlugin plugin) {
        super(plugin);
    }

    /**
     * Номера версий репозитория. Константный номер версии. Если версия репозитория меньше заданной,
     * то работа с сообщениями ленты не разрешена. Отбрасываем обработку операций.
     */
    private int VALID_REPO_VERSION = 3;

    /**
     * Each block looks up a message by its fixed ID, inserts it if missing, and otherwise
     * refreshes or closes it. This keeps repeated calls from creating duplicates. hasNewFeedMsg
     * collects whether anything was inserted, so the observers are notified at most once per call.
     */
    private void initFeedMsg() {
        final Context context = this.mContentControllerParams.getContext();
        final HelpPreferences helpPreferences = new HelpPreferences(context);
        boolean hasNewFeedMsg = false;
        FeedMessage message;
        IRepository repo = mContentControllerParams.getRepository();

        // Приветствие при запуске приложения
        final UUID welcomeMsgId = UUID.fromString(FEED_MSG_WELCOME_ID);
        // Период жизни сообщения: 3 дня с даты формирования сообщения
        if ((message = repo.getFeedMessage(welcomeMsgId)) == null) {
            // Created only while no row with this ID exists. Later calls leave it untouched, so
            // its 3-day life is never restarted.
            message = new FeedMessage(welcomeMsgId,
                    "Welcome",
                    "Welcome",
                    3);
            message.setExpired(EXPIRED_AFTER_3_DAYS);
            repo.insFeedMessage(message);
            hasNewFeedMsg = true;
        }

        // Автоматическое резервное копирование
        final UUID autoBackupId = UUID.fromString(FEED_MSG_AUTO_BACKUP_ID);
        // Дата сообщения: дата формирования или переформирования
        message = repo.getFeedMessage(autoBackupId);
        // A missing message is created with an action that opens the backup screen.
        if (message == null) {
            message = new FeedMessage(
                    autoBackupId,
                    context.getString(R.string.feed_msg_auto_backup_title),
                    context.getString(R.string.feed_msg_auto_backup_message),
                    "OpenBackupFragment",
                    context.getString(R.string.feed_msg_auto_backup_action)
            );
            message.setExpired(EXPIRED_AFTER_3_DAYS);
            repo.insFeedMessage(message);
            hasNewFeedMsg = true;
        } else if (!message.isClosed()) {
            // While the message is still open, its date is moved to today on every feed load.
            message.setDate(Date.today());
            repo.updFeedMessage(message);
        }

        // Расскажи друзьям о приложении
        final UUID shareFriendsMsgId = UUID.fromString(FEED_MSG_SHARE_FRIENDS_ID);
        if ((message = repo.getFeedMessage(shareFriendsMsgId)) == null) {
            message = new FeedMessage(
                    shareFriendsMsgId,
                    "Share with friends",
                    "Share with friends",
                    4
            );
            message.setExpired(EXPIRED_AFTER_3_DAYS);
            repo.insFeedMessage(message);
            hasNewFeedMsg = true;
        } else if (!message.isClosed()) {
            // Only the duration is re-applied here. getFeedMessages measures expiry from
            // getCreated, so this line does not change the creation time it counts from.
            message.setExpired(EXPIRED_AFTER_3_DAYS);
            repo.updFeedMessage(message);
        }

        // Промо-сообщение показываем, только если нужна подписка и она не активна
        boolean facebookPostPromoActive = false;
        // This one BillingPlugin is used twice: for the subscription check and, further down, for
        // the Excel report app name.
        BillingPlugin billingPlugin = new BillingPlugin(me);
        // The non-short-circuit & evaluates both sides, so hasActiveSubscription is called even
        // when the build needs no subscription.
        if (context.getResources().getBoolean(R.bool.need_app_subscription)
                & !billingPlugin.hasActiveSubscription()) {
            facebookPostPromoActive = true;
        }


        // Сообщение: таргетированная реклама в Facebook
        // Дата сообщения: дата формирования или переформирования
        // активного периода акции (30 дней)

        if (facebookPostPromoActive) {

            final UUID promotPostFbMsgId = UUID.fromString(FEED_MSG_PROMO_POST_FB_ID);

            // Inserted once and never refreshed afterwards. Once the promotion exists, it stays
            // even if the subscription becomes active later.
            if ((message = repo.getFeedMessage(promotPostFbMsgId)) == null) {

                message = new FeedMessage(
                        promotPostFbMsgId,
                        context.getString(R.string.feed_msg_promo_post_fb_title),
                        context.getString(
                                R.string.feed_msg_promo_post_fb_message,
                                "30"
                        ),
                        "FacebookPost",
                        context.getString(R.string.feed_msg_promo_post_fb_action)
                );

                // Делаем сообщение незакрепленным
                message.setPinned(false);

                repo.insFeedMessage(message);
                // Отдельно закрепляем идентификатор сообщения и количество дней
                // в параметрах. При клике мы воспользуемся
                repo.setFeedMessageParam(promotPostFbMsgId,
                        "BusParamUuid",
                        promotPostFbMsgId.toString());
                repo.setFeedMessageParam(promotPostFbMsgId,
                        "days",
                        "30");
                hasNewFeedMsg = true;
            }

        }


        // Закрываем устаревшие сообщения с предложением поддержать разработку
        message = repo.getFeedMessage(UUID.fromString(FEED_MSG_DONATE1_ID));
        // The donation messages are never created here; this block only closes any that are still
        // open, so after one run both stay closed.
        if ((message != null) && (!message.isClosed())) {
            message.closeNow();
            repo.updFeedMessage(message);
        }

        message = repo.getFeedMessage(UUID.fromString(FEED_MSG_DONATE_DESIGN_ICONS_ID));
        if ((message != null) && (!message.isClosed())) {
            message.closeNow();
            repo.updFeedMessage(message);
        }


        // Советуем добавить фотографию к персоне
        final UUID setPersonPhotoMsgId = UUID.fromString(FEED_MSG_ADVICE_SET_PERSON_PHOTO_ID);
        // The tip is postponed by a counter in HelpPreferences. While getPersonPhotoHelpReq
        // returns below 3, the counter is bumped instead. Once it reports 3 or more, the message
        // is created and expires one day after creation.
        if ((message = repo.getFeedMessage(setPersonPhotoMsgId)) == null) {
            if (helpPreferences.getPersonPhotoHelpReq() < 3) {
                helpPreferences.reqPersonPhotoHelpInc();
            } else {
                message = new FeedMessage(
                        setPersonPhotoMsgId,
                        "Set person photo",
                        "Set person photo",
                        9
                );
                message.setExpired(EXPIRED_AFTER_1_DAY);
                repo.insFeedMessage(message);
                hasNewFeedMsg = true;
            }
        }


        // Реклама нового приложения
        if (context.getResources().getBoolean(R.bool.inc_in_build_menu_simple_excel_report)) {

            // Проверяем, есть ли уже сообщение
            message = repo.getFeedMessage(UUID.fromString(FEED_MSG_PROMO2_SIMPLE_EXCEL_REPORT_ID));
            // Only the PROMO2 ID is checked, so the promotion is created once and never
            // re-created.
            if (message == null) {

                Date firstTransactDate = repo.getFirstTransactDate();
                // Requires a first transaction older than one month. For example, if today is the
                // 15th, the first transaction must be before the 15th of the previous month; a
                // null date means no transactions, and nothing is created.
                if ((firstTransactDate != null)
                        && firstTransactDate.before(Date.today().addMonth(-1))) {

                    final UUID promoSimpleExcelReportMsgId = UUID.fromString(
                            FEED_MSG_PROMO2_SIMPLE_EXCEL_REPORT_ID);

                    message = new FeedMessage(
                            promoSimpleExcelReportMsgId,
                            "",
                            "",
                            12
                    );

                    // The message is inserted before its parameter is set because the parameter is
                    // keyed by the message ID.
                    repo.insFeedMessage(message);

                    // The same name is stored both as the message's in_app parameter and as the
                    // global EXCEL_REPORT_IN_APP_NAME string parameter.
                    String appToSyncName = billingPlugin.getSimpleExcelReportAppInSync();
                    // Имя приложения сохраняем в параметре сообщения in_app
                    // и в параметре EXCEL_REPORT_IN_APP_NAME
                    repo.setFeedMessageParam(
                            promoSimpleExcelReportMsgId,
                            "in_app",
                            appToSyncName);
                    repo.setStringParameter(
                            "EXCEL_REPORT_IN_APP_NAME",
                            appToSyncName);

                }

            }

        }

        // This path does not set hasNewFeedMsg when the Excel promotion is inserted, so that
        // insert alone does not trigger a notification.
        if (hasNewFeedMsg) {
            notifyReceivedMessage();
        }

    }


    /**
     * Загружает сообщения "Итоги месяца" и создает сообщение за прошлый месяц, если его нет,
     * а транзакции за этот месяц есть.
     */
    private void initMonthReportMessages() {

        // The same lock guards updFinanceMonthReportInner. Java monitors are reentrant, so the
        // call to it further down, while this lock is held, does not deadlock.
        synchronized (UPD_MONTH_REPORT_MARKER) {

            // Заполняем мапу сообщений месячных отчетов
            IRepository repo = this.mContentControllerParams.getRepository();

            // The map is rebuilt from the repository on every call. Only active type 8 messages
            // for the active app date are loaded.
            monthReportMessageMap.clear();
            List<FeedMessage> msgList = repo.getActiveFeedMessagesByType(
                    mContentControllerParams.getActiveAppDate(),
                    8
            );
            for (FeedMessage msg : msgList) {
                List<FeedMessageParam> params = repo.getFeedMessageParams(msg.getId());
                for (FeedMessageParam param : params) {
                    msg.setParameter(param.getKey(), param.getValue());
                }

                // A message without a period parameter is left out of the map, so
                // updFinanceMonthReportInner cannot find or recalculate it.
                Date repDate = msg.getDateParameter("period");

                if (repDate != null) {
                    monthReportMessageMap.put(repDate, msg);
                }

            }


            // Определяем прошлый месяц
            Date reportDate = this.mContentControllerParams.getActiveAppDate().addMonth(-1);
            // Берем прошлый отчетный период в формате yyyy-MM-01
            reportDate = reportDate.firstDayOfMonth();

            // Если сообщения итоги месяца нет
            FeedMessage msg = monthReportMessageMap.get(reportDate);
            // reportDate is the first day of the month before the active app date. For an active
            // date on the 15th, it is the 1st of the previous month, which matches the key format
            // stored under period.
            if (msg == null) {

                // Проверяем, что есть транзакции
                List<Transaction> transacts = repo.getTransactions(
                        reportDate.prev(),
                        reportDate.lastDayOfMonth().next(),
                        true);
                // The transaction range runs from the day before the month starts to the day after
                // it ends. A month with no transactions gets no report message.
                if (transacts.size() > 0) {

                    // Создаем сообщение об отчетном периоде
                    msg = new FeedMessage(null,
                            "",
                            "",
                            8);
                    // The message is created with a null ID. The following parameter write uses
                    // whatever ID addFeedMessage leaves on msg.
                    repo.addFeedMessage(msg);
                    repo.setFeedMessageParam(
                            msg.getId(),
                            "period",
                            reportDate.toString());
                    msg.setParameter(
                            "period",
                            reportDate.toString());
                    // Put into the map before the recalculation, because
                    // updFinanceMonthReportInner looks the message up by the month's first day.
                    monthReportMessageMap.put(reportDate, msg);

                    // Fills in income, costs, credits, accumulations and balance for the new month
                    // report.
                    updFinanceMonthReportInner(reportDate);

                }

            }
        }

    }

    /**
     * The diagram message is built once per process with a fixed ID, type 11, MAX_DATE and pinned
     * set to true. Its figures are recalculated on every call.
     */
    private void initMainCostDiagramMessage() {
        synchronized (UPD_MAIN_COST_DIAGRAM_MARKER) {

            if (mainCostDiagramMessage == null) {
                mainCostDiagramMessage = new FeedMainCostDiagramMessage();
                mainCostDiagramMessage.setId(UUID.fromString(FEED_MSG_MAIN_COST_DIAGRAM_ID));
                mainCostDiagramMessage.setMessageType(11);
                mainCostDiagramMessage.setDate(Date.MAX_DATE);
                mainCostDiagramMessage.setPinned(true);
            }
            updMainCostFeedMessageInner();

        }
    }

    /**
     * The priority is set again on each call. 350 is lower than the advert (375) and the balance
     * report (400).
     */
    private void initTodayFinanceReport() {
        synchronized (UPD_TODAY_REPORT_MARKER) {

            if (todayFinanceReportMessage == null) {
                todayFinanceReportMessage =
                        new FeedTodayFinanceReportMessage(
                                UUID.fromString(FEED_MSG_TODAY_REPORT_ID)
                        );
            }
            todayFinanceReportMessage.setPriority(350);
            updTodayFinanceReportMessageInner();

        }
    }

    /**
     * Each call replaces the advert object. refreshGoogleAdvert calls this only while the field is
     * still null.
     */
    private void initGoogleAdvertMessage() {
        googleAdvertMessage =
                new FeedMessageGoogleAdvert(UUID.fromString(FEED_MSG_GOOGLE_ADVERT_ID));
        googleAdvertMessage.setPriority(375);
    }

    /**
     * Same pattern as initTodayFinanceReport, but with its own lock and priority 400.
     */
    private void initTodayBalanceFinanceReport() {
        synchronized (UPD_TODAY_BALANCE_REPORT_MARKER) {

            if (todayBalanceFinanceReportMessage == null) {
                todayBalanceFinanceReportMessage =
                        new FeedTodayBalanceFinanceReportMessage(
                                UUID.fromString(FEED_MSG_TODAY_BALANCE_REPORT_ID)
                        );
            }
            todayBalanceFinanceReportMessage.setPriority(400);
            updTodayBalanceFinanceReportMessageInner();

        }
    }

    /**
     * The flag is persisted in app preferences, so hasNewMessage reports it until
     * setHasNotMessages clears it. The bus event is posted on the UI thread.
     */
    private void notifyReceivedMessage() {

        mContentControllerParams.getAppPreferences().setFeedHasNewMessages();

        // Оповещаем о новых сообщениях в UI-потоке
        runOnUiThread(() -> AppBus.send(BusEvent.obtain("FeedMessageReceiveMessage")));

    }

    /**
     * Получение всех непрочитанных сообщений в ленте
     *
     * @return набор всех непрочитанных сообщений в ленте
     */
    public Observable<FeedMessage> getFeedMessages() {

        // The value 1 only starts the chain. The real work runs inside flatMapObservable when
        // someone subscribes, and breakIfMainThread requires that subscription to happen off the
        // main thread.
        return Single.just(1)
                // операции должны выполняться в фоновом потоке
                .flatMapObservable(o -> {

                    breakIfMainThread();

                    final Context context = mContentControllerParams.getContext();
                    IRepository repo = mContentControllerParams.getRepository();
                    List<FeedMessage> alive = null;
                    // Repositories below version 3 have no feed support, so an empty stream is
                    // returned and nothing is created.
                    if (repo.getVersion() >= VALID_REPO_VERSION) {

                        // Both init calls run before getActiveFeedMessages, so messages inserted
                        // by them are included in the same load.
                        initFeedMsg();
                        initMonthReportMessages();
                        // Items are added to this list right after it is returned, so
                        // getActiveFeedMessages must return a mutable list.
                        alive = repo.getActiveFeedMessages(
                                mContentControllerParams.getActiveAppDate());

                        initMainCostDiagramMessage();
                        // In-memory messages are appended after the repository ones, so they also
                        // pass through the expiry and parameter stages below.
                        alive.add(mainCostDiagramMessage);

                        initTodayFinanceReport();
                        alive.add(todayFinanceReportMessage);

                        if (context.getResources().getBoolean(
                                R.bool.feed_inc_today_balance)) {
                            initTodayBalanceFinanceReport();
                            alive.add(todayBalanceFinanceReportMessage);
                        }

                        return Observable.from(alive);

                    }

                    // Версия репозитория не поддерживает ленту
                    return Observable.empty();


                })

                // сохраняем данные в БД, а именно делаем сообщение закрытым, если
                // оно истекло
                .map(msg -> {

                    IRepository repo = mContentControllerParams.getRepository();

                    // An expiry of 0 means the message never times out. For example, a message
                    // created at T with a 3-day duration is closed once now is past T +
                    // 259,200,000 ms.
                    if (msg.getExpired() != 0L) {

                        long now = System.currentTimeMillis();

                        if (((msg.getCreated() + msg.getExpired()) < now)) {

                            // The closed state is written back, so the message stays closed on
                            // later loads, and the filter below drops it now.
                            msg.closeNow();
                            repo.updFeedMessage(msg);

                        }

                    }

                    // Дневные отчеты старше трех дней закрываем
                    Date today = Date.today();
                    // Type 7 messages are the day reports from updFinanceDayReportInner. If today
                    // is the 10th, theEver is the 7th, and day reports dated before it are closed.
                    Date theEver = today.prev(3);
                    if (msg.getMessageType() == 7
                            && msg.getDate().before(theEver)) {

                        msg.closeNow();
                        repo.updFeedMessage(msg);


                    }

                    return msg;

                })

                // не выпускаем закрытые сообщения
                .filter(feedMessage -> !feedMessage.isClosed())

                // дочитываем параметры сообщений
                .map(feedMessage -> {

                    IRepository repo = mContentControllerParams.getRepository();

                    // Parameters are read again for every message. For month reports this repeats
                    // the load done in initMonthReportMessages, and the values are set again.
                    List<FeedMessageParam> params = repo.getFeedMessageParams(feedMessage.getId());
                    for (FeedMessageParam param : params) {
                        feedMessage.setParameter(param.getKey(), param.getValue());
                    }

                    return feedMessage;

                });

    }


    public Single<FeedMessage> getMessageById(UUID messageId) {

        return null;

    }

    /**
     * Признык наличия новых сообщений в ленте
     *
     * @return true - есть новые сообщения в ленте
     */
    public boolean hasNewMessage() {
        return mContentControllerParams.getAppPreferences().isFeedHasNewMessages();
    }

    /**
     * Устанавливает признак отсутствия новых сообщений в ленте
     */
    public void setHasNotMessages() {
        // Clears the flag set by notifyReceivedMessage.
        mContentControllerParams.getAppPreferences().setFeedHasNotNewMessages();
    }

    /**
     * Вставка сообщения, если отсутствует
     */
    public void insFeedMessage(FeedMessage aMsg) {
        // On repositories below version 3, nothing is inserted and no notification is sent.
        execOnBackgroundThread(() -> {
            IRepository repo = mContentControllerParams.getRepository();
            if (repo.getVersion() >= VALID_REPO_VERSION) {
                repo.insFeedMessage(aMsg);
                // Сообщаем наблюдателям ленты
                mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyInsertItem(aMsg);
                notifyReceivedMessage();
            }
        });
    }

    /**
     * Вставка сообщения
     */
    public void addFeedMessage(FeedMessage aMsg) {
        // Same version gate as insFeedMessage. addFeedMessage is the repository call used in this
        // class for messages created with a null ID.
        execOnBackgroundThread(() -> {
            IRepository repo = mContentControllerParams.getRepository();
            if (repo.getVersion() >= VALID_REPO_VERSION) {
                repo.addFeedMessage(aMsg);
                // Сообщаем наблюдателям ленты
                mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyInsertItem(aMsg);
                notifyReceivedMessage();
            }
        });
    }

    /**
     * The lookup runs on the background thread because the private overload requires a non-main
     * thread.
     */
    public void delFeedMessage(UUID msgId) {
        execOnBackgroundThread(() -> {
            IRepository repo = mContentControllerParams.getRepository();
            delFeedMessage(repo.getFeedMessage(msgId));
        });
    }

    /**
     * Deletion is a soft close followed by an update. A null message, for example an unknown ID,
     * does nothing and sends no notification.
     */
    private void delFeedMessage(FeedMessage aMsg) {
        breakIfMainThread();

        if (aMsg != null) {
            IRepository repo = mContentControllerParams.getRepository();
            aMsg.closeNow();
            repo.updFeedMessage(aMsg);
            // Сообщаем наблюдателям ленты
            mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyRemoveItem(aMsg);
        }
    }

    /**
     * Обновление финансовых отчетов ленты для переданной даты
     *
     * @param aDate Дата
     */
    public void updFinanceDayReport(Date aDate) {
        // Four independent tasks are posted, each guarded by a different lock. The month report is
        // only updated if initMonthReportMessages has already put that month into the map.
        execOnBackgroundThread(() -> {
            FeedMessage msg = updFinanceMonthReportInner(aDate);
            if (msg != null) {
                mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyItemUpdate(msg);
            }
        });


        execOnBackgroundThread(() -> {
            UpdFinanceDayReportResult updRes = updFinanceDayReportInner(aDate);
            // isCreated decides whether observers receive an insert or an update for the day
            // report.
            if (updRes.isCreated) {
                // Сообщаем наблюдателям ленты
                mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyInsertItem(
                        updRes.feedMessage);
            } else {
                // Сообщаем наблюдателям ленты
                mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyItemUpdate(
                        updRes.feedMessage);
            }
        });

        execOnBackgroundThread(() -> {
            updTodayFinanceReportMessageInner();
            // Null until getFeedMessages has run initTodayFinanceReport. The update method makes
            // the same check internally.
            if (todayFinanceReportMessage != null) {
                mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyItemUpdate(
                        todayFinanceReportMessage);
            }
        });

        execOnBackgroundThread(() -> {
            updTodayBalanceFinanceReportMessageInner();
            if (todayBalanceFinanceReportMessage != null) {
                mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyItemUpdate(
                        todayBalanceFinanceReportMessage);
            }
        });

    }


    /**
     * Has no effect before initMainCostDiagramMessage has run, because both the update and the
     * notification skip a null message.
     */
    public void updMainCostFeedMessage() {
        execOnBackgroundThread(() -> {
            updMainCostFeedMessageInner();
            if (mainCostDiagramMessage != null) {
                mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyItemUpdate(
                        mainCostDiagramMessage);
            }
        });
    }

    /**
     * Takes the lock before breakIfMainThread, so a call on the main thread fails while holding
     * the lock. The figures use getActiveAppDate, not Date.today().
     */
    private void updMainCostFeedMessageInner() {
        synchronized (UPD_MAIN_COST_DIAGRAM_MARKER) {
            breakIfMainThread();

            if (mainCostDiagramMessage != null) {

                Date today = mContentControllerParams.getActiveAppDate();
                FinancePlugin financePlugin = new FinancePlugin(me);
                ReportsPlugin reportsPlugin = new ReportsPlugin(me);
                IRepository repo = mContentControllerParams.getRepository();

                mainCostDiagramMessage.setDiagramData(
                        reportsPlugin.getCostDiagramModelInner(null)
                );

                // Текущие остатки
                BigDecimal val = BigDecimal.ZERO;
                List<Account> accounts = repo.getAccounts();
                for (Account acc : accounts) {
                    // Each account's balance must be configured for the date before getCurBalance
                    // is read. Only accounts with isIncludeToBalance add to the total.
                    financePlugin.cfgAccountBalanceOnDate(acc, today);
                    if (acc.isIncludeToBalance()) {
                        val = val.add(acc.getCurBalance().getValue(1));
                    }
                }
                mainCostDiagramMessage.setBalance(val);

                // Сохраняем общую сумму доходов
                val = BigDecimal.ZERO;
                List<Income> incomes = repo.getIncomes();
                for (Income inc : incomes) {
                    val = val.add(financePlugin.getFinanceItemFactAmount(
                            inc,
                            today.getYear(),
                            today.getMonth(),
                            2
                    ).getValue(1));
                }
                mainCostDiagramMessage.setIncomes(val);

                // Считаем платежи по кредитам
                val = BigDecimal.ZERO;
                List<Credit> credits = repo.getCredits();
                for (Credit credit : credits) {
                    // The credit's fact amount for the month is configured first, then read back
                    // by getFinanceItemFactAmount. Reversing these calls would read unconfigured
                    // values.
                    financePlugin.cfgCreditFactAmountByPeriod(
                            credit,
                            today.getYear(),
                            today.getMonth()
                    );

                    val = val.add(financePlugin.getFinanceItemFactAmount(
                            credit,
                            today.getYear(),
                            today.getMonth(),
                            1
                    ).getValue(1));
                }
                mainCostDiagramMessage.setCredits(val);

            }
        }

    }

    /**
     * Пересчитывает параметры сообщения "Итоги месяца" за месяц переданной даты.
     *
     * @return сообщение или null, если сообщения за этот месяц нет
     */
    private FeedMessage updFinanceMonthReportInner(Date aDate) {
        // Checked before taking the lock. The caller must already be on a background thread.
        breakIfMainThread();

        synchronized (UPD_MONTH_REPORT_MARKER) {

            // Начало месяца
            Date reportBegin = aDate.firstDayOfMonth();
            // Конец месяца
            Date reportEnd = aDate.lastDayOfMonth();

            // Берем сообщение
            FeedMessage message = monthReportMessageMap.get(reportBegin);

            if (message != null) {

                mContentControllerParams.getDefaultCurrency();
                IRepository repo = mContentControllerParams.getRepository();

                mContentControllerParams.getExchanger();

                // Сумма всех доходов
                BigDecimal monthIncome = BigDecimal.ZERO;

                FinancePlugin fp = new FinancePlugin(this);

                List<Income> incomes = repo.getIncomes();
                for (Income income : incomes) {
                    monthIncome = monthIncome.add(fp.getFinanceItemFactAmount(
                            income,
                            reportBegin,
                            reportEnd,
                            2
                    ).getValue(1));
                }

                message.setParameter("income", monthIncome.toString());
                repo.setFeedMessageParam(message.getId(),
                        "income",
                        monthIncome.toString()
                );

                // Сумма всех расходов
                BigDecimal monthPersCost = BigDecimal.ZERO;
                List<PersonCost> costs = repo.getPersonCosts();
                for (PersonCost cost : costs) {
                    monthPersCost = monthPersCost.add(fp.getFinanceItemFactAmount(
                            cost,
                            reportBegin,
                            reportEnd,
                            1
                    ).getValue(1));
                }

                // Простые доходы - простые расходы
                BigDecimal excess = monthIncome.subtract(monthPersCost);
                message.setParameter("costs", monthPersCost.toString());
                repo.setFeedMessageParam(message.getId(),
                        "costs",
                        monthPersCost.toString()
                );

                // Остаток для погашения кредитов
                List<Credit> credits = repo.getCredits();
                BigDecimal monthCredit = BigDecimal.ZERO;
                for (Credit credit : credits) {
                    monthCredit = monthCredit.add(fp.getFinanceItemFactAmount(
                            credit,
                            reportBegin,
                            reportEnd,
                            1
                    ).getValue(1));
                }

                // Continuing the example, credit payments of 150 reduce excess to 250.
                excess = excess.subtract(monthCredit);
                message.setParameter("credits", monthCredit.toString());
                repo.setFeedMessageParam(message.getId(),
                        "credits",
                        monthCredit.toString()
                );

                // Остаток для отложения

                // Отложено. Погашение кредита
                monthCredit = BigDecimal.ZERO;
                for (Credit credit : credits) {
                    monthCredit = monthCredit.add(fp.getFinanceItemFactAmount(
                            credit,
                            reportBegin,
                            reportEnd,
                            1
                    ).getValue(1));
                }

                // Простой остаток - остаток на погашение кредитов + сумма отложенного
                excess = excess.add(monthCredit);
                message.setParameter("accumulations", excess.toString());
                repo.setFeedMessageParam(message.getId(),
                        "accumulations",
                        excess.toString());

                // Сумма балансов всех счетов на конец месяца
                monthCredit = fp.getAccountsFullBalanceOnDate(reportEnd, false);
                message.setParameter("balance", monthCredit.toString());
                repo.setFeedMessageParam(message.getId(),
                        "balance",
                        monthCredit.toString()
                );

            }

            // Returns null when the month has no report message in the map; updFinanceDayReport
            // then sends no notification.
            return message;

        }

    }

    /**
     * Процедура формирует дневной отчет: суммы доходов, расходов и платежей по кредитам на
     * отчетную дату.
     *
     * @param date Отчетная дата
     */
    private UpdFinanceDayReportResult updFinanceDayReportInner(Date date) {
        // Holds its own lock, so concurrent calls for the same date cannot both find no message
        // and create two day reports.
        synchronized (UPD_DAY_REPORT_MARKER) {

            final UpdFinanceDayReportResult updMsgResult = new UpdFinanceDayReportResult();

            FinancePlugin fp = new FinancePlugin(this);

            IRepository repo = mContentControllerParams.getRepository();
            FeedMessage msg = repo.getDayReportFeedMessage(date);

            if (msg == null) {
                // Создаем сообщение об отчетном дне
                msg = new FeedMessage(null,
                        "",
                        "",
                        7);
                // The date is set before the insert, so the repository row carries the day that
                // getDayReportFeedMessage looks up.
                msg.setDate(date);
                repo.addFeedMessage(msg);
                // Устанавливаем признак того, что сообщение новое
                updMsgResult.isCreated = true;
            } else {
                // Устанавливаем признак того, что сообщение ранее существовало
                updMsgResult.isCreated = false;
            }
            // Устанавливаем найденное / заведенное сообщение
            updMsgResult.feedMessage = msg;

            // These overloads take a single date, so each figure covers only that day, unlike the
            // month overloads that take year and month or begin and end dates.
            BigDecimal dayIncome = BigDecimal.ZERO;
            List<Income> incomes = repo.getIncomes();
            for (Income income : incomes) {

                // Начисление доходов
                dayIncome = dayIncome.add(fp.getFinanceItemFactAmount(
                        income, date, 2
                ).getValue(1));

            }
            msg.setParameter("income", dayIncome.toString());
            repo.setFeedMessageParam(msg.getId(),
                    "income",
                    dayIncome.toString());

            BigDecimal dayCosts = BigDecimal.ZERO;
            List<PersonCost> personCosts = repo.getPersonCosts();
            for (PersonCost cost : personCosts) {

                // Суммируем затраты
                dayCosts = dayCosts.add(fp.getFinanceItemFactAmount(
                        cost, date, 1
                ).getValue(1));

            }
            msg.setParameter("costs", dayCosts.toString());
            repo.setFeedMessageParam(msg.getId(),
                    "costs",
                    dayCosts.toString());

            BigDecimal dayCredits = BigDecimal.ZERO;
            List<Credit> credits = repo.getCredits();
            for (Credit credit : credits) {

                // Погашение задолженности по кредитам
                dayCredits = dayCredits.add(fp.getFinanceItemFactAmount(
                        credit, date, 1
                ).getValue(1));

            }
            msg.setParameter("credits", dayCredits.toString());
            repo.setFeedMessageParam(msg.getId(),
                    "credits",
                    dayCredits.toString());

            return updMsgResult;

        }
    }

    /**
     * Uses Date.today() rather than the active app date, so its figures always cover the current
     * calendar month.
     */
    private void updTodayFinanceReportMessageInner() {
        synchronized (UPD_TODAY_REPORT_MARKER) {
            if (todayFinanceReportMessage != null) {

                breakIfMainThread();

                FinancePlugin fp = new FinancePlugin(me);
                ReportsPlugin reportsPlugin = new ReportsPlugin(me);
                IRepository repo = mContentControllerParams.getRepository();

                Date today = Date.today();
                todayFinanceReportMessage.setDate(today);


                BigDecimal val = BigDecimal.ZERO;
                BigDecimal planVal = BigDecimal.ZERO;
                List<Income> incomes = repo.getIncomes();
                for (Income economicElement : incomes) {

                    // Plan and fact totals are collected in the same pass over each list, giving
                    // matching plan/fact pairs for incomes, costs and credits.
                    planVal = planVal.add(fp.getFinancePlanAmount(
                            economicElement, today.getYear(), today.getMonth()
                    ).getValue(1));

                    val = val.add(fp.getFinanceItemFactAmount(
                            economicElement, today.getYear(), today.getMonth(),
                            2
                    ).getValue(1));

                }
                todayFinanceReportMessage.setPlanIncomes(planVal);
                todayFinanceReportMessage.setIncomes(val);

                val = BigDecimal.ZERO;
                planVal = BigDecimal.ZERO;
                List<PersonCost> personCosts = repo.getPersonCosts();
                for (PersonCost economicElement : personCosts) {

                    planVal = planVal.add(fp.getFinancePlanAmount(
                            economicElement, today.getYear(), today.getMonth()
                    ).getValue(1));

                    val = val.add(fp.getFinanceItemFactAmount(
                            economicElement, today.getYear(), today.getMonth(),
                            1
                    ).getValue(1));

                }
                todayFinanceReportMessage.setPlanCosts(planVal);
                todayFinanceReportMessage.setCosts(val);

                val = BigDecimal.ZERO;
                planVal = BigDecimal.ZERO;
                List<Credit> credits = repo.getCredits();
                for (Credit economicElement : credits) {

                    planVal = planVal.add(fp.getFinancePlanAmount(
                            economicElement, today.getYear(), today.getMonth()
                    ).getValue(1));

                    val = val.add(fp.getFinanceItemFactAmount(
                            economicElement, today.getYear(), today.getMonth(),
                            1
                    ).getValue(1));

                }
                todayFinanceReportMessage.setPlanCredits(planVal);
                todayFinanceReportMessage.setCredits(val);

                // Считаем накопления
                val = reportsPlugin.calcAllMonthAccumulations(
                        today.getYear(),
                        today.getMonth()
                );
                todayFinanceReportMessage.setAccums(val);

            }
        }
    }

    /**
     * Works out how many days the current balance would last at the recent daily spending rate.
     */
    private void updTodayBalanceFinanceReportMessageInner() {
        synchronized (UPD_TODAY_BALANCE_REPORT_MARKER) {
            if (todayBalanceFinanceReportMessage != null) {

                breakIfMainThread();

                FinancePlugin fp = new FinancePlugin(me);
                IRepository repo = mContentControllerParams.getRepository();
                mContentControllerParams.getExchanger();
                mContentControllerParams.getDefaultCurrency();

                Date today = Date.today();
                todayBalanceFinanceReportMessage.setDate(today);

                // Средняя сумма расходов в сутки за последние дни
                List<Transaction> transactions = repo.getTransactionsByItemTypeBetween(
                        3,
                        today.prev(11), today.next(),
                        true
                );
                BigDecimal val = BigDecimal.ZERO;
                for (Transaction transaction : transactions) {
                    val = val.add(transaction.getAmountDefault());
                }
                // Divides by 10 with DECIMAL32, which keeps 7 significant digits. A total of 1500
                // gives 150 per day.
                val = val.divide(new BigDecimal(10), MathContext.DECIMAL32);
                todayBalanceFinanceReportMessage.setCostAmount(val);


                // Признается только баланс в дефолтной валюте... На данный момент так
                BigDecimal balance = fp.getAccountsFullBalanceOnDate(today, false);
                todayBalanceFinanceReportMessage.setBalanceAmount(balance);


                // A negative balance gives 0 days left. If there is no spending, the value is -1.
                if (balance.compareTo(BigDecimal.ZERO) < 0) {
                    // Отрицательный баланс
                    todayBalanceFinanceReportMessage.setRemainDays(0);
                } else {
                    if (val.compareTo(BigDecimal.ZERO) <= 0) {
                        // Нет средних затрат
                        todayBalanceFinanceReportMessage.setRemainDays(-1);
                    } else {
                        // Otherwise the count is the balance divided by the daily average, rounded
                        // HALF_EVEN to a whole number. For example, 3000 / 150 = 20, and 1000 /
                        // 300 = 3.33 becomes 3.
                        todayBalanceFinanceReportMessage.setRemainDays(
                                balance.divide(val, 0, RoundingMode.HALF_EVEN).intValue()
                        );
                    }
                }

            }
        }
    }


    /**
     * Closes both promotion IDs if present. delFeedMessage also tells observers to remove each
     * one.
     */
    public void tryClosePromoSimpleExcelReportFeed() {

        execOnBackgroundThread(() -> {
            IRepository repo = mContentControllerParams.getRepository();
            FeedMessage message = repo.getFeedMessage(UUID.fromString(FEED_MSG_PROMO1_SIMPLE_EXCEL_REPORT_ID));
            if (message != null) {
                delFeedMessage(message);
            }
            message = repo.getFeedMessage(UUID.fromString(FEED_MSG_PROMO2_SIMPLE_EXCEL_REPORT_ID));
            if (message != null) {
                delFeedMessage(message);
            }
        });

    }


    public void refreshGoogleAdvert(Context context) {
        AdLoader.Builder builder =
                new AdLoader.Builder(context, context.getString(R.string.google_advert_id));
        builder.forUnifiedNativeAd(
                unifiedNativeAd -> {
                    // The first ad creates the message and is announced as an insert. Later ads
                    // replace the native ad on the same object and are announced as updates.
                    if (googleAdvertMessage == null) {
                        initGoogleAdvertMessage();
                        googleAdvertMessage.setNativeAd(unifiedNativeAd);
                        mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyInsertItem(googleAdvertMessage);
                    } else {
                        googleAdvertMessage.setNativeAd(unifiedNativeAd);
                        mContentControllerParams.FEED_MESSAGE_OBSERVER_POOL.notifyItemUpdate(googleAdvertMessage);
                    }
                });
        AdLoader adLoader =
                builder.withAdListener(
                        new AdListener() {
                            // A failed load is ignored: the advert message and any previous ad
                            // stay as they were.
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                            }
                        })
                        .build();

        adLoader.loadAd(new AdRequest.Builder().build());


    }


    /**
     * The advert object is kept after release, so the next ad from refreshGoogleAdvert reuses it
     * and is sent as an update.
     */
    public void releaseGoogleAdvert() {
        if (googleAdvertMessage != null) {
            googleAdvertMessage.releaseGoogleAdvert();
        }

    }


    /**
     * Carries the day report message together with whether it was newly created, so
     * updFinanceDayReport can choose between an insert and an update notification.
     */
    private static class UpdFinanceDayReportResult {
        boolean isCreated;
        FeedMessage feedMessage;
    }


}
