/*
 * Converts money between currencies using rates kept in a local repository, caching one rate per
 * date and currency pair. update fetches rates for a date and target currency from the web server
 * and writes each one to the repository. It clears the cache before and after, so stale rates are
 * not reused. convert reads the cache under a lock and falls back to the repository;
 * getCurrencyRates reads the repository directly.
 */
package com.meldeza.pf.app.exchanger;

import android.content.Context;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.CurrencyRate;
import com.meldeza.sws.WebClient;
import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BaseExchanger implements IExchanger {
    private CurrencyRepository repository;
    /**
     * The cache is keyed by date and currency pair and guarded by synchronizing on the map itself,
     * which both reset and convert do.
     */
    private final Map<ParamToken, RateValue> valueMap = new HashMap<ParamToken, RateValue>();

    public BaseExchanger(Context context, String databaseName) {
        repository = new CurrencyRepository(context, databaseName);
    }

    public void reset() {
        synchronized (valueMap) {
            valueMap.clear();
        }
    }

    @Override
    public UpdateResult update(Date date, int curToId) {
        // Clears the cache first, so conversions made during the download go back to the
        // repository.
        reset();
        WebClient wsClient = App.getWebServerClient();
        Request request = new Request("getCurrencyRates");
        request.addRequestParameter("date", date.toString());
        request.addRequestParameter("curId", curToId);
        request.addRequestParameter("verApi", 2);
        String message;
        // Without a network connection no request is sent and a failure is returned at once.
        if (App.isNetworkConnected()) {
            ServerResponse responce = wsClient.sendRequestSafe(request, 200);
            String content = responce.getContent();
            App.SystemLog("update currencies rates: " + content);
            // Any status other than 200 is a failure whose message carries the raw response body.
            if (responce.getCode() == 200) {
                try {
                    JSONObject jsoRoot = new JSONObject(content);
                    JSONArray jsa = jsoRoot.getJSONArray("rates");
                    int count = jsa.length();
                    for (int cntr = 0; cntr < count; cntr++) {
                        JSONObject jso = jsa.getJSONObject(cntr);
                        CurrencyRate cr = CurrencyRate.fromJson(date, jso);
                        // Each rate replaces any stored rate for the same date and pair. If
                        // parsing fails partway through, the rates already written stay stored.
                        repository.updCurrencyRate(cr);
                    }
                    // Cleared again after writing, so the next convert reads the new rates rather
                    // than values cached while the download ran.
                    reset();
                    return UpdateResult.SUCCESS();
                } catch (JSONException e) {
                    // The cache is cleared on this path too, because some rates may already have
                    // been replaced before the exception.
                    reset();
                    message = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043a\u0443\u0440\u0441\u043e\u0432 \u0432\u0430\u043b\u044e\u0442: "
                            + Utils.ifNull(e.getMessage(), "");
                }
            } else {
                message = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043a\u0443\u0440\u0441\u043e\u0432 \u0432\u0430\u043b\u044e\u0442: "
                        + content;
            }
        } else {
            message = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043a\u0443\u0440\u0441\u043e\u0432 \u0432\u0430\u043b\u044e\u0442: \u043d\u0435\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443";
        }
        return UpdateResult.FAILED(message);
    }

    @Override
    public BigDecimal convert(Date date, int curFromId, int curToId, BigDecimal moneyFrom) {
        RateValue value;
        // Lookup and insert happen under one lock, so two threads cannot both miss and store
        // separate entries for the same key; the arithmetic below runs outside the lock.
        synchronized (valueMap) {
            ParamToken pb = new ParamToken(date, curFromId, curToId);
            value = valueMap.get(pb);
            if (value == null) {
                // A missing rate comes back as 1:1 and is cached that way, so it stays 1:1 until
                // reset or update clears the cache.
                value = getFromRepository(date, curFromId, curToId);
                valueMap.put(pb, value);
            }
        }
        BigDecimal moneyTo;
        moneyTo = moneyFrom.multiply(value.value);
        // The result is amount × value ÷ multiply, rounded half-even to the target currency's
        // fraction digits. For example, 40 with value 2.5 and multiply 100 gives 1.00 for a
        // currency with two digits.
        moneyTo = moneyTo.divide(value.multiply, Currency.get(curToId).getFractionDigits(), BigDecimal.ROUND_HALF_EVEN);
        return moneyTo;
    }

    private RateValue getFromRepository(Date date, int curFromId, int curToId) {
        // Same currency needs no lookup: a 1:1 rate leaves the amount unchanged apart from
        // rounding.
        if (curFromId == curToId) {
            return new RateValue();
        }
        CurrencyRate cr = repository.getCurrencyRate(date, curFromId, curToId);
        if (cr != null) {
            return new RateValue(BigDecimal.valueOf(cr.getMultiply()), cr.getValue());
        } else {
            return new RateValue();
        }
    }

    @Override
    public List<CurrencyRate> getCurrencyRates(int curToId, Date date) {
        return repository.getCurrencyRates(curToId, date);
    }

    /**
     * Cache key. equals and hashCode both treat a null date as a value of its own and compare both
     * ids, so equal keys hash alike.
     */
    private static class ParamToken {
        Date date;
        int curFromId;
        int curToId;

        ParamToken(Date date, int curFromId, int curToId) {
            this.date = date;
            this.curFromId = curFromId;
            this.curToId = curToId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ParamToken that = (ParamToken) o;

            if (curFromId != that.curFromId) return false;
            if (curToId != that.curToId) return false;
            if (date != null ? !date.equals(that.date) : that.date != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = date != null ? date.hashCode() : 0;
            result = 31 * result + curFromId;
            result = 31 * result + curToId;
            return result;
        }
    }

    /**
     * A rate expressed as value per multiply units; the no-argument form sets both to ONE, giving
     * 1:1.
     */
    private static class RateValue {
        BigDecimal multiply;
        BigDecimal value;

        RateValue(BigDecimal multiply, BigDecimal value) {
            this.multiply = multiply;
            this.value = value;
        }

        RateValue() {
            this(BigDecimal.ONE, BigDecimal.ONE);
        }
    }
}
