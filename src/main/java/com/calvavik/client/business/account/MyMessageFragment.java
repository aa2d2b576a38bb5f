/*
 * Lists the push messages stored in the FinalDb database named PushMessage.DB_NAME. On each
 * resume, every row is loaded again and the order is reversed. Each unread message is marked read
 * and written back one by one before the list is shown. So a message counts as unread only until
 * this screen has once appeared.
 */
package com.calvavik.client.business.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.push.PushMessage;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.adapter.ViewHolder;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import net.tsz.afinal.FinalDb;

import java.util.Collections;
import java.util.List;

/**
 * The messages the push receiver kept, newest first; showing them marks them read.
 */
public class MyMessageFragment extends BaseFragment {
	private static final String TAG = MyMessageFragment.class.getSimpleName();

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.my_message, root, false));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.individual_message);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is read again on each resume, so messages that arrived while the screen was
		// away show up.
		FinalDb db = FinalDb.create(MyApp.getApp(), PushMessage.DB_NAME);
		List<PushMessage> messages = db.findAll(PushMessage.class);
		// The rows that findAll returns last come first on screen.
		Collections.reverse(messages);
		int unread = 0;
		for (PushMessage message : messages) {
			// Each change is written at once. The unread count is used only for the log line.
			if (!message.isRead()) {
				message.setRead(true);
				db.update(message);
				unread++;
			}
		}
		DebugLog.d(TAG, messages.size() + " messages, " + unread + " were unread");
		ListView listView = (ListView) findViewById(R.id.message_listview);
		// The empty view takes the list's place when no messages exist.
		listView.setEmptyView(findViewById(R.id.message_empty));
		listView.setAdapter(new MessageAdapter(messages));
	}

	/**
	 * Fills each row with the message's title, content and time text.
	 */
	private static final class MessageAdapter extends ItemAdapter<PushMessage> {

		MessageAdapter(List<PushMessage> messages) {
			super(messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PushMessage message = getItem(position);
			ViewHolder holder = ViewHolder.getViewHolder(position, R.layout.message_item, convertView, parent);
			((TextView) holder.getWidgetView(R.id.message_title)).setText(message.getTitle());
			((TextView) holder.getWidgetView(R.id.message_content)).setText(message.getContent());
			((TextView) holder.getWidgetView(R.id.message_time)).setText(message.getTime());
			return holder.getConvertView();
		}
	}
}
