package ru.talriria.util.coin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Список для хранения и управления списками монет
*/
public class CoinsList extends HashMap<String, ArrayList<Integer>> {
    private static final long serialVersionUID = 1118377872843443435L;

    /** Создает список
    */
    public CoinsList() {
        super();
    }

    /** Создает список по копии данных
    @param src исходные данные
    */
    public CoinsList(Map src) {
        // Non-Integer values and unrecognized currencies are skipped silently.
        super();
        for ( Object key : src.keySet() ) {
            try {
                String currency = String.class.cast(key);
                List list = List.class.cast(src.get(key));
                for ( Object value : list ) {
                    try {
                        add(currency, Integer.class.cast(value).intValue());
                    } catch ( Exception e ) {
                    }
                }
            } catch ( Exception e ) {
            }
        }
    }

    /** Добавляет в конец списка
    @param currency название (код) валюты
    @param value номинальная стоимость монеты
    */
    public void add(String currency, int value) {
        // Duplicates are kept, and order is insertion order until sort().
        try {
            ArrayList<Integer> list = getCurrencyList(currency);
            list.add(Integer.valueOf(value));
        } catch ( CurrencyException ce ) {
        }
    }

    /** Добавляет в конец списка
    @param coin объект с валютой и значением
    */
    public void add(Coin coin) {
        add(coin.getCurrency(), coin.getValue());
    }

    /** Объединяет значения текущего объекта и исходного
    @param srcList исходные данные
    */
    public void add(CoinsList srcList) {
        // When this object lacks the key, a copy of the source's list is stored.
        for ( String key : srcList.keySet() ) {
            ArrayList<Integer> dstList = get(key);
            ArrayList<Integer> list = srcList.get(key);
            if ( dstList == null ) {
                put(key, new ArrayList<Integer>(list));
            } else {
                dstList.addAll(list);
            }
        }
    }

    /** Сортировка номинальных стоимостей монет
    */
    public void sort() {
        // Sorts ascending, in place.
        for ( String key : keySet() ) {
            ArrayList<Integer> list = get(key);
            Collections.sort(list);
        }
    }

    /** Проверяет наличие такой монеты в списке
    @param currency название (код) валюты
    @param value номинальная стоимость монеты
    @return значение
    */
    public boolean contains(String currency, int value) {
        // An unknown currency or a missing list gives false.
        try {
            ArrayList<Integer> list = get(Currency.normalize(currency));
            return list.contains(value);
        } catch ( Exception e ) {
            return false;
        }
    }

    /** Проверяет наличие такой монеты в списке
    @param coin объект с валютой и значением
    @return значение
    */
    public boolean contains(Coin coin) {
        return contains(coin.getCurrency(), coin.getValue());
    }

    /** Проверяет находится ли стоимость монеты в диапазонах значений уже существующих монет
    @param currency название (код) валюты
    @param value номинальная стоимость монеты
    @return значение
    */
    public boolean inLimits(String currency, int value) {
        // Checks the inclusive range between the smallest and largest stored value. An empty or
        // missing list gives false.
        try {
            ArrayList<Integer> list = get(Currency.normalize(currency));
            int min = Collections.min(list).intValue();
            int max = Collections.max(list).intValue();
            return (min <= value) && (value <= max);
        } catch ( Exception e ) {
            return false;
        }
    }

    /** Проверяет находится ли стоимость монеты в диапазонах значений уже существующих монет
    @param coin объект с валютой и значением
    @return значение
    */
    public boolean inLimits(Coin coin) {
        return inLimits(coin.getCurrency(), coin.getValue());
    }

    /** Возвращает список тех монет из внешнего списка, которые находятся в диапазонах значений уже существующих монет
    @param srcList внешний список
    @return список
    */
    public CoinsList inLimitsList(CoinsList srcList) {
        // Only currencies present in both objects are kept. Source duplicates stay, and the result
        // is sorted.
        CoinsList destList = new CoinsList();

        for ( String currency : keySet() ) {
            ArrayList<Integer> srcCoinsList = srcList.get(currency);
            if ( srcCoinsList == null ) {
                continue;
            }

            ArrayList<Integer> destCoinsList = get(currency);
            // Every list here must be non-empty, because Collections.min throws
            // NoSuchElementException otherwise and nothing here catches it.
            int min = Collections.min(destCoinsList).intValue();
            int max = Collections.max(destCoinsList).intValue();

            for ( int value : srcCoinsList ) {
                if ( (min <= value) && (value <= max) ) {
                    destList.add(currency, value);
                }
            }
        }

        destList.sort();
        return destList;
    }

    /** Возвращает суммарную стоимость монет
    @return суммарная стоимость
    */
    public CashValue getTotals() {
        // Each entry is one coin, so the total is the plain sum of the denominations.
        CashValue coinsValues = new CashValue();

        for ( String key : keySet() ) {
            ArrayList<Integer> list = get(key);
            int totalValue = 0;

            for ( int value : list ) {
                totalValue += value;
            }

            try {
                coinsValues.put(key, totalValue);
            } catch ( CurrencyException ce ) {
            }
        }

        return coinsValues;
    }

    /** Возвращает минимальные стоимости монет
    @return минимальные стоимости
    */
    public CashValue getMinValue() {
        CashValue coinsValues = new CashValue();

        for ( String key : keySet() ) {
            ArrayList<Integer> list = get(key);
            Integer min = Collections.min(list);
            // min is an Integer, so this call resolves to HashMap.put, with no normalization and
            // no CurrencyException. The keys here were already normalized on insert.
            coinsValues.put(key, min);
        }

        return coinsValues;
    }

    private ArrayList<Integer> getCurrencyList(String currency) throws CurrencyException {
        currency = Currency.normalize(currency);
        ArrayList<Integer> list = get(currency);
        if ( list == null ) {
            list = new ArrayList<Integer>();
            put(currency, list);
        }
        return list;
    }
}
