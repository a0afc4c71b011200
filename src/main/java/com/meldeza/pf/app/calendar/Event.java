/*
 * Holds one calendar event: a date, the calendar and item it belongs to, a currency id, two
 * BigDecimal amounts, a last-transaction id, a state code and a visible marker. uuid is marked
 * @PrimaryKey, and every other field except lastTransactId and eventState is marked @Referenced.
 * An event is filled either by the full constructor or by the no-argument constructor and then the
 * setters, and orderByDate sorts events by date.
 */
package com.meldeza.pf.app.calendar;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.UUID;

public class Event extends ItemEx implements ICloneable<Event> {

    /**
     * Calls compareTo on the first event's date, so that date must not be null or the comparison
     * throws NullPointerException.
     */
    public static Comparator<Event> orderByDate = (o1, o2) -> o1.getDate().compareTo(o2.getDate());

    @PrimaryKey private UUID uuid;
    @Referenced private Date date;
    @Referenced private UUID calendarId;
    @Referenced private int itemType;
    @Referenced private UUID itemId;
    @Referenced private int curId;
    @Referenced private BigDecimal amountEvent;
    @Referenced private BigDecimal amountDefault;
    private UUID lastTransactId;
    private int eventState;
    @Referenced private String visible;

    public Event(){}

    /**
     * The parameter order differs from the field order, with itemType and itemId coming before
     * calendarId and date, so positional calls must follow this list.
     */
    public Event(UUID uuid,
                 int itemType,
                 UUID itemId,
                 UUID calendarId,
                 Date date,
                 int curId,
                 BigDecimal amountEvent,
                 BigDecimal amountDefault,
                 UUID lastTransactId,
                 int eventState,
                 String visible) {
        this.uuid = uuid;
        this.date = date;
        this.calendarId = calendarId;
        this.itemType = itemType;
        this.itemId = itemId;
        this.curId = curId;
        this.amountEvent = amountEvent;
        this.amountDefault = amountDefault;
        this.lastTransactId = lastTransactId;
        this.eventState = eventState;
        this.visible = visible;
    }

    @Override
    public Event clone() {
        // Copies field by field into a new Event, but lastTransactId and eventState are not copied
        // and stay null and 0. The copy shares the same Date, UUID and BigDecimal objects as the
        // source.
        Event event = new Event();
        event.uuid = uuid;
        event.itemType = itemType;
        event.itemId = itemId;
        event.calendarId = calendarId;
        event.date = date;
        event.curId = curId;
        event.amountEvent = amountEvent;
        event.amountDefault = amountDefault;
        event.visible = visible;
        return event;
    }

    /**
     * The primary key is read and written through getId and setId rather than under the field name
     * uuid.
     */
    public UUID getId() {
        return uuid;
    }

    public void setId(UUID uuid) {
        this.uuid = uuid;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public UUID getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(UUID calendarId) {
        this.calendarId = calendarId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public UUID getItemId() {
        return itemId;
    }

    public void setItemId(UUID itemId) {
        this.itemId = itemId;
    }

    public int getCurId() {
        return curId;
    }

    public void setCurId(int curId) {
        this.curId = curId;
    }

    public UUID getLastTransactId() {
        return lastTransactId;
    }

    public void setLastTransactId(UUID lastTransactId) {
        this.lastTransactId = lastTransactId;
    }

    public int getEventState() {
        return eventState;
    }

    public void setEventState(int eventState) {
        this.eventState = eventState;
    }

    public BigDecimal getAmountEvent() {
        return amountEvent;
    }

    public void setAmountEvent(BigDecimal amountEvent) {
        this.amountEvent = amountEvent;
    }

    public BigDecimal getAmountDefault() {
        return amountDefault;
    }

    public void setAmountDefault(BigDecimal amountDefault) {
        this.amountDefault = amountDefault;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
