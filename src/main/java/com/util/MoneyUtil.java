package com.util;

import java.math.BigDecimal;

/**
 * 金额工具类
 *
 */
public class MoneyUtil {

    /**
     * 将金额格式化为保留两位小数的字符串
     *
     * @param yuan 单位元
     * @return 返回对应的金额 格式保留2位小数
     * */
    public static String formatTwoDecimals (double yuan){
        // Rounds to two places, e.g. 3.456 gives "3.46". The decimal separator follows the default
        // locale.
        return String.format("%.2f", yuan);
    }

    /**
     * 元转换分,保留小数点后2位
     * @param yuan 单位元
     * @return 单位为分 金额
     * */
    public static int yuanToFen (String yuan){
        // A null input yields 0 fen.
        if(yuan == null){
            return 0;
        }
        int result = 0;
        try{
            // Digits past the second decimal are truncated toward zero: "12.345" gives 1234 and
            // "-1.239" gives -123. Non-numeric text or a result beyond int range throws
            // NumberFormatException, which yields 0.
            result = Integer.valueOf((new BigDecimal(yuan)).multiply(new BigDecimal("100")).toBigInteger().toString());
        }catch (NumberFormatException e){
            ;
        }
        return result;
    }

}
