package com.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Shows a message's time relative to now, e.g. "5 minutes ago, 10:30".
 */
public class TimeFormatter {

	private Context context;

	public TimeFormatter(Context context) {
		this.context = context;
	}

	// An unreadable time (null) shows as "".
	public String format(Date date) {
		if (date == null)
			return "";
		return DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.WEEK_IN_MILLIS, 0).toString();
	}
}
