/*
 * Converts an amount from one currency id to another using a fixed table of built-in factors, and
 * ignores the date. The public convert turns both ids into Currency objects and hands them to the
 * private convert. That method returns the amount unchanged when the ids match. Otherwise it
 * multiplies the amount by the factor from getKoef and rounds to the target currency's fraction
 * digits. The rate, update and reset methods do no real work, and the class keeps no state between
 * calls.
 */
package com.meldeza.pf.app.exchanger;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.CurrencyRate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The class has no fields, so one instance can serve any number of callers, and a result depends
 * only on the two ids and the amount.
 */
@Deprecated
final public class SimpleExchanger implements IExchanger {

    public SimpleExchanger() {
    }

    /**
     * The date is passed on but the private overload never reads it, so the same ids and sum give
     * the same result for any date.
     */
    @Override
    public BigDecimal convert(Date ignoredDate, int fromCurId, int toCurId, BigDecimal sum) {
        // Both ids are resolved to Currency objects because the private overload needs the
        // target's fraction digits for rounding.
        return convert(ignoredDate, Currency.get(fromCurId), Currency.get(toCurId), sum);
    }

    // fixed conversion factors between built-in currency ids
    private float getKoef(int fromCurId, int toCurId) {
        // The outer switch picks the source id and the inner switch the target id. The factor is
        // how many target units one source unit is worth: from 1 to 0 it is 68, so 2 units become
        // 136. Any pair that is not listed gets the default of 1.0. That covers source id 11, ids
        // above 12, negative ids and target ids 11 and 12.
        switch (fromCurId) {
            // Each factor is close to the reciprocal of the reverse pair: 0 to 1 is 0.0147 and 1
            // to 0 is 68, and 1/68 ≈ 0.0147. Editing one direction without the other breaks this
            // symmetry.
            case 0: {
                switch (toCurId) {
                    case 1: return 0.0147f;
                    case 2: return 0.013f;
                    case 3: return 0.0004f;
                    case 4: return 0.0095f;
                    case 5: return 0.0149f;
                    case 6: return 2.0f;
                    case 7: return 0.0909f;
                    case 8: return 0.3333f;
                    case 9: return 3.8462f;
                    case 10: return 279.96f;
                    default:
                        return 1.0f;
                }
            }
            case 1: {
                switch (toCurId) {
                    case 0: return 68.0f;
                    case 2: return 0.8831f;
                    case 3: return 0.0272f;
                    case 4: return 0.6476f;
                    case 5: return 1.0149f;
                    case 6: return 136.0f;
                    case 7: return 6.1818f;
                    case 8: return 22.6667f;
                    case 9: return 261.5385f;
                    case 10: return 19036.96f;
                    default:
                        return 1.0f;
                }
            }
            case 2: {
                switch (toCurId) {
                    case 0: return 77.0f;
                    case 1: return 1.1324f;
                    case 3: return 0.0308f;
                    case 4: return 0.7333f;
                    case 5: return 1.1493f;
                    case 6: return 154.0f;
                    case 7: return 7.0f;
                    case 8: return 25.6667f;
                    case 9: return 296.1538f;
                    case 10: return 21556.56f;
                    default:
                        return 1.0f;
                }
            }
            case 3: {
                switch (toCurId) {
                    case 0: return 2500.0f;
                    case 1: return 36.7647f;
                    case 2: return 32.4675f;
                    case 4: return 23.8095f;
                    case 5: return 37.3134f;
                    case 6: return 5000.0f;
                    case 7: return 227.2727f;
                    case 8: return 833.3333f;
                    case 9: return 9615.385f;
                    case 10: return 699888.0f;
                    default:
                        return 1.0f;
                }
            }
            case 4: {
                switch (toCurId) {
                    case 0: return 105.0f;
                    case 1: return 1.5441f;
                    case 2: return 1.3636f;
                    case 3: return 0.042f;
                    case 5: return 1.5672f;
                    case 6: return 210.0f;
                    case 7: return 9.5455f;
                    case 8: return 35.0f;
                    case 9: return 403.8462f;
                    case 10: return 29395.3f;
                    default:
                        return 1.0f;
                }
            }
            case 5: {
                switch (toCurId) {
                    case 0: return 67.0f;
                    case 1: return 0.9853f;
                    case 2: return 0.8701f;
                    case 3: return 0.0268f;
                    case 4: return 0.6381f;
                    case 6: return 134.0f;
                    case 7: return 6.0909f;
                    case 8: return 22.3333f;
                    case 9: return 257.6923f;
                    case 10: return 18757.0f;
                    default:
                        return 1.0f;
                }
            }
            case 6: {
                switch (toCurId) {
                    case 0: return 0.5f;
                    // Targets 1 and 5 fall through to share the single factor 0.0074.
                    case 1:
                    case 5: return 0.0074f;
                    case 2: return 0.0065f;
                    case 3: return 0.0002f;
                    case 4: return 0.0048f;
                    case 7: return 0.0455f;
                    case 8: return 0.1667f;
                    case 9: return 1.9231f;
                    case 10: return 139.98f;
                    default:
                        return 1.0f;
                }
            }
            case 7: {
                switch (toCurId) {
                    case 0: return 11.0f;
                    case 1: return 0.1618f;
                    case 2: return 0.1429f;
                    case 3: return 0.0044f;
                    case 4: return 0.1048f;
                    case 5: return 0.1642f;
                    case 6: return 22.0f;
                    case 8: return 3.6667f;
                    case 9: return 42.3077f;
                    case 10: return 3079.51f;
                    default:
                        return 1.0f;
                }
            }
            case 8: {
                switch (toCurId) {
                    case 0: return 3.0f;
                    case 1: return 0.0441f;
                    case 2: return 0.039f;
                    case 3: return 0.0012f;
                    case 4: return 0.0286f;
                    case 5: return 0.0448f;
                    case 6: return 6.0f;
                    case 7: return 0.2727f;
                    case 9: return 11.5385f;
                    case 10: return 837.87f;
                    default:
                        return 1.0f;
                }
            }
            case 9: {
                switch (toCurId) {
                    case 0: return 0.26f;
                    case 1: return 0.0038f;
                    case 2: return 0.0034f;
                    case 3: return 0.0001f;
                    case 4: return 0.0025f;
                    case 5: return 0.0039f;
                    case 6: return 0.52f;
                    case 7: return 0.0236f;
                    case 8: return 0.0867f;
                    case 10: return 72.79f;
                    default:
                        return 1.0f;
                }
            }
            case 10: {
                switch (toCurId) {
                    case 0: return 0.003572f;
                    // Targets 1 and 5 fall through to share the single factor 5.3e-05.
                    case 1:
                    case 5: return 5.3e-05f;
                    case 2: return 4.6e-05f;
                    case 3: return 1e-06f;
                    case 4: return 3.4e-05f;
                    case 6: return 0.007144f;
                    case 7: return 0.000325f;
                    case 8: return 0.001119f;
                    case 9: return 0.013738f;
                    default:
                        return 1.0f;
                }
            }
            // Source id 12 repeats the row for source id 10 target by target, so converting from
            // either id gives the same result. Converting between 10 and 12 in either direction
            // hits a default and uses 1.0.
            case 12: {
                switch (toCurId) {
                    case 0: return 0.003572f;
                    case 1:
                    case 5: return 5.3e-05f;
                    case 2: return 4.6e-05f;
                    case 3: return 1e-06f;
                    case 4: return 3.4e-05f;
                    case 6: return 0.007144f;
                    case 7: return 0.000325f;
                    case 8: return 0.001119f;
                    case 9: return 0.013738f;
                    default:
                        return 1.0f;
                }
            }
            // For an unknown source id the factor is 1.0, so the amount changes only through
            // rounding to the target's fraction digits.
            default:
                return 1.0f;
        }
    }

    /**
     * Returns a new empty list on every call, so a caller may add to it without affecting later
     * calls. No rates are stored here.
     */
    @Override
    public List<CurrencyRate> getCurrencyRates(int curToId, Date date) {
        return new ArrayList<>();
    }

    /**
     * Reports success for any date and target without doing anything, since the factor table is
     * fixed in code.
     */
    @Override
    public UpdateResult update(Date date, int curToId) {
        return UpdateResult.SUCCESS();
    }

    /**
     * Empty because the class holds no state to clear.
     */
    @Override
    public void reset() {
    }

    private BigDecimal convert(Date from, Currency fromCurrency, Currency toCurrency, BigDecimal num) {
        // The ids are compared rather than the objects. A same-currency call returns the very
        // BigDecimal passed in, not rounded: 12.345 stays 12.345, while any other pair is rounded
        // to the target's digits.
        if (fromCurrency.getId() == toCurrency.getId()) {
            return num;
        }

        // Same-id pairs never reach getKoef because of the early return above.
        float koef = getKoef(fromCurrency.getId(), toCurrency.getId());
        // The product is rounded half up to the target's fraction digits as decimal places. With 2
        // fraction digits, 1234 × 0.0147 = 18.1398 becomes 18.14, and 10000 × 0.0147 = 147 becomes
        // 147.00.
        return num.multiply(BigDecimal.valueOf(koef)).setScale(toCurrency.getFractionDigits(), RoundingMode.HALF_UP);
    }

}
