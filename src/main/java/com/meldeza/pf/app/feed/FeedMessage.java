/*
 * A feed item with a UUID primary key, fields marked @Referenced, a type code from the MESSAGE_
 * constants, and a separate map of string parameters. The UUID-taking constructors stamp the
 * creation time, today's date and the default priority. The typed and action constructors then set
 * the type, action and button label on top. defaultFeedOrder sorts messages by date, then
 * priority, then creation time. Parameters are stored as strings and parsed on read by
 * getBigDecimal and getDateParameter. The closed state is a timestamp in which zero means open.
 */
package com.meldeza.pf.app.feed;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FeedMessage extends ItemEx {

    /**
     * This annotation is kept only in source for lint checks, so at run time setMessageType and
     * the typed constructor still accept any int.
     */
    @IntDef({MESSAGE_EMPTY, MESSAGE_SIMPLE, MESSAGE_VERSION_UPDATE, MESSAGE_WELCOME, MESSAGE_ENABLE_BACKUP,
            MESSAGE_WITH_ACTION, MESSAGE_SHARE_WITH_FRIENDS, MESSAGE_ADVICE_SET_PERSON_PHOTO,
            MESSAGE_FINANCE_DAY_REPORT, MESSAGE_FINANCE_MONTH_REPORT,
            MESSAGE_PROMO_TINKOFF_BLACK, MESSAGE_MAIN_COST_DIAGRAM, MESSAGE_PROMO_SIMPLE_EXCEL_REPORT,
            MESSAGE_FINANCE_TODAY_BALANCE_REPORT, MESSAGE_FINANCE_TODAY_REPORT, MESSAGE_GOOGLE_ADVERT})
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
    }

    public static final int MESSAGE_EMPTY = 0;
    public static final int MESSAGE_SIMPLE = 1;
    public static final int MESSAGE_VERSION_UPDATE = 2;
    public static final int MESSAGE_WELCOME = 3;
    public static final int MESSAGE_SHARE_WITH_FRIENDS = 4;
    public static final int MESSAGE_ENABLE_BACKUP = 5;
    public static final int MESSAGE_WITH_ACTION = 6;
    public static final int MESSAGE_FINANCE_DAY_REPORT = 7;
    public static final int MESSAGE_FINANCE_MONTH_REPORT = 8;
    public static final int MESSAGE_ADVICE_SET_PERSON_PHOTO = 9;
    public static final int MESSAGE_PROMO_TINKOFF_BLACK = 10;
    public static final int MESSAGE_MAIN_COST_DIAGRAM = 11;
    public static final int MESSAGE_PROMO_SIMPLE_EXCEL_REPORT = 12;
    public static final int MESSAGE_FINANCE_TODAY_REPORT = 13;
    public static final int MESSAGE_FINANCE_TODAY_BALANCE_REPORT = 14;
    public static final int MESSAGE_GOOGLE_ADVERT = 15;

    @PrimaryKey
    private UUID uuid;

    /**
     * A higher value sorts earlier in defaultFeedOrder among messages with the same date.
     */
    @Referenced
    private int priority;

    /**
     * Holds milliseconds from System.currentTimeMillis when a UUID-taking constructor is used, and
     * 0 with the no-arg constructor. It is the last tie-breaker in defaultFeedOrder.
     */
    @Referenced
    private long created;

    /**
     * A value of 0 means the message is open, and isClosed tests only that.
     */
    @Referenced
    private long closed;

    @Referenced
    private Date date;

    /**
     * Only the getter and setter touch this field, and nothing in this class compares it with the
     * current time.
     */
    @Referenced
    private long expired;

    /**
     * Starts as MESSAGE_SIMPLE, including for the no-arg constructor, until a typed constructor or
     * setMessageType changes it.
     */
    @Referenced
    private int msgType = MESSAGE_SIMPLE;

    @Referenced
    private String title;

    @Referenced
    private String text;

    @Referenced
    private String action;

    @Referenced
    private String btnLabel;

    @Referenced
    private boolean pinned;

    @Referenced
    private long imageId;
    private final Map<String, String> paramMap = new HashMap<>();

    public static final int DEFAULT_PRIORITY = 300;

    // newest date first, then higher priority, then most recently created
    public static Comparator<FeedMessage> defaultFeedOrder = new Comparator<FeedMessage>() {
        @Override
        public int compare(FeedMessage lt, FeedMessage rt) {
            // Calling before on rt's date throws NullPointerException if that date is null. A
            // message built with the no-arg constructor therefore needs setDate before it is
            // sorted. A later date on lt returns -1, so lt comes first.
            if (rt.getDate().before(lt.getDate())) {
                return -1;
            }
            if (rt.getDate().after(lt.getDate())) {
                return 1;
            }

            // Reached only for equal dates. With lt at 400 and rt at 300, this returns -1, so the
            // higher priority comes first.
            if (rt.getPriority() < lt.getPriority()) {
                return -1;
            }
            if (rt.getPriority() > lt.getPriority()) {
                return 1;
            }

            // Passing rt before lt to Long.compare gives descending order. A larger created value
            // comes first.
            return Long.compare(rt.getCreated(), lt.getCreated());
        }
    };



    /**
     * Leaves uuid, date, title and text null and created and priority at 0, so callers must fill
     * them through setters.
     */
    public FeedMessage() {
    }

    /**
     * Every other UUID-taking constructor calls this one first, so all of them get the timestamp,
     * today's date and DEFAULT_PRIORITY.
     */
    public FeedMessage(UUID uuid, String title, String text) {
        this.created = System.currentTimeMillis();
        this.date = Date.today();
        this.priority = DEFAULT_PRIORITY;
        this.uuid = uuid;
        this.title = title;
        this.text = text;
    }

    /**
     * The type is set after delegating, replacing the MESSAGE_SIMPLE default.
     */
    public FeedMessage(UUID uuid, String title, String text, @Type int type) {
        this(uuid, title, text);
        this.msgType = type;
    }

    /**
     * Always marks the message MESSAGE_WITH_ACTION, whatever the action and label are.
     */
    public FeedMessage(UUID uuid, String title, String text, String action, String btnLabel) {
        this(uuid, title, text);
        this.msgType = MESSAGE_WITH_ACTION;
        this.action = action;
        this.btnLabel = btnLabel;
    }

    public UUID getId() {
        return uuid;
    }

    public void setId(UUID uuid) {
        this.uuid = uuid;
    }

    @Type
    public int getMessageType() {
        return msgType;
    }

    public void setMessageType(@Type int msgType) {
        this.msgType = msgType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBtnLabel() {
        return btnLabel;
    }

    public void setBtnLabel(String btnLabel) {
        this.btnLabel = btnLabel;
    }

    public long getCreated() {
        return created;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getExpired() {
        return expired;
    }

    public void setExpired(long expired) {
        this.expired = expired;
    }

    public void closeNow() {
        setClosed(System.currentTimeMillis());
    }

    public long getClosed() {
        return closed;
    }

    /**
     * Any non-zero value counts as closed, so setClosed(0) reopens a message.
     */
    public boolean isClosed() {
        return closed != 0;
    }

    public void setClosed(long closed) {
        this.closed = closed;
    }

    public String getAction() {
        return action;
    }

    public void setParameter(String key, String value) {
        paramMap.put(key, value);
    }

    public String getParameter(String key) {
        return paramMap.get(key);
    }

    /**
     * A missing key gives BigDecimal.ZERO. A stored "12.50" gives 12.50 with scale 2, and a value
     * that is not a decimal number throws NumberFormatException.
     */
    public BigDecimal getBigDecimal(String key) {
        final String value = paramMap.get(key);
        return (null == value) ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /**
     * A missing key gives null. Otherwise the string is parsed by Date.valueOf.
     */
    @Nullable
    public Date getDateParameter(String key) {
        final String value = paramMap.get(key);
        return (null == value) ? null : Date.valueOf(value);
    }

    /**
     * The HashMap key set is a live view: later setParameter calls show up in it, and removing a
     * key from it drops that parameter.
     */
    public Set<String> getParamKeySet() {
        return paramMap.keySet();
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

}
