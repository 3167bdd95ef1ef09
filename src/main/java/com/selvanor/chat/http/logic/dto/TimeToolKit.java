/*
 * Turns millisecond timestamps into display strings in the JVM's default time zone: fixed
 * patterns, minute:second durations, and chat-style relative labels such as just now, yesterday or
 * a weekday. Most formatting goes through getTimeString, which builds a new SimpleDateFormat on
 * each call. The relative helpers choose a pattern by comparing the target date with the current
 * clock. Chinese segment prefixes and date patterns depend on the default Locale's language. The
 * date-formatting helpers catch exceptions and return an empty string.
 */
package com.selvanor.chat.http.logic.dto;

import util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 一个常用的时间小计算工具
 */
public class TimeToolKit {

	/**
	 * 时间戳对应的日期时间
	 * 
	 * @param timestamp
	 *            时间戳（毫秒）
	 * @return 日期对象
	 */
	public static Date getDateTime(long timestamp) {
		return new Date(timestamp);
	}

	/**
	 * 时间戳字串对应的日期时间
	 * 
	 * @param timestamp
	 *            时间戳（毫秒）
	 * @return 日期对象
	 */
	public static Date getDateTime(String timestamp) {
		// Parsing is left to StringUtils.toLong, and the result is then read as epoch
		// milliseconds.
		return getDateTime(StringUtils.toLong(timestamp));
	}

	/**
	 * 把指定时间戳按当前运行装置所在时区格式化为时间字串
	 * 
	 * @param timestamp
	 *            时间戳（毫秒）
	 * @param strTimePattern
	 *            时间格式
	 * @return 格式化后的时间字串，timestamp为null时返回空串
	 */
	public static String convertTimstampToDefaultTimeZone(String timestamp,
			String strTimePattern) {
		String strTime = "";
		// Only a null timestamp is short-circuited to the empty string; an empty or non-numeric
		// string still goes through StringUtils.toLong.
		if (null != timestamp) {
			Date date = getDateTime(timestamp);
			strTime = getTimeString(date, strTimePattern);
		}

		return strTime;
	}

	/**
	 * 把秒数转为分:秒,如 100转为1:40
	 * 
	 * @param i
	 *            秒数
	 * @return 分:秒字串
	 */
	public static String getMMSSFromSS(int i) {
		// Negative input returns a zero-padded "00:00", while other input pads only the seconds:
		// 100 gives 1 and 40, so "1:40", and 3600 gives "60:00" because minutes never roll over
		// into hours.
		if (i < 0) {
			return "00:00";
		}

		String strTimeFullFormat = "";
		String minute = String.format("%d", i / 60);
		String second = String.format("%02d", i % 60);

		strTimeFullFormat = minute + ":" + second;

		return strTimeFullFormat;
	}

	/**
	 * Formats the time as HH:mm and, when asked and the locale language is Chinese, puts a
	 * day-segment word in front, so 09:05 becomes "上午09:05"; any failure yields an empty string.
	 */
	private static String getTimeHH24Human(Date createTime,
			boolean isShowSegmentHuman) {
		String strTimeHH24 = "";
		try {
			String hh24Pattern = "HH:mm";
			String timeStr = getTimeString(createTime, hh24Pattern);

			// 加上显示时间段的汉字
			strTimeHH24 = (isShowSegmentHuman && isChineseLanguage() ? getTimeSegmentStr(timeStr)
					: "")
					+ timeStr;
		} catch (Exception e) {
			System.err.println("【DEBUG-getTimeHH24Human】计算出错：" + e.getMessage() + " 【NO】");
		}
		return strTimeHH24;
	}

	private static String getTimeSegmentStr(String timeStrHH24) {
		String TIME_SEGMENT_ZOURYAO = "凌晨";
		String TIME_SEGMENT_SHANGWU = "上午";
		String TIME_SEGMENT_Zhongwu = "中午";
		String TIME_SEGMENT_XIAWU = "下午";
		String TIME_SEGMENT_WANSHANG = "晚上";

		String timeSegmentStr = "";
		if (timeStrHH24 == null || timeStrHH24.length() < 2)
			return timeSegmentStr;
		try {
			// Reads the hour from the first two characters, so the input must start with a
			// two-digit 24-hour value like the HH:mm output. Hours 0–6 give 凌晨, 7–12 上午, 13 中午,
			// 14–18 下午 and 19–24 晚上, and a non-numeric prefix is caught and gives an empty string.
			int nowHour = Integer.parseInt(timeStrHH24.substring(0, 2));
			if (nowHour >= 0 && nowHour <= 6) {
				timeSegmentStr = TIME_SEGMENT_ZOURYAO;
			} else if (nowHour > 6 && nowHour <= 12) {
				timeSegmentStr = TIME_SEGMENT_SHANGWU;
			} else if (nowHour > 12 && nowHour <= 13) {
				timeSegmentStr = TIME_SEGMENT_Zhongwu;
			} else if (nowHour > 13 && nowHour <= 18) {
				timeSegmentStr = TIME_SEGMENT_XIAWU;
			} else if (nowHour > 18 && nowHour <= 24) {
				timeSegmentStr = TIME_SEGMENT_WANSHANG;
			}
		} catch (Exception e) {
			System.err.println("【DEBUG-getTimeSegmentStr】计算出错：" + e.getMessage() + " 【NO】");
		}
		return timeSegmentStr;
	}

	/**
	 * 按指定的时间格式表达参数date对象表示的日期时间
	 * 
	 * @param date
	 *            日期对象
	 * @param strTimePattern
	 *            时间格式
	 * @return 时间格式化后的字串（使用运行时区对应时区的时间）
	 */
	public static String getTimeString(Date date, String strTimePattern) {
		String strTime = "";
		try {
			// A new SimpleDateFormat on each call means no formatter instance is shared between
			// callers; an invalid pattern or a null date throws inside the try and is swallowed
			// silently, leaving the empty string.
			DateFormat df = new SimpleDateFormat(strTimePattern);

			df.setTimeZone(TimeZone.getDefault());
			strTime = df.format(date);
		} catch (Exception e) {
		}

		return strTime;
	}

	/**
	 * 格式化指定的日期时间为相对当前时间的简短显示
	 * 
	 * @param date
	 *            日期对象
	 * @return 时间格式化后的字串
	 */
	public static String getTimeStringAutoShort(Date date) {
		String strTime = "";
		try {
			// 获取现在的时间
			Calendar gc = new GregorianCalendar();
			gc.setTime(new Date());
			int thisYear = gc.get(Calendar.YEAR);
			int thisMonth = gc.get(Calendar.MONTH);
			int thisDay = gc.get(Calendar.DAY_OF_MONTH);

			// 获取参数时间
			Calendar msgGc = new GregorianCalendar();
			msgGc.setTime(date);
			int msgYear = msgGc.get(Calendar.YEAR);
			int msgMonth = msgGc.get(Calendar.MONTH);
			int msgDay = msgGc.get(Calendar.DAY_OF_MONTH);

			String strTimePattern = "HH:mm";

			// 此条消息发自同一年
			if (thisYear == msgYear) {
				// The span is now minus the date, so a future date gives a negative span; on the
				// same calendar day any span under 60000 ms, negative ones included, returns "刚刚".
				long timeSpan = gc.getTimeInMillis() - msgGc.getTimeInMillis();

				// 此条消息发自同一月同一日
				if (thisMonth == msgMonth && thisDay == msgDay) {
					if (timeSpan < 60 * 1000) {
						return "刚刚";
					} else {
						strTimePattern = "HH:mm";
					}
				} else if (timeSpan / (1000 * 60 * 60) > 24
						&& timeSpan / (1000 * 60 * 60) < 48) {
					return "昨天";
				} else if (timeSpan / (1000 * 60 * 60) > 48
						&& timeSpan / (1000 * 60 * 60) < 72) {
					return "前天";
				} else {
					// Reached when the integer hour count is exactly 24 or 48, is under 24 but on
					// a different day, or is 72 or more; for example, 30 hours ago returns 昨天
					// above, while exactly 24 hours ago lands here.
					strTimePattern = "M/d";
				}
			} else {
				// A different calendar year is enough, however close the two times are: a message
				// from 23:59 on Dec 31 viewed at 00:01 on Jan 1 shows the full yy/M/d HH:mm form.
				strTimePattern = "yy/M/d HH:mm";
			}

			strTime = getTimeString(date, strTimePattern);

		} catch (Exception e) {
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错：" + e.getMessage()
					+ " 【NO】");
		}

		return strTime;
	}

	/**
	 * 格式化指定的日期时间为相对当前时间的简短显示<br>
	 * 当天显示时间，昨天显示"昨天"，前天显示"前天"，一周之内显示星期，其余显示日期
	 * 
	 * @param date
	 *            日期对象
	 * @param showTime
	 *            非当天时是否在后面附加hh:mm(24小时制)时间
	 * @param appendDesc
	 *            附加的时间前是否加上所属的时间段
	 * @return 时间格式化后的字串
	 */
	public static String getTimeStringAutoShort2(Date date, boolean showTime,
			boolean appendDesc) {
		String strTime = "";
		try {
			boolean isChinese = isChineseLanguage();
			// 获取现在的时间
			Calendar gc = new GregorianCalendar();
			gc.setTime(new Date());
			int thisYear = gc.get(Calendar.YEAR);
			int thisMonth = gc.get(Calendar.MONTH) + 1;
			int thisDay = gc.get(Calendar.DAY_OF_MONTH);

			// 获取参数时间
			Calendar msgGc = new GregorianCalendar();
			msgGc.setTime(date);
			int msgYear = msgGc.get(Calendar.YEAR);
			int msgMonth = msgGc.get(Calendar.MONTH) + 1;
			int msgDay = msgGc.get(Calendar.DAY_OF_MONTH);

			// 附加在日期描述后面的时间
			String hhmmDesc = showTime ? " " + getTimeHH24Human(date, appendDesc) : "";

			// 此条消息发自同一年
			if (thisYear == msgYear) {
				long timeSpan = gc.getTimeInMillis() - msgGc.getTimeInMillis();

				// 此条消息发自同一月同一日
				if (thisMonth == msgMonth && thisDay == msgDay) {
					strTime = getTimeHH24Human(date, true);
				} else {
					Calendar yesterday = new GregorianCalendar();
					yesterday.add(Calendar.DAY_OF_MONTH, -1);
					Calendar dayBeforeYesterday = new GregorianCalendar();
					dayBeforeYesterday.add(Calendar.DAY_OF_MONTH, -2);

					// Only month and day are compared with calendars rolled back one and two days,
					// and the enclosing same-year check supplies the year, so a message from Dec
					// 31 viewed on Jan 1 goes to the year branch instead.
					if (msgMonth == yesterday.get(Calendar.MONTH) + 1
							&& msgDay == yesterday.get(Calendar.DAY_OF_MONTH)) {
						strTime = "昨天" + hhmmDesc;
					} else if (msgMonth == dayBeforeYesterday.get(Calendar.MONTH) + 1
							&& msgDay == dayBeforeYesterday.get(Calendar.DAY_OF_MONTH)) {
						strTime = "前天" + hhmmDesc;
					} else if (timeSpan / (1000 * 60 * 60) < 168) {
						// 此条消息在一周之内
						String[] dayOfWeekZh = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
						// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives
						// the array index; within 168 hours (7 days) the Chinese weekday name is
						// used whatever the locale.
						return dayOfWeekZh[msgGc.get(Calendar.DAY_OF_WEEK) - 1]
								+ hhmmDesc;
					} else {
						return getTimeString(date,
								isChineseLanguage() ? "M月d日" : "M/d")
								+ hhmmDesc;
					}
				}
			} else {
				strTime = getTimeString(date, isChinese ? "yy年M月d日" : "yy/M/d")
						+ hhmmDesc;
			}

		} catch (Exception e) {
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错：" + e.getMessage()
					+ " 【NO】");
		}

		return strTime;
	}

	/**
	 * Defaults to true, so if reading the default locale throws, Chinese formatting is used;
	 * otherwise only a default language of zh returns true, which covers zh_CN and zh_TW alike.
	 */
	private static boolean isChineseLanguage() {
		boolean isChineseSimple = true;
		try {
			isChineseSimple = Locale.getDefault().getLanguage()
					.equals(new Locale("zh").getLanguage());
		} catch (Exception e) {
			System.err.println("【DEBUG-isChineseLanguage】" + e.getMessage());
		}
		return isChineseSimple;
	}

	public static void main(String[] args) {
	}
}
