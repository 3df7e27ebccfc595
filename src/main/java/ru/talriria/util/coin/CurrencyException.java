package ru.talriria.util.coin;

/**Исключение для некорректных данных о валютах и/или несоответствии количества монет номинальной стоимости самих монет
*/
public class CurrencyException extends Exception {
    private static final long serialVersionUID = -4137949991235626910L;

    /**
     * Callers that wrap another exception pass its toString(), so only the message is kept, not
     * the cause's stack trace.
     */
    public CurrencyException(String desc) {
        super(desc);
    }
}
