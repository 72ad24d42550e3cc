/*
 * Formats an amount with a currency record's sign and amount precision.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别格式化工具类
 */
public class CurrencyFormatUtil {

    /**
     * 按币别的符号与金额精度格式化金额，如 ¥1,234.50
     */
    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        // A null amount counts as zero; without a currency the amount prints plainly, with no sign
        // or grouping.
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        if (currency == null) {
            return value.toPlainString();
        }
        int precision = currency.getInt("amtprecision");
        // The pattern has one 0 per decimal place: precision 2 gives "#,##0.00", so 1234.5 prints
        // as 1,234.50, and precision 0 gives "#,##0".
        DecimalFormat format = new DecimalFormat(precision > 0 ? "#,##0." + new String(new char[precision]).replace('\0', '0') : "#,##0");
        // Rounding half-up before formatting fixes the digits shown, so 1.005 at precision 2
        // becomes 1.01.
        return currency.getString("sign") + format.format(value.setScale(precision, RoundingMode.HALF_UP));
    }
}
