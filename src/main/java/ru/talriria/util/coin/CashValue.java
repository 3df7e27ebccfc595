package ru.talriria.util.coin;

import java.util.HashMap;
import java.util.Map;

import ru.talriria.util.Util;

/** Контейнер для хранения сумм по валютам. Нормализует названия валют при добавлении значений
*/
public class CashValue extends HashMap<String, Integer> {
    private static final long serialVersionUID = 7958423280680444894L;

    /** Создает контейнер
    */
    public CashValue() {
        super();
    }

    /** Создает контейнер по копии данных
    @param src исходные данные
    @throws CurrencyException при наличии неправильных названий валют в исходных данных
    */
    public CashValue(Map src) throws CurrencyException {
        super();
        try {
            for ( Object key : src.keySet() ) {
                put(Currency.normalize(String.class.cast(key)), Integer.class.cast(src.get(key)));
            }
        } catch ( Exception e ) {
            throw new CurrencyException(e.toString());
        }
    }

    /** Возвращает значение по названию валюты
    @param currency название (код) валюты
    @return значение
    @throws CurrencyException если аргумент не распознан как название валюты
    */
    public int get(String currency) throws CurrencyException {
        return Util.getDefault(this, Currency.normalize(currency), 0);
    }

    /** Устанавливает значение
    @param currency название (код) валюты
    @param value значение
    @throws CurrencyException если аргумент не распознан как название валюты
    */
    public void put(String currency, int value) throws CurrencyException {
        super.put(Currency.normalize(currency), value);
    }

    /** Добавляет к значению
    @param currency название (код) валюты
    @param value прибавляемое значение
    @throws CurrencyException если аргумент не распознан как название валюты
    */
    public void add(String currency, int value) throws CurrencyException {
        currency = Currency.normalize(currency);
        int orgValue = get(currency);
        put(currency, orgValue+value);
    }

    /**
     * Negative amounts count as zero; only a positive value makes this return false.
     */
    public boolean isZero() {
        if ( isEmpty() ) {
            return true;
        }

        for ( String key : keySet() ) {
            try {
                int value = get(key);
                if ( value > 0 ) {
                    return false;
                }
            } catch ( CurrencyException ce ) {
            }
        }
        return true;
    }
}
