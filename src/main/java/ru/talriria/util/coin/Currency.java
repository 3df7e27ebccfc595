package ru.talriria.util.coin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Список поддерживаемых валют и их цифровые коды
*/
public class Currency {
    /**
     * Filled only through addAliases(). It holds primary names, a map from each alias to its
     * primary name, and a map from each primary name to its numeric code.
     */
    private static final Set<String> CURRENCY_SET = new HashSet<String>();
    private static final Map<String, String> ALIAS_MAP = new HashMap<String, String>();
    private static final Map<String, Integer> CODES_MAP = new HashMap<String, Integer>();

    static {
        // The maps are declared above this block, so they exist when it runs. Placed above them,
        // it would fail on null maps.
        addAliases("RUB", 643, "RU", "RUR", "RUS");
        addAliases("CZK", 203, "CZ", "CZE");
        addAliases("USD", 840, "US", "USA");
        addAliases("EUR", 978, "EU");
        addAliases("UZS", 860, "UZ", "UZB");
    }

    /** Нормализует название валюты
    @param currency название валюты
    @return нормализованное значение
    @throws CurrencyException если не удалось нормализовать
    */
    public static String normalize(String currency) throws CurrencyException {
        if ( currency == null ) {
            throw new CurrencyException("Null currency");
        }

        // Locale.US keeps case folding independent of the default locale. Primary names are
        // checked first, so an alias equal to a primary name never applies.
        currency = currency.toUpperCase(Locale.US);
        if ( CURRENCY_SET.contains(currency) ) {
            return currency;
        } else if ( ALIAS_MAP.containsKey(currency) ) {
            return ALIAS_MAP.get(currency);
        } else {
            throw new CurrencyException("Unknown currency "+currency);
        }
    }

    /** Возвращает трехзначный цифровой код валюты
    @param currency название валюты
    @return цифровой код
    @throws CurrencyException если не удалось нормализовать
    */
    public static int getNumericCode(String currency) throws CurrencyException {
        currency = normalize(currency);

        // Every name normalize() returns was registered together with a code, so this lookup
        // succeeds for any normalized name.
        if ( CODES_MAP.containsKey(currency) ) {
            return CODES_MAP.get(currency);
        } else {
            throw new CurrencyException("Unknown currency "+currency);
        }
    }

    /** Добавляет описание валюты
    @param currency основное название валюты
    @param digital цифровой код
    @param alias дополнительные названия (псевдонимы)
    */
    public static void addAliases(String currency, int digital, String ... alias) {
        if ( currency == null ) {
            return;
        }

        // Registering a name again replaces its code, and each alias is re-pointed to the latest
        // currency.
        currency = currency.toUpperCase(Locale.US);
        CURRENCY_SET.add(currency);
        CODES_MAP.put(currency, digital);
        for ( String aliasName : alias ) {
            if ( aliasName == null ) {
                continue;
            }

            aliasName = aliasName.toUpperCase(Locale.US);
            ALIAS_MAP.put(aliasName, currency);
        }
    }
}
