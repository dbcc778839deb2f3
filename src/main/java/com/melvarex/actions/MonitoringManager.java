/*
 * Reports a problem or user feedback to the monitoring webservice. sendMonitoringMessage drops the
 * message when there is no context, the text is empty or the network is unreachable. Otherwise it
 * picks a localized context string and a message template by type, formats the caller's text into
 * the template, and posts both as the "context" and "message" parameters to
 * AppParameters.MONITORING_URL.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.tordarex.grimper.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to report data related issues to developers through the monitoring service.
 */
public class MonitoringManager {

	public enum MonitoringActionType {
		DATA_PARSING_ERROR,
		BILLING_ERROR,
		IMAGE_UNREACHABLE_ERROR,
		FILE_UNREACHABLE_ERROR,
		USER_FEEDBACK
	}

	public static void sendMonitoringMessage(Context context, MonitoringActionType type, String message) {

		// Context is checked first, so getApplicationContext is never reached on null. When any
		// check fails, nothing is queued or retried and the message is lost.
		if (context == null || Utils.isEmptyString(message) || !Utils.isNetworkReachable(context.getApplicationContext())) {
			return;
		}

		String context_str = "";
		String message_str = "";

		// Type must not be null, because switching on a null enum throws NullPointerException.
		// Every constant has a case, so both empty defaults are always replaced.
		switch (type) {
		case DATA_PARSING_ERROR:
			context_str = context.getString(R.string.monitoring_webservice_context);
			message_str = context.getString(R.string.monitoring_webservice_message, message);
			break;
		case BILLING_ERROR:
			context_str = context.getString(R.string.monitoring_billing_context);
			message_str = context.getString(R.string.monitoring_billing_message, message);
			break;
		case IMAGE_UNREACHABLE_ERROR:
			context_str = context.getString(R.string.monitoring_download_context);
			message_str = context.getString(R.string.monitoring_download_cover_message, message);
			break;
		case FILE_UNREACHABLE_ERROR:
			context_str = context.getString(R.string.monitoring_download_context);
			message_str = context.getString(R.string.monitoring_download_file_message, message);
			break;
		case USER_FEEDBACK:
			context_str = context.getString(R.string.monitoring_user_feedback_context);
			message_str = context.getString(R.string.monitoring_user_feedback_message, message);
			break;
		}

		Map<String, String> parameters = new HashMap<>();
		parameters.put("context", context_str);
		parameters.put("message", message_str);

		new WebserviceProxy.WebserviceProxyBuilder(context.getApplicationContext(), AppParameters.MONITORING_URL)
				.withParameters(parameters)
				.build()
				.callWebservice();
	}
}
