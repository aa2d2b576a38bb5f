package com.calvavik.client.business.task.template.callrecorder;

/**
 * The help behind the call-recording list's "help" link: the phone-recording help page, the one
 * servicerecord.PhoneRecordHelpFragment shows before a recording task.
 */
public class PhoneRecordHelpFragment2 extends
		com.calvavik.client.business.task.template.servicerecord.PhoneRecordHelpFragment {
}
