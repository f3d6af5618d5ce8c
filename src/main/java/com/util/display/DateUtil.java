/*
 * Formats and parses times for display: current or given instants as UTC ISO-8601 strings or in
 * caller-supplied patterns, epoch counts in seconds or milliseconds, Chinese weekday names, and
 * elapsed times as clock-style or single-unit strings. Each call builds its own SimpleDateFormat,
 * so no formatter state is shared between calls. Methods that set no time zone use the device
 * default, while the ISO helpers and parseTime fix UTC. formatDate, formatSeconds,
 * formatSecondsWith and formatEpoch all go through formatTimestamp. isWeekday and isWeekend
 * compare the name that getWeekdayName returns.
 */
package com.util.display;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.collections.ArraysKt;

/**
 * 时间工具类
 *
 */

public class DateUtil {

	/**
	 * 精确到毫秒
	 */
	public static String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static String SHORT_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * 当前UTC 时间
	 */
	public static String nowIsoString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The 'Z' in the pattern is printed as literal text, so the zone is forced to UTC here to
		// make that suffix true.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	public static String formatIso(long timemillis) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(timemillis));
	}

	public static int nowSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Uses the device default time zone and locale, unlike formatIso.
	 */
	public static String formatMillis(long millis, String format) {
		return new SimpleDateFormat(format).format(new Date(millis));
	}

	public static String nowDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(new Date());
	}

	public static int getCurrentSeconds() {
		return (int) (new Date().getTime() / 1000);
	}

	/**
	 * 获取当前系统时间,返回设置格式的字符串
	 * 
	 * @param format
	 *            时间格式 eg.yyyy-MM-dd HH:mm:ss
	 * @return 按 format 格式化的系统当前时间
	 */
	public static String formatNow(String format) {
		Date date = new Date();
		SimpleDateFormat mSDf = new SimpleDateFormat(format, Locale.getDefault());
		return mSDf.format(date);
	}

	// 时间字符串转long
	public static long parseTime(String strTime, String format) {
		// Stays 0 when parsing fails, so a failed parse and the epoch instant both return 0.
		long time = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// The string is read as UTC, so "1970-01-01 00:00" with SHORT_FORMAT gives 0 whatever the
		// device zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = sdf.parse(strTime);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;

	}

	public static String formatDate(long miliseconds) {
		return formatTimestamp(miliseconds, "yyyyMMdd");
	}

	public static String formatTimestamp(long timestamp, String format) {
		// Values below 10000000000 are taken as seconds and scaled to milliseconds: 1700000000
		// becomes 1700000000000, while 1700000000000 passes unchanged.
		if (timestamp < 10000000000L) {
			timestamp *= 1000;
		}
		Date date = new Date(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		return sdf.format(date);
	}

	public static String formatSeconds(double seconds) {
		// The double is converted to milliseconds before formatTimestamp, so present-day values
		// are past its seconds threshold and are not scaled again; fractions of a millisecond are
		// truncated.
		return formatTimestamp((long) (seconds * 1000), SHORT_FORMAT);
	}

	public static String formatSecondsWith(double seconds, String format) {
		return formatTimestamp((long) (seconds * 1000), format);
	}

	public static String formatEpoch(long timestamp, String format) {
		return formatTimestamp(timestamp, format);
	}

	public static String getWeekdayName(Date date) {
		String[] weekdayNames = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// Calendar numbers the days from Sunday as 1 to Saturday as 7, so subtracting one indexes
		// the array from 星期日.
		int i = c.get(Calendar.DAY_OF_WEEK);
		return weekdayNames[i - 1];
	}

	public static boolean isWeekday(Date date) {
		return ArraysKt
				.asList(new String[] {
						"星期一", "星期二", "星期三", "星期四", "星期五" })
				.contains(getWeekdayName(date));
	}

	public static boolean isWeekend(Date date) {
		return ArraysKt
				.asList(new String[] {
						"星期日", "星期六" }).contains(getWeekdayName(date));
	}

	public static String formatDuration(int seconds) {
		int hours, minutes, remain, remainSeconds;
		String formatString;
		if (seconds <= 0) {
			return "00:00";
		}
		// Example: 3725 seconds is 62 minutes, so the hour branch yields 1 hour, 2 minutes and
		// 3725 - 3600 - 120 = 5 seconds, "01:02:05"; 125 seconds gives "02:05".
		minutes = seconds / 60; // 总分钟
		if (minutes < 60) {
			remainSeconds = seconds % 60;
			formatString = padTwoDigits(minutes) + ":" + padTwoDigits(remainSeconds);
		} else {
			hours = minutes / 60; // 总小时
			// From 100 hours up, the result is clamped to this fixed string.
			if (hours > 99) {
				return "99:59:59";
			}
			remain = minutes % 60; // 余分钟
			// 余秒
			remainSeconds = seconds - hours * 3600 - remain * 60;
			formatString = padTwoDigits(hours) + ":" + padTwoDigits(remain) + ":" + padTwoDigits(remainSeconds);
		}
		return formatString;
	}

	public static String padTwoDigits(int i) {
		// Only 0 to 9 get a leading zero; negative numbers and numbers with two or more digits are
		// returned as they are.
		if (i >= 0 && i < 10) {
			return "0" + Integer.toString(i);
		} else {
			return "" + i;
		}
	}

	/**
	 * 将毫秒数换算成人类所能读懂的格式，只取最大的单位（如 5小时、20分钟 或 3秒）
	 */
	public static String formatHumanDuration(long milliseconds) {
		StringBuilder builder = new StringBuilder();
		// Integer division drops the sub-second part, so any value under 1000 ms returns an empty
		// string.
		long seconds = milliseconds / 1000;
		if (seconds < 1) {
			return "";
		}

		final long hour = seconds / 3600;
		// Only the largest non-zero unit is reported: 5400000 ms is 5400 s, which gives "1小时", and
		// 90000 ms gives "1分钟".
		if (hour != 0) {
			builder.append(hour).append("小时");
			return builder.toString();
		}
		seconds -= hour * 3600;
		final long min = seconds / 60;
		if (min != 0) {
			builder.append(min).append("分钟");
			return builder.toString();
		}
		seconds -= min * 60;
		final long sec = seconds;
		if (sec != 0) {
			builder.append(sec).append("秒");
			return builder.toString();
		}

		return "";
	}

	/**
	 * 将毫秒数换算成“00:00”格式的
	 */
	public static String formatMinutesSeconds(long milliseconds) {
		if (milliseconds < 0) {
			return "";
		}
		StringBuffer durationBuffer = new StringBuffer();
		long duration = milliseconds / 1000;
		// Minutes are not wrapped into hours, so 125000 ms gives "02:05" and three hours gives
		// "180:00".
		long minutes = duration / 60;
		if (minutes < 10) {
			durationBuffer.append("0");
			durationBuffer.append(minutes);
			durationBuffer.append(":");
		} else {
			durationBuffer.append(minutes);
			durationBuffer.append(":");
		}
		long seconds = duration - minutes * 60;
		if (seconds < 10) {
			durationBuffer.append("0");
			durationBuffer.append(seconds);
		} else {
			durationBuffer.append(seconds);
		}
		return durationBuffer.toString();
	}
}
