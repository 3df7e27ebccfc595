package ru.talriria.util.coin;

import java.util.ArrayList;
import java.util.List;

/** Объект для хранения названия валюты и номинальной стоимости монеты
*/
public class Coin extends ArrayList<Object> {
    private static final long serialVersionUID = -3832615378483322058L;

    /** Создает данные
    @param currency название валюты (по тем же правилам, что и {@link Currency#normalize})
    @param value номинальная стоимость
    @throws CurrencyException если аргумент не распознан как название валюты
    */
    public Coin(String currency, int value) throws CurrencyException {
        super();
        setCoinData(currency, value);
    }

    /** Создает данные
    @param textCoin текстовая строка с названием валюты и стоимостью, разделенными не буквенно-цифровыми символами
    @throws CurrencyException если аргумент не распознан как название валюты или не задает значение
    */
    public Coin(String textCoin) throws CurrencyException {
        super();
        try {
            // Separators are runs of non-word characters, so "RUB 10" and "rub:10" both parse and
            // fields past the second are ignored. A minus sign is a separator, so "RUB -5" gives
            // 5.
            String[] fields = textCoin.trim().split("\\W+");
            setCoinData(fields[0], Integer.parseInt(fields[1]));
        } catch ( Exception e ) {
            throw new CurrencyException(e.toString());
        }
    }

    /** Создает данные
    @param listCoin массив/список с названием валюты как первым элементом и стоимостью как вторым
    @throws CurrencyException если аргумент не распознан как название валюты или не задает значение
    */
    public Coin(List listCoin) throws CurrencyException {
        super();
        try {
            setCoinData(String.class.cast(listCoin.get(0)),
                Integer.class.cast(listCoin.get(1)));
        } catch ( Exception e ) {
            throw new CurrencyException(e.toString());
        }
    }

    /** Возвращает название валюты
    @return название валюты
    */
    public String getCurrency() {
        return String.class.cast(get(0));
    }

    /** Возвращает номинальную стоимость монеты
    @return значение монеты
    */
    public int getValue() {
        return Integer.class.cast(get(1));
    }

    /**
     * The layout is fixed: index 0 holds the normalized currency and index 1 the value, which
     * getCurrency() and getValue() read. Normalization fails before anything is added.
     */
    private void setCoinData(String currency, int value) throws CurrencyException {
        ensureCapacity(2);
        add(0, Currency.normalize(currency));
        add(1, value);
        trimToSize();
    }
}
