/*
 * Maps each supported integer currency id to one shared Currency instance. Each instance carries
 * its ISO letter and numeric codes, decimal places, name string resource, two icon resources and a
 * display symbol. get builds an instance on first request through the private constructor, whose
 * switch fills the attributes via init, and caches it in a static SparseArray under a lock.
 * getOrder1FromRes reads each currency's display rank from integer resources, and getList attaches
 * those ranks to the cached instances with setOrder1 and sorts them. Because instances are shared,
 * a rank set by one caller is seen by every holder of that currency.
 */
package com.meldeza.pf.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.meldeza.pf.R;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Справочник валют
 */
public final class Currency implements Serializable {

	private static final long serialVersionUID = -5401263118533903163L;

	/** Список действующих валют */
	private static final SparseArray<Currency> currencies = new SparseArray<>(15);

	@Id
	private int id;

	/** ISO-код */
	private String iso_code;

	/** ISO код числовой */
	private String iso_num;
	/**
	 * Number of digits after the decimal point: 2 for most currencies, 0 for JPY and gold, 8 for
	 * XBT.
	 */
	private int fractionDigits;
	/** Ресурс наименования в таблице string.xml */
	private int nameStringId;

	/**
	 * Drawable resource ids for the two icon styles; the constructor supplies both for every
	 * currency it accepts.
	 */
	private int defaultIconResource;
	private int roundIconResource;

	/**
	 * Display symbol; init always sets it, and gold gets the generic CURRENCY_SYMBOL sign instead
	 * of a character of its own.
	 */
	private Character unicode;
	private static final Character CURRENCY_SYMBOL = '¤';

	/** Порядок отображения списка, считывается из файла ресурсов */
	private int order1 = 0;

	/**
	 * A source-only marker that tags int parameters and return values holding currency ids; it
	 * adds nothing to the compiled class.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Id {
	}

	/** Неизвестная валюта */
	public static final int INDEFINITE = -1;

	/** Российский рубль */
	public static final int RUB = 0;

	/** Доллар США */
	public static final int USD = 1;

	/** Евро */
	public static final int EUR = 2;

	/** Золото */
	public static final int GOLD = 3;
	/** Британский фунт */
	public static final int GBP = 4;

	/** Швейцарский франк */
	public static final int CHF = 5;

	/** Иена */
	public static final int JPY = 6;

	/** Китайский юань */
	public static final int CNY = 7;

	/** Украинская гривна */
	public static final int UAH = 8;

	/** Тенге */
	public static final int KZT = 9;

	/** Белорусский рубль */
	public static final int BYN = 10;

	/** Злотый */
	public static final int PLN = 11;

	/** Bitcoin */
	public static final int XBT = 12;

	/** Мексиканский песо */
	public static final int MXN = 13;

	/** Израильский шекель */
	public static final int ILS = 14;

	/** Новозеландский доллар */
	public static final int NZD = 15;

	/** Чешская крона */
	public static final int CZK = 16;

	/** Канадский доллар */
	public static final int CAD = 17;

	/** Австралийский доллар */
	public static final int AUD = 18;

	/** Филиппинский песо */
	public static final int PHP = 19;

	/** Инициализация по идентификатору
	 *
	 * @param id идентификатор валюты
	 * @return объект валюты
	 */
	public static Currency get(@Id int id) {
		// SparseArray is not thread-safe, so the lookup and the insert run under one lock. Two
		// threads asking for the same id therefore get the same instance rather than two.
		synchronized (currencies) {
			Currency currency = currencies.get(id);
			if (currency == null) {
				// An id without a case in the constructor throws there, before put. Invalid ids
				// such as INDEFINITE are therefore never cached, and each call with them throws
				// again.
				currency = new Currency(id);
				currencies.put(id, currency);
			}
			return currency;
		}
	}

	/** Конструктор
	 *
	 * @param id код валюты
	 */
	private Currency(@Id int id) {
		// The id is assigned before the switch; if the switch throws, get never receives the
		// half-built object.
		setId(id);
		switch (id) {
			case RUB:
				// Arguments are the ISO letter code, ISO numeric code, fraction digits, name
				// resource, default icon, round icon and symbol.
				init("RUB", "643", 2, R.string.currency_rub_name,
						R.drawable.currency_rub_default, R.drawable.currency_rub_round, '₽');
				break;
			case USD:
				init("USD", "840", 2, R.string.currency_usd_name,
						R.drawable.currency_rub_default, R.drawable.currency_usd_round, '$');
				break;
			case EUR:
				init("EUR", "978", 2, R.string.currency_eur_name,
						R.drawable.currency_rub_default, R.drawable.currency_eur_round, '€');
				break;
			case GOLD:
				init("XAU", "959", 0, R.string.currency_gold_name,
						R.drawable.currency_rub_default, R.drawable.currency_gold_round, CURRENCY_SYMBOL);
				break;
			case GBP:
				init("GBP", "826", 2, R.string.currency_gbp_name,
						R.drawable.currency_rub_default, R.drawable.currency_gbp_round, '£');
				break;
			case CHF:
				init("CHF", "756", 2, R.string.currency_chf_name,
						R.drawable.currency_rub_default, R.drawable.currency_chf_round, '₣');
				break;
			case JPY:
				init("JPY", "392", 0, R.string.currency_jpy_name,
						R.drawable.currency_rub_default, R.drawable.currency_jpy_round, '¥');
				break;
			case CNY:
				init("CNY", "156", 2, R.string.currency_chy_name,
						R.drawable.currency_rub_default, R.drawable.currency_cny_round, '¥');
				break;
			case UAH:
				init("UAH", "980", 2, R.string.currency_uah_name,
						R.drawable.currency_rub_default, R.drawable.currency_uah_round, '₴');
				break;
			case KZT:
				init("KZT", "398", 2, R.string.currency_kzt_name,
						R.drawable.currency_rub_default, R.drawable.currency_kzt_round, '₸');
				break;
			case BYN:
				init("BYN", "933", 2, R.string.currency_byn_name,
						R.drawable.currency_rub_default, R.drawable.currency_byn_round, '₷');
				break;
			case PLN:
				init("PLN", "985", 2, R.string.currency_pln_name,
						R.drawable.currency_rub_default, R.drawable.currency_pln_round, '₶');
				break;
			case XBT:
				// XBT has no numeric code here, so that slot holds a dashed string instead of
				// digits.
				init("XBT", "---", 8, R.string.currency_xbt_name,
						R.drawable.currency_rub_default, R.drawable.currency_xbt_round, '₿');
				break;
			case MXN:
				init("MXN", "484", 2, R.string.currency_mxn_name,
						R.drawable.currency_rub_default, R.drawable.currency_mxn_round, '$');
				break;
			case ILS:
				init("ILS", "376", 2, R.string.currency_ils_name,
						R.drawable.currency_rub_default, R.drawable.currency_ils_round, '₪');
				break;
			case NZD:
				init("NZD", "554", 2, R.string.currency_nzd_name,
						R.drawable.currency_rub_default, R.drawable.currency_nzd_round, '$');
				break;

			case CZK:
				init("CZK", "203", 2, R.string.currency_czk_name,
						R.drawable.currency_rub_default, R.drawable.currency_czk_round, '₻');
				break;
			case CAD:
				init("CAD", "124", 2, R.string.currency_cad_name,
						R.drawable.currency_rub_default, R.drawable.currency_cad_round, '$');
				break;
			case AUD:
				// The numeric code is kept as a string, so leading zeros as in 036 survive; stored
				// as an int it would become 36.
				init("AUD", "036", 2, R.string.currency_aud_name,
						R.drawable.currency_rub_default, R.drawable.currency_aud_round, '$');
				break;
			case PHP:
				init("PHP", "608", 2, R.string.currency_php_name,
						R.drawable.currency_rub_default, R.drawable.currency_aud_round, '$');
				break;
			default:
				// Thrown for every id without a case, including INDEFINITE (-1).
				throw new RuntimeException("Некорректный код валюты. id: " + id);
		}
	}

	private void init(String iso_code, String iso_num, int fractionDigits, int nameStringId,
					  int defaultIconResource, int roundIconResource, Character unicode) {
		this.iso_code = iso_code;
		this.iso_num = iso_num;
		this.fractionDigits = fractionDigits;
		this.nameStringId = nameStringId;
		this.defaultIconResource = defaultIconResource;
		this.roundIconResource = roundIconResource;
		this.unicode = unicode;
	}

	private void setId(@Id int id) {
		this.id = id;
	}

	@Id
	public int getId() {
		return id;
	}

	public String getIso_code() {
		return iso_code;
	}

	public String getIso_num() {
		return iso_num;
	}

	public int getFractionDigits() {
		return fractionDigits;
	}

	public int getNameStringId() {
		return nameStringId;
	}

	public int getDefaultIconResource() {
		return defaultIconResource;
	}

	public int getRoundIconResource() {
		return roundIconResource;
	}

	/**
	 * Converts the stored Character into a one-character string; for RUB, '₽' becomes "₽".
	 */
	public String getSymbol() {
		return Character.toString(unicode);
	}

	/** Сеттер порядка сортировки
	 *
	 * @param order порядок сортировки
	 * @return этот же объект валюты, чтобы вызов можно было использовать в цепочке
	 */
	public Currency setOrder1(int order) {
		// Changes the shared cached instance, so the new rank applies to every holder of that
		// currency until it is set again. Returning this lets getList chain the call after get.
		order1 = order;
		return this;
	}

	/** Возвращает номер сортировки по приоритету валют из файла ресурсов
	 *
	 * @param context контекст вызывающего окна
	 * @param currencyId идентификатор валюты
	 * @return порядок сортировки из ресурсов приложения
	 */
	public static int getOrder1FromRes(Context context, @Id int currencyId) {
		// Resources come from the caller's context, so the ranks can differ with that context's
		// resource configuration, such as locale.
		Resources res = context.getResources();
		int order1;
		switch (currencyId) {
			case RUB:
				order1 = res.getInteger(R.integer.currency_rub_order);
				break;
			case USD:
				order1 = res.getInteger(R.integer.currency_usd_order);
				break;
			case EUR:
				order1 = res.getInteger(R.integer.currency_eur_order);
				break;
			case GOLD:
				order1 = res.getInteger(R.integer.currency_gold_order);
				break;
			case GBP:
				order1 = res.getInteger(R.integer.currency_gbp_order);
				break;
			case CHF:
				order1 = res.getInteger(R.integer.currency_chf_order);
				break;
			case JPY:
				order1 = res.getInteger(R.integer.currency_jpy_order);
				break;
			case CNY:
				order1 = res.getInteger(R.integer.currency_cny_order);
				break;
			case UAH:
				order1 = res.getInteger(R.integer.currency_uah_order);
				break;
			case KZT:
				order1 = res.getInteger(R.integer.currency_kzt_order);
				break;
			case BYN:
				order1 = res.getInteger(R.integer.currency_byn_order);
				break;
			case PLN:
				order1 = res.getInteger(R.integer.currency_pln_order);
				break;
			case XBT:
				order1 = res.getInteger(R.integer.currency_xbt_order);
				break;
			case MXN:
				order1 = res.getInteger(R.integer.currency_mxn_order);
				break;
			case ILS:
				order1 = res.getInteger(R.integer.currency_isl_order);
				break;
			case NZD:
				order1 = res.getInteger(R.integer.currency_nzd_order);
				break;
			case CZK:
				order1 = res.getInteger(R.integer.currency_czk_order);
				break;
			case CAD:
				order1 = res.getInteger(R.integer.currency_cad_order);
				break;
			case AUD:
				order1 = res.getInteger(R.integer.currency_aud_order);
				break;
			case PHP:
				order1 = res.getInteger(R.integer.currency_php_order);
				break;
			default:
				// Ids with no case, such as INDEFINITE, get 99999, which sorts them after any
				// currency with a smaller resource rank.
				order1 = 99999;
				break;
		}
		return order1;
	}

	/** Возвращает список валют основной формы с их параметрами
	 *
	 * @param context контекст
	 * @return список валют с их параметрами
	 */
	public static List<Currency> getList(Context context) {
		// The capacity of 10 is only a hint; the list grows to hold the 17 currencies added below.
		List<Currency> list = new ArrayList<>(10);
		list.add(Currency.get(Currency.RUB).setOrder1(getOrder1FromRes(context, Currency.RUB)));
		list.add(Currency.get(Currency.USD).setOrder1(getOrder1FromRes(context, Currency.USD)));
		list.add(Currency.get(Currency.EUR).setOrder1(getOrder1FromRes(context, Currency.EUR)));

		// GOLD is not added between EUR and GBP, and XBT and PHP are left out as well, so these
		// three never appear in this list even though get accepts them.
		list.add(Currency.get(Currency.GBP).setOrder1(getOrder1FromRes(context, Currency.GBP)));
		list.add(Currency.get(Currency.CHF).setOrder1(getOrder1FromRes(context, Currency.CHF)));
		list.add(Currency.get(Currency.JPY).setOrder1(getOrder1FromRes(context, Currency.JPY)));
		list.add(Currency.get(Currency.CNY).setOrder1(getOrder1FromRes(context, Currency.CNY)));
		list.add(Currency.get(Currency.UAH).setOrder1(getOrder1FromRes(context, Currency.UAH)));
		list.add(Currency.get(Currency.KZT).setOrder1(getOrder1FromRes(context, Currency.KZT)));
		list.add(Currency.get(Currency.BYN).setOrder1(getOrder1FromRes(context, Currency.BYN)));
		list.add(Currency.get(Currency.PLN).setOrder1(getOrder1FromRes(context, Currency.PLN)));
		list.add(Currency.get(Currency.MXN).setOrder1(getOrder1FromRes(context, Currency.MXN)));
		list.add(Currency.get(Currency.ILS).setOrder1(getOrder1FromRes(context, Currency.ILS)));
		list.add(Currency.get(Currency.NZD).setOrder1(getOrder1FromRes(context, Currency.NZD)));
		list.add(Currency.get(Currency.CZK).setOrder1(getOrder1FromRes(context, Currency.CZK)));
		list.add(Currency.get(Currency.CAD).setOrder1(getOrder1FromRes(context, Currency.CAD)));
		list.add(Currency.get(Currency.AUD).setOrder1(getOrder1FromRes(context, Currency.AUD)));
		// Sorts in ascending rank: ranks 3, 1, 2 come out as 1, 2, 3. Collections.sort is stable,
		// so currencies with equal ranks keep the order in which they were added above.
		Collections.sort(list, (o1, o2) -> o1.order1 - o2.order1);
		return list;
	}

}
