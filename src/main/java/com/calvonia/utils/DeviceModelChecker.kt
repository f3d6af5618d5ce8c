/*
 * Tells whether the running device matches fixed lists of model names or a brand substring, read
 * from android.os.Build. Each model check builds a fresh set on every call and tests the
 * upper-cased Build.MODEL for exact membership. The brand check instead uses a substring test on
 * the upper-cased Build.BRAND.
 */
package com.calvonia.utils

import android.os.Build
import java.util.Locale

class DeviceModelChecker {

    companion object ModelMatcher {
        @JvmStatic
        fun isOppoModel(): Boolean {
            val special_model = HashSet<String>()
            special_model.add("OPPO R9M")
            special_model.add("OPPO R9S")
            special_model.add("OPPO R9S PLUS")
            special_model.add("OPPO R9S PLUST")
            special_model.add("OPPO R9SK")
            special_model.add("OPPO R9ST")
            special_model.add("OPPO A57")
            special_model.add("OPPO A57T")
            special_model.add("OPPO A59M")
            special_model.add("OPPO A59S")
            special_model.add("OPPO R7S")
            special_model.add("OPPO R7SPLUS")
            special_model.add("OPPO R7SM")
            special_model.add("OPPO R7PLUSM")
            special_model.add("OPPO R9TM")
            special_model.add("OPPO R7PLUSM")
            // Exact match after upper-casing only: a model reported in lower case with the same
            // spacing matches, but one with an extra suffix or a missing space does not;
            // toUpperCase() without arguments uses the default locale.
            return special_model.contains(Build.MODEL.toUpperCase())
        }

        /**
         * 基于系统提供的手机型号进行规则匹配
         */
        @JvmStatic
        fun isHuaweiModel(): Boolean {
            val special_model = HashSet<String>()
            special_model.add("VIE AL10")
            special_model.add("TRT AL00")
            special_model.add("NTS AL00")
            special_model.add("DLI AL10")
            return special_model.contains(Build.MODEL.toUpperCase())
        }

        /**
         * 基于系统提供的品牌信息进行规则匹配
         */
        @JvmStatic
        fun isHuaweiBrand(): Boolean {
            // Substring test, so any brand string containing the word, in any case, returns true.
            return Build.BRAND.toUpperCase(Locale.getDefault()).contains("HUAWEI")
        }

        @JvmStatic
        fun isYuFlyModel(): Boolean {
            val special_model = HashSet<String>()
            special_model.add("YU FLY F9")
            return special_model.contains(Build.MODEL.toUpperCase())
        }

        @JvmStatic
        fun isVivoModel(): Boolean {
            val special_model = HashSet<String>()
            special_model.add("VIVO X6D")
            special_model.add("VIVO X6PLUS D")
            return special_model.contains(Build.MODEL.toUpperCase())
        }
    }

}
