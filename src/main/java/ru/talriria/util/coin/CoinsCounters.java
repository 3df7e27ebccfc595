package ru.talriria.util.coin;

import java.util.HashMap;
import java.util.Map;

import ru.talriria.util.Util;

/** Список для хранения и управления количествами монет
*/
public class CoinsCounters extends HashMap<String, HashMap<String, Integer>> {
    private static final long serialVersionUID = 5447945630663111867L;

    /** Создает список
    */
    public CoinsCounters() {
        super();
    }

    /** Создает список по копии данных
    @param src исходные данные
    */
    public CoinsCounters(Map src) {
        // Inner keys must be Strings holding integers, and counts must be Integers. Any entry or
        // currency that fails is skipped silently rather than thrown. Denominations are rewritten
        // by Integer.toString, so "010" is stored as "10".
        super();
        for ( Object key1 : src.keySet() ) {
            try {
                String currency = String.class.cast(key1);
                Map map2 = Map.class.cast(src.get(key1));
                for ( Object key2 : map2.keySet() ) {
                    try {
                        int value = Integer.parseInt(String.class.cast(key2));
                        int count = Integer.class.cast(map2.get(key2));
                        put(currency, value, count);
                    } catch ( Exception e ) {
                    }
                }
            } catch ( Exception e ) {
            }
        }
    }

    /** Возвращает количество монет заданного номинала
    @param currency название (код) валюты
    @param value номинальная стоимость монеты
    @return количество монет
    */
    public int get(String currency, int value) {
        // An unknown currency, a missing currency map or a missing denomination all read as 0.
        try {
            return get(Currency.normalize(currency)).get(Integer.toString(value)).intValue();
        } catch ( Exception e ) {
            return 0;
        }
    }

    /** Возвращает количество монет заданного номинала
    @param coin объект с валютой и значением
    @return количество монет
    */
    public int get(Coin coin) {
        return get(coin.getCurrency(), coin.getValue());
    }

    /** Устанавливает количество монет заданного номинала
    @param currency название (код) валюты
    @param value номинальная стоимость монеты
    @param counter количество монет
    */
    public void put(String currency, int value, int counter) {
        // An unrecognized currency is ignored without notice.
        try {
            HashMap<String, Integer> currencyMap = getCurrencyMap(currency);
            currencyMap.put(Integer.toString(value), counter);
        } catch ( CurrencyException ce ) {
        }
    }

    /** Устанавливает количество монет заданного номинала
    @param coin объект с валютой и значением
    @param counter количество монет
    */
    public void put(Coin coin, int counter) {
        put(coin.getCurrency(), coin.getValue(), counter);
    }

    /** Проверяет наличие счетчика для заданного номинала
    @param currency название (код) валюты
    @param value номинальная стоимость монеты
    @return true, если для заданного номинала есть счетчик
    */
    public boolean contains(String currency, int value) {
        // Returns true even when the stored count is 0.
        try {
            return get(Currency.normalize(currency)).containsKey(Integer.toString(value));
        } catch ( Exception e ) {
            return false;
        }
    }

    /** Проверяет наличие счетчика для заданного номинала
    @param coin объект с валютой и значением
    @return true, если для заданного номинала есть счетчик
    */
    public boolean contains(Coin coin) {
        return contains(coin.getCurrency(), coin.getValue());
    }

    /** Добавляет к количеству монет заданного номинала
    @param currency название (код) валюты
    @param value номинальная стоимость монеты
    @param delta значение, на которое увеличится/уменьшится количество существующих монет
    */
    public void add(String currency, int value, int delta) {
        // Counts are clamped at 0, so a count of 2 with delta -5 stores 0. An unrecognized
        // currency is ignored.
        try {
            HashMap<String, Integer> currencyMap = getCurrencyMap(currency);
            String key = Integer.toString(value);
            int counter = Util.getDefault(currencyMap, key, 0)+delta;
            if ( counter < 0 ) {
                counter = 0;
            }
            currencyMap.put(key, counter);
        } catch ( CurrencyException ce ) {
        }
    }

    /** Добавляет к количеству монет заданного номинала
    @param coin объект с валютой и значением
    @param delta значение, на которое увеличится/уменьшится количество существующих монет
    */
    public void add(Coin coin, int delta) {
        add(coin.getCurrency(), coin.getValue(), delta);
    }

    /** Возвращает общую стоимость всех монет
    @return общая стоимость
    */
    public CashValue getTotals() {
        // Sums denomination times count for each currency, with no overflow check. Entries that
        // fail to parse are skipped, and a currency with no counters yields 0.
        CashValue values = new CashValue();
        for ( String currency : keySet() ) {
            HashMap<String, Integer> currencyMap = get(currency);
            int sum = 0;
            for ( String valueStr : currencyMap.keySet() ) {
                try {
                    int value = Integer.parseInt(valueStr);
                    int counter = currencyMap.get(valueStr).intValue();
                    sum += value*counter;
                } catch ( Exception e ) {
                }
            }
            try {
                values.put(currency, sum);
            } catch ( CurrencyException ce ) {
            }
        }
        return values;
    }

    /**
     * Inner maps are keyed by the denomination's decimal string. Normalizing here makes aliases
     * share one map, which is created on first use.
     */
    private HashMap<String, Integer> getCurrencyMap(String currency) throws CurrencyException {
        currency = Currency.normalize(currency);
        HashMap<String, Integer> currencyMap = get(currency);
        if ( currencyMap == null ) {
            currencyMap = new HashMap<String, Integer>();
            put(currency, currencyMap);
        }
        return currencyMap;
    }
}
