/*
 * Robolectric tests that drive the individual centre and the account screens through their views,
 * then check both what the UI shows and what the server returns for synchronous requests. center()
 * hosts the fragment in a fresh Host and keeps it in a field, and open() taps an entry there and
 * builds the IndividualActivity that the tap asked for. top() idles the main looper before peeking
 * at the fragment stack, and view(), type() and toastAfterClick() all act on that top fragment.
 * Login state lives in the UserManager singleton, so each test logs in before building any screen,
 * and sms() polls the server for verification codes.
 */
package com.calvavik.client.business.account;

import static com.calvavik.client.TestSupport.idleUntil;
import static com.calvavik.client.TestSupport.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.home.IndividualActivity;
import com.calvavik.client.business.home.IndividualCenterFragment;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.push.PushMessage;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;

import net.tsz.afinal.FinalDb;

/**
 * The individual centre (Home's tab 3) and the account screens it opens through IndividualActivity,
 * against the stand-in server. "earner" is the account these tests change; "binder" changes phone.
 */
@RunWith(RobolectricTestRunner.class)
public class IndividualCenterTest {

	/**
	 * An empty concrete subclass that gives the tests a BaseFragmentActivity, so fragments can be
	 * added through its fragment mediator.
	 */
	public static class Host extends BaseFragmentActivity {
	}

	/**
	 * Each center() call replaces this field; open() and the score test read the started activity
	 * and the top fragment from the most recent host.
	 */
	private Host host;

	private IndividualCenterFragment center() {
		host = Robolectric.buildActivity(Host.class).setup().get();
		IndividualCenterFragment center = new IndividualCenterFragment();
		host.getFragmentMediator().addFragment(host, center);
		// The fragment's view exists only once the main looper has run the add, so the helper
		// waits for it instead of returning at once.
		idleUntil(() -> center.getView() != null, 5000);
		return center;
	}

	/** Taps the centre's entry and starts the activity it asks for. */
	private IndividualActivity open(int entry) {
		center().findViewById(entry).performClick();
		// getNextStartedActivity consumes the recorded intent, so each tap yields exactly one
		// intent to build from.
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(IndividualActivity.class, intent).setup().get();
	}

	private static BaseFragment top(BaseFragmentActivity activity) {
		// Idling first applies any fragment transaction that a click posted; without it, peek
		// could still return the previous fragment.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity.getFragmentMediator().peek();
	}

	private static View view(BaseFragmentActivity activity, int id) {
		// The search is limited to the top fragment's view, so a matching id in a fragment lower
		// on the stack is never returned.
		return top(activity).getView().findViewById(id);
	}

	private static void type(BaseFragmentActivity activity, int id, String text) {
		((EditText) view(activity, id)).setText(text);
	}

	private static String toastAfterClick(BaseFragmentActivity activity, int id) {
		// The toast is read immediately, with no idling, so this only works for toasts the click
		// handler shows synchronously, such as input checks. Replies that come from the server are
		// awaited with idleUntil instead.
		view(activity, id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String string(int id) {
		return MyApp.getApp().getString(id);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// For status 400 and above, getInputStream would throw, so the error stream is read;
		// either way the body comes back as text.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The code in the last SMS the server sent to the phone, as its owner reads it. */
	private static String sms(String phone, String old) {
		// A one-element array lets the lambda store the code, because it can only capture
		// effectively final locals.
		String[] code = new String[1];
		idleUntil(() -> {
			try {
				// optString returns "" when the reply has no code field, which keeps the loop
				// polling.
				code[0] = new JSONObject(get("https://api.crowdtask.example/stub/sms?phone=" + phone)).optString("code");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// The wait ends on a non-empty code that differs from old. Every caller passes null,
			// so the first code received ends it.
			return !code[0].isEmpty() && !code[0].equals(old);
		}, 10000);
		return code[0];
	}

	@Test
	public void centerShowsTheUserAndOpensEachEntry() {
		login("earner", "earner123");
		IndividualCenterFragment center = center();
		assertEquals("earner", ((TextView) center.findViewById(R.id.individual_name)).getText().toString());
		// Only the ends of the texts are checked, so any label the screen places before the score
		// and level is ignored.
		assertTrue(((TextView) center.findViewById(R.id.individual_score)).getText().toString().endsWith("340"));
		assertTrue(((TextView) center.findViewById(R.id.individual_level)).getText().toString().endsWith("白银"));

		// The two arrays are parallel: tapping entries[i] must open screens[i], and the intent's
		// "individualName" extra runs from 1 for account setting up to 6 for messages.
		int[] entries = { R.id.individual_account_setting, R.id.individual_avatar, R.id.individual_bind_withdraw,
				R.id.individual_balance, R.id.individual_bind_phone, R.id.individual_message };
		Class<?>[] screens = { AccountSettingFragment.class, AvatarFragment.class, BindWithdrawFragment.class,
				MyBalanceFragment.class, BindPhoneValidateNumberFragment.class, MyMessageFragment.class };
		for (int i = 0; i < entries.length; i++) {
			center.findViewById(entries[i]).performClick();
			Intent intent = shadowOf(host).getNextStartedActivity();
			assertEquals(i + 1, intent.getIntExtra("individualName", 0));
			IndividualActivity activity = Robolectric.buildActivity(IndividualActivity.class, intent).setup().get();
			assertEquals(screens[i], top(activity).getClass());
		}
		// The score entry starts no activity; MyIntegralFragment is pushed onto the host's own
		// fragment stack instead.
		center.findViewById(R.id.individual_integral).performClick();
		assertEquals(MyIntegralFragment.class, top(host).getClass());
	}

	@Test
	public void balanceShowsTheServersNumbersAndWithdraws() {
		login("earner", "earner123");
		IndividualActivity activity = open(R.id.individual_balance);
		// The starting figures are read from the server rather than fixed, because a successful
		// withdrawal changes the account for later runs.
		MyBalance before = RequestServerManager.syncRequest(new RequestMoney());
		TextView balance = (TextView) activity.findViewById(R.id.balance_text);
		// The text is the yuan sign followed by Java's string form of the number, e.g. a balance
		// of 120.0 shows as "￥120.0". Waiting for it shows that the fragment's own request has
		// come back.
		idleUntil(() -> balance.getText().toString().equals("￥" + before.getBalance()), 10000);
		assertEquals(string(R.string.reviewing_withdrawal) + "￥" + before.getWaitPay(),
				((TextView) activity.findViewById(R.id.current_withidraw_text)).getText().toString());

		view(activity, R.id.withdeaw_bt).performClick();
		assertTrue(top(activity) instanceof WithdrawBalanceFragment);
		// the middle four digits are masked, not every repeat of them
		assertEquals(string(R.string.bindWithdrawFragment_send_security_code) + "138****1234",
				((TextView) view(activity, R.id.phone_number)).getText().toString());
		// Each check shows its own toast: an empty amount, a non-number like "1x5", and one more
		// than the balance each block the withdraw button.
		assertEquals(string(R.string.withdrawBalanceFragment_amount_isEntity), toastAfterClick(activity, R.id.withdraw_bt));
		type(activity, R.id.withdraw_money, "1x5");
		assertEquals(string(R.string.withdrawBalanceFragment_amount_illegal), toastAfterClick(activity, R.id.withdraw_bt));
		type(activity, R.id.withdraw_money, String.valueOf(before.getBalance() + 1));
		assertEquals(string(R.string.withdrawBalanceFragment_insufficient_balance),
				toastAfterClick(activity, R.id.withdraw_bt));
		type(activity, R.id.withdraw_money, "5");
		// The lower limit of 10 is enforced when a code is requested, not when withdrawing.
		// MessageFormat fills it into the string's placeholder, so 5 is refused here.
		assertEquals(MessageFormat.format(string(R.string.withdrawBalanceFragment_withdraw_lower_limit), 10),
				toastAfterClick(activity, R.id.withdraw_verification_bt));

		type(activity, R.id.withdraw_money, "20");
		view(activity, R.id.withdraw_verification_bt).performClick();
		// Requesting the code makes the server send an SMS to the bound number; sms() reads that
		// code back so the test can type it in.
		type(activity, R.id.withdraw_verification, sms("13812341234", null));
		view(activity, R.id.withdraw_bt).performClick();
		idleUntil(() -> top(activity) instanceof WithdrawSucceedFragment, 10000);
		MyBalance after = RequestServerManager.syncRequest(new RequestMoney());
		// A withdrawal of 20 moves that amount from the balance to the pending figure: a balance
		// of 120 and pending 0 become 100 and 20. The 0.001 delta absorbs floating-point error.
		assertEquals(before.getBalance() - 20, after.getBalance(), 0.001);
		assertEquals(before.getWaitPay() + 20, after.getWaitPay(), 0.001);

		view(activity, R.id.withdraw_succeed_bt).performClick();
		assertTrue(top(activity) instanceof MyBalanceFragment);
		// The TextView found at the start is checked again, so this passes only if
		// MyBalanceFragment shows the new balance in that same view when it returns.
		idleUntil(() -> balance.getText().toString().equals("￥" + after.getBalance()), 10000);
	}

	@Test
	public void bindPhoneValidatesTheBoundNumberThenBindsANewOne() {
		login("binder", "binder123");
		IndividualActivity activity = open(R.id.individual_bind_phone);
		assertTrue(top(activity) instanceof BindPhoneValidateNumberFragment);
		view(activity, R.id.bingding_verification_code_bt).performClick();
		// The real code is read before the wrong one is typed, so it can be reused for the retry.
		String code = sms("13712340000", null);
		type(activity, R.id.bingding_verification_code, "000000");
		view(activity, R.id.bingding_phonenumber_bt).performClick();
		// The error toast comes from the server's answer, so it is awaited; the screen must then
		// still be the validation step.
		idleUntil(() -> string(R.string.bindPhoneNumberFragment_security_code_error).equals(
				ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(top(activity) instanceof BindPhoneValidateNumberFragment);
		type(activity, R.id.bingding_verification_code, code);
		view(activity, R.id.bingding_phonenumber_bt).performClick();
		idleUntil(() -> top(activity) instanceof BindPhoneNumberFragment, 10000);

		type(activity, R.id.binding_phonenumber, "13712349999");
		view(activity, R.id.bingding_verification_code_bt).performClick();
		type(activity, R.id.bingding_verification_code, sms("13712349999", null));
		view(activity, R.id.bingding_phonenumber_bt).performClick();
		// The activity finishing marks success; the new number must then show both in the cached
		// user and in a fresh server request.
		idleUntil(activity::isFinishing, 10000);
		assertEquals("13712349999", UserManager.getInstance().getUserInfo().getPhoneNum());
		assertEquals("13712349999", RequestServerManager.syncRequest(new RequestUserInfo()).getPhoneNum());
	}

	@Test
	public void bindWithdrawAccount() {
		login("earner", "earner123");
		IndividualActivity activity = open(R.id.individual_bind_withdraw);
		type(activity, R.id.bind_withdraw_account, "");
		// An empty account is refused locally with its own toast, before any request is made.
		assertEquals(string(R.string.bind_withdraw_empty), toastAfterClick(activity, R.id.bind_withdraw_bt));
		type(activity, R.id.bind_withdraw_account, "lin.wei@example.com");
		view(activity, R.id.bind_withdraw_bt).performClick();
		idleUntil(activity::isFinishing, 10000);
		assertEquals("lin.wei@example.com", UserManager.getInstance().getUserInfo().getAlipayNumber());
		assertEquals("lin.wei@example.com", RequestServerManager.syncRequest(new RequestUserInfo()).getAlipayNumber());
	}

	/** Picks the file as the avatar through ImageChooseDialog and the gallery's answer. */
	private static void pick(Activity activity, File file) {
		view((BaseFragmentActivity) activity, R.id.avatar_choose).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The code assumes the dialog content's first child holds the buttons, with the second one
		// starting the image pick. Reordering that layout breaks this helper.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// receiveResult delivers the file's URI as the picker's answer, which runs the activity's
		// result handling for the intent that was just started.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void avatarIsUploadedAndANonImageRefused() throws Exception {
		login("earner", "earner123");
		IndividualActivity activity = open(R.id.individual_avatar);
		File text = File.createTempFile("avatar", ".txt");
		Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		pick(activity, text);
		// A text file must be refused; the failure toast comes after the upload attempt, so it is
		// awaited.
		idleUntil(() -> string(R.string.avatarFragment_upload_avatar_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);

		File png = File.createTempFile("avatar", ".png");
		// An 8x8 PNG written by ImageIO is a small, valid image. The final check downloads the
		// stored avatar and requires it to match the file byte for byte.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		pick(activity, png);
		idleUntil(() -> string(R.string.succeed).equals(ShadowToast.getTextOfLatestToast()), 10000);
		String url = RequestServerManager.syncRequest(new RequestUserInfo()).getAvatar();
		assertEquals(url, UserManager.getInstance().getUserInfo().getAvatar());
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void accountSettingsShowTheUserAndLogOut() {
		login("earner", "earner123");
		IndividualActivity activity = open(R.id.individual_account_setting);
		assertEquals(string(R.string.account_user_name) + "earner",
				((TextView) view(activity, R.id.account_user_name)).getText().toString());
		view(activity, R.id.account_logout).performClick();
		// Logging out must clear the login at once and finish the activity.
		assertFalse(UserManager.getInstance().getLogin().isLogin());
		assertTrue(activity.isFinishing());
		// restore() reloads the saved user state, so this checks that logging out left nothing
		// behind that restore could log back in.
		UserManager.restore();
		assertFalse(UserManager.getInstance().getLogin().isLogin());
	}

	@Test
	public void myScoreListsTheScoreHistory() {
		login("earner", "earner123");
		center().findViewById(R.id.individual_integral).performClick();
		ListView list = (ListView) view(host, R.id.integral_listview);
		idleUntil(() -> list.getAdapter() != null, 10000);
		// This expects the server's score history for this account to hold exactly three records,
		// the second one being the "手写" task.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("手写", ((BalanceInfo) list.getAdapter().getItem(1)).getTaskName());
	}

	@Test
	public void messagesListWhatThePushReceiverStored() {
		login("earner", "earner123");
		PushMessage message = new PushMessage();
		message.setTitle("New task");
		message.setContent("A reading task is open");
		message.setTime("2024-06-10 09:00:00");
		FinalDb db = FinalDb.create(MyApp.getApp(), PushMessage.DB_NAME);
		// The table is emptied first so that the counts below refer only to this one message.
		for (PushMessage left : db.findAll(PushMessage.class)) {
			db.delete(left);
		}
		db.save(message);
		// A newly saved message starts unread, so exactly one row has isRead=0.
		assertEquals(1, db.findAllByWhere(PushMessage.class, "isRead=0").size());

		IndividualActivity activity = open(R.id.individual_message);
		ListView list = (ListView) view(activity, R.id.message_listview);
		// The list is read without waiting, so the message screen must load from the local
		// database while it is being built.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("New task", ((PushMessage) list.getAdapter().getItem(0)).getTitle());
		// Opening the list must mark every shown message as read, leaving no unread rows.
		assertEquals(0, db.findAllByWhere(PushMessage.class, "isRead=0").size());
	}
}
